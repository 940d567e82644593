/*
 * Watches touches before they reach its children, recording each press position for
 * SmartCoverActivity and asking the attached SearchFragment to close on an upward drag, while
 * normal dispatch goes on.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.fragment.SearchFragment;

public class NotInterceptClickView extends RelativeLayout {

	public NotInterceptClickView(Context context) {
		super(context);
	}

	float touchDownY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = ev.getY();
			// These are static fields on SmartCoverActivity, so the last press in this view is
			// shared with that activity.
			SmartCoverActivity.touchDownY = ev.getY();
			SmartCoverActivity.touchDownX = ev.getX();
		}

		// an upward drag of more than 30 pixels closes the fragment
		if (ev.getAction() == MotionEvent.ACTION_MOVE && this.isClickable()) {
			// Checked only while this view is clickable. For example, a press at y 200 followed by
			// a move to 165 gives 35, which exceeds 30.
			if (touchDownY - ev.getY() > 30) {
				fragment.closeSearch();
			}
		}

		// Defers to the default decision, so spotting the drag does not by itself take the gesture
		// away from the children.
		return super.onInterceptTouchEvent(ev);
	}

	private SearchFragment fragment;

	public void setFragment(SearchFragment fragment) {
		this.fragment = fragment;
	}

	public NotInterceptClickView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NotInterceptClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
