/*
 * A ViewPager whose touch handling depends on scrollEnabled: while it is false the pager neither
 * intercepts nor consumes touches, so it cannot be dragged, while setCurrentItem still changes
 * pages from code.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Swipes stay off until setScroll(true). The setCurrentItem and scrollTo overrides only delegate
 * to ViewPager.
 */
public class InscrollableViewPager extends ViewPager {

	private boolean scrollEnabled = false;
	
	public InscrollableViewPager(Context context) {
		super(context);
	}

	public InscrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
	
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// Returning false leaves the touch stream with child views instead of starting a drag.
		if(!scrollEnabled) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!scrollEnabled) {
			return false;
		} else {
			return super.onTouchEvent(ev);
		}
	}
	
	public void setScroll(boolean scroll) {
		scrollEnabled = scroll;
	}
}
