/*
 * Inflates a fixed empty-list hint layout into itself from each of its three constructors and
 * keeps the inner hint panel. hide and show then toggle only that panel, not this view.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.valmedor.www.R;

public class EmptyListHintView extends RelativeLayout {

	public EmptyListHintView(Context context) {
		super(context);
		inflateLayout(context);
	} 

	public EmptyListHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	private RelativeLayout emptyHintView;

	public EmptyListHintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.empty_list_hint_view,
				this);
		emptyHintView = (RelativeLayout) findViewById(R.id.empty_hint);
	}

	public void hide() {
		// GONE removes the panel from layout as well, so it takes up no space while hidden.
		emptyHintView.setVisibility(View.GONE);
	}

	public void show() {
		emptyHintView.setVisibility(View.VISIBLE);
	}

}
