/*
 * A WebView subclass that forwards every scroll-position change to one optional listener, passing
 * the new and old offsets unchanged.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class CustomTencentWebView extends WebView {
	public CustomTencentWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomTencentWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTencentWebView(Context context) {
		super(context);
	}

	/**
	 * Holds at most one listener; setting another replaces it.
	 */
	ScrollListener scrollListener;

	public interface ScrollListener {
		public void onScroll(int x, int y, int oldx, int oldy);
	}

	/**
	 * The listener is called only when one has been set; scrolls before that are not forwarded.
	 */
	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		super.onScrollChanged(newX, newY, oldX, oldY);
		if (scrollListener != null) {
			scrollListener.onScroll(newX, newY, oldX, oldY);
		}
	}

	/**
	 * Passing null stops forwarding, because onScrollChanged checks for null.
	 */
	public void setOnCustomScroolChangeListener(ScrollListener listener) {
		this.scrollListener = listener;
	}

}
