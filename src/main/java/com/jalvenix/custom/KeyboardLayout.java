/*
 * RelativeLayout that infers soft-keyboard visibility from its own bottom edge. For 400 ms after
 * construction or a configuration change, it only records the bottom as the full height. After
 * that, onLayout reads a bottom below the largest seen as open and a return to that largest value
 * as closed, and reports each change to the listener.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardLayout extends RelativeLayout {

	public interface OnKeyboardStateListener {
		void onKeyboardStateChanged(int state);
	}

	public static final byte STATE_OPEN = -3;
	public static final byte STATE_CLOSED = -2;
	public static final byte STATE_INIT = -1;

	public byte keyboardState = STATE_CLOSED;
	private Handler handler;
	private int maxHeight;
	private int lastHeight;
	private boolean keyboardOpened;
	private boolean ready = false;
	private OnKeyboardStateListener stateListener;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler();
		lastHeight = Integer.MIN_VALUE;
		scheduleInit();
	}

	/**
	 * Clears ready and reports STATE_INIT once the delay ends. This keeps layouts during startup
	 * or rotation from being read as keyboard changes.
	 */
	private void scheduleInit() {
		ready = false;
		keyboardState = STATE_INIT;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = true;
				if (stateListener != null) {
					stateListener.onKeyboardStateChanged(STATE_INIT);
				}
			}
		}, 400);
	}

	public KeyboardLayout(Context context) {
		super(context);
		handler = new Handler();
		lastHeight = Integer.MIN_VALUE;
		scheduleInit();
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		handler = new Handler();
		lastHeight = Integer.MIN_VALUE;
		scheduleInit();
	}
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		scheduleInit();
	}
	public byte getKeyboardState() {
		return keyboardState;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Until ready, only record the full (keyboard-hidden) bottom edge
		if (!ready) {
			maxHeight = b;
			return;
		}
		// Repeated layouts at the same bottom are skipped, so each change is reported once. For
		// example, with maxHeight 1800, a bottom of 1000 reports open and a later 1800 reports
		// closed.
		if (b == lastHeight)
			return;
		lastHeight = b;
		maxHeight = maxHeight < b ? b : maxHeight;
		if (ready && maxHeight > b) {
			keyboardOpened = true;
			if (stateListener != null) {
				stateListener.onKeyboardStateChanged(STATE_OPEN);
				keyboardState = STATE_OPEN;
			}
		}
		if (ready && keyboardOpened && maxHeight == b) {
			keyboardOpened = false;
			if (stateListener != null) {
				stateListener.onKeyboardStateChanged(STATE_CLOSED);
				keyboardState = STATE_CLOSED;
			}
		}
	}
	
	public void setOnkbdStateListener(OnKeyboardStateListener l) {
		stateListener = l;
	}

}
