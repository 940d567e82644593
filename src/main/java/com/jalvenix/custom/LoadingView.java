/*
 * Loading indicator that centers a 60 dp square GIF view showing the loading1 drawable. In the
 * layout editor preview nothing is added.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import pl.droidsonroids.gif.GifImageView;

public class LoadingView extends RelativeLayout {
	private AnimationDrawable loadingAnimation;
	private GifImageView gifView;
	
	public LoadingView(Context context) {
		super(context);
		init(context);
		
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context) {
		if(isInEditMode()) return;
		
		gifView = new GifImageView(context);
		this.addView(gifView);
		// addView without params lets this RelativeLayout supply RelativeLayout.LayoutParams, so
		// the cast holds and the centering rule can be added.
		RelativeLayout.LayoutParams lp = (LayoutParams) gifView.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.width = GroupsHelper.dpToPx(60);
		lp.height = GroupsHelper.dpToPx(60);
		gifView.setLayoutParams(lp);
		gifView.setImageResource(R.drawable.loading1);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	
	
	

}
