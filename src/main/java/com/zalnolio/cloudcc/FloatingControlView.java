/*
 * A floating control bar, held in a window through a WindowManager, that can be dragged around the
 * screen and carries stop, video-toggle and voice-toggle buttons plus a provider label. Touch
 * handling is split in two: onInterceptTouchEvent watches each gesture and takes it from the child
 * buttons once the finger has travelled past touchSlop, and onTouchEvent then moves the window
 * with the finger. The two share the down point, start offsets and the moved flag.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmedor.www.R;

public class FloatingControlView extends LinearLayout {
	private float rawX;

	private float rawY;

	private float startX;

	private float startY;

	private WindowManager windowManager;

	private WindowManager.LayoutParams layoutParams;

	private TextView providerText;

	private boolean moved;

	private ImageButton stopButton;

	private ImageButton videoToggleButton;

	private ImageButton voiceToggleButton;

	private float downX;

	private float downY;

	private int touchSlop;

	private boolean videoOn;

	/**
	 * Places the window so the finger keeps its offset inside the view, e.g. rawX 300 with startX
	 * 40 gives layoutParams.x 260.
	 */
	private void updateLayoutPosition() {
		layoutParams.x = (int) (rawX - startX);
		layoutParams.y = (int) (rawY - startY);
		windowManager.updateViewLayout(this, layoutParams);
	}

	public boolean isVideoOn() {
		return videoOn;
	}

	public WindowManager.LayoutParams getWindowManagerLayoutParams() {
		return layoutParams;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			downX = x;
			downY = y;
			// Start offsets are set here as well, since onTouchEvent may never get the DOWN of a
			// gesture that began over a button.
			startX = x;
			startY = y;
			break;

		case MotionEvent.ACTION_UP:
			// Ending a drag clears the flag and returns false, so the next gesture starts fresh.
			if (moved) {
				moved = false;
				return moved;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(x - downX);
			int yDiff = (int) Math.abs(y - downY);

			if (xDiff > touchSlop || yDiff > touchSlop) {
				moved = true;
			}
			break;

		default:
			break;
		}

		return moved;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		Rect rect = new Rect();
		this.getWindowVisibleDisplayFrame(rect);
		// statusBar高度
		int statusBarHeight = rect.top;
		rawX = event.getRawX();
		rawY = event.getRawY() - statusBarHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			startX = event.getX();
			startY = event.getY();
			Log.i("tag", "startX" + startX + "====startY" + startY);
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			// Applies the same slop test here for gestures that reach this view directly and never
			// passed through the interception step.
			if (!moved) {
				int xDiff = (int) Math.abs(event.getX() - downX);
				int yDiff = (int) Math.abs(event.getY() - downY);

				if (xDiff > touchSlop || yDiff > touchSlop) {
					moved = true;
				}
			}

			if (moved) {
				updateLayoutPosition();
			}
		}
			break;
		case MotionEvent.ACTION_UP: {
			if (moved) {
				updateLayoutPosition();
				moved = false;
			}
			// Offsets go back to zero so a stale value is not reused before the next DOWN sets
			// them again.
			startY = 0;
			startX = 0;

		}
			break;
		}
		return true;
	}

	public void setProvider(String text) {
		if (providerText != null)
			providerText.setText(text);
	}

	public void setStopOnClickListener(View.OnClickListener listener) {
		stopButton.setOnClickListener(listener);
	}

	/**
	 * Enabling also puts back the "off" image; disabling leaves the current image as it is.
	 */
	public void setVideoToggleButtonEnabled(boolean enabled) {
		if (enabled) {
			videoToggleButton.setImageResource(R.drawable.video_toggle_off);
		}
		videoToggleButton.setEnabled(enabled);
	}

	public void setVideoToggleButtonState(boolean pause) {
		// videoOn mirrors the argument: true shows the "on" image and makes isVideoOn report true.
		videoOn = pause;
		if (pause) {
			videoToggleButton.setImageResource(R.drawable.video_toggle_on);
		}
		else {
			videoToggleButton.setImageResource(R.drawable.video_toggle_off);
		}
	}

	public void setVideoToggleOnClickListener(View.OnClickListener listener) {
		videoToggleButton.setOnClickListener(listener);
	}

	public void setVoiceToggleOnClickListener(View.OnClickListener listener) {
		voiceToggleButton.setOnClickListener(listener);
	}

	protected FloatingControlView() {
		super(null);
	}
}
