/*
 * ViewPager that never intercepts touch events from its children, so a drag a child handles stays
 * with that child rather than becoming a page swipe.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ChatViewPager extends ViewPager {

	public ChatViewPager(Context context) {
		super(context);
	}

	public ChatViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;// 禁止左右滑动
	}

}
