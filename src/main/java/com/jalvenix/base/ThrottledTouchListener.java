package com.jalvenix.base;

import android.view.MotionEvent;
import android.view.View;

public abstract class ThrottledTouchListener implements View.OnTouchListener {
	// This is the common base class for implementing interfaces that act like
	// onClick event handlers.

	// Count last click time to use a threashold to limit
	// no event in that duration will be processed

	private static final long MIN_CLICK_INTERVAL = 100 * 3;
	/**
	 * Starting at 0 lets the first tap always pass.
	 */
	private long lastClickTime = 0;

	// Consume touch even if no click is processed due to < MIN_CLICK_INTERVAL
	// This option helps to disable touch message to peer views when
	// the views is overlapped.

	boolean consumeTouch = false;

	public ThrottledTouchListener(boolean consumeTouch) {
		this.consumeTouch = consumeTouch;
	}

	public ThrottledTouchListener() {
		this.consumeTouch = false;
	}

	// Touch handler.  Only ACTION_DOWN messages are processed and dispatched
	// to onTap() method.    
	public boolean onTouch(View view, MotionEvent event) {
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - lastClickTime;
		// A down within 300 ms of the last handled tap is dropped, and only handled taps reset the
		// clock. Every action, not just down, returns consumeTouch.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& dt > MIN_CLICK_INTERVAL) {
			onTap();
			lastClickTime = currentTime;
		}
		return consumeTouch;
	}

	// The onTap()  is the touch-event handler replacement.  Must be implemented 
	// by subclasses.
	public abstract void onTap();
}
