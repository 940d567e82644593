/*
 * Vertical A–Z index bar that draws the 26 letters in equal horizontal bands and maps the touch Y
 * position to a letter. dispatchTouchEvent takes every event, reports each newly entered letter to
 * the listener and shows it in an optional hint TextView, and clears the selection on up or
 * cancel. The touching flag is shared with onDraw, which turns the letters white and swaps the
 * background while a finger is down.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class AzSideBar extends View {
	public static String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	private TextView hintTextView;
	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means nothing is selected, so the first touch on any band always counts as a change.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();
	private boolean touching = false;

	public AzSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AzSideBar(Context context) {
		super(context);
	}

	public AzSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = selectedIndex;
		final OnTouchingLetterChangedListener listener = this.listener;
		// Example: height 520 and y 130 give 130/520*26 = 6.5, truncated to 6, "G"; a y slightly
		// above the top truncates toward zero to 0, and results outside 0..25 are filtered out
		// below.
		final int choose = (int) (y / getHeight() * LETTERS.length);

		switch (action) {
		// Only ACTION_UP and ACTION_CANCEL clear the selection and hide the hint; every other
		// action counts as touching.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			selectedIndex = -1;
			touching = false;
			invalidate();
			if (hintTextView != null) {
				hintTextView.setVisibility(View.INVISIBLE);
			}
			break;
		}
		default: {
			touching = true;

			// Only a change of band notifies, so dragging within one letter's band fires the
			// listener once.
			if (oldChoose != choose) {

				if (choose >= 0 && choose < LETTERS.length) {
					if (listener != null) {
						listener.onLetterChanged(LETTERS[choose]);
					}

					if (hintTextView != null) {
						hintTextView.setText(LETTERS[choose]);
						hintTextView.setVisibility(View.VISIBLE);
					}
					selectedIndex = choose;
					invalidate();
				}
			}
			break;
		}
		}
		// Returning true claims the whole gesture so that later move and up events keep arriving
		// here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int viewHeight = getHeight();
		final int viewWidth = getWidth();
		// Integer division: 520/26 gives 20px per band, and any remainder is left unused at the
		// bottom; each letter's baseline sits at the bottom of its band.
		final int singleHeight = viewHeight / LETTERS.length;

		for (int i = 0; i < LETTERS.length; i++) {

			if (touching) {
				paint.setColor(Color.parseColor("#ffffff"));
			} else {
				paint.setColor(Color.parseColor("#6A6E71"));
			}

			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			paint.setTextSize(GroupsHelper.dpToPx(14.0F));

			float xPos = viewWidth / 2 - paint.measureText(LETTERS[i]) / 2;

			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
			// reset() clears colour, size and typeface, which is why they are set again on every
			// pass.
			paint.reset();
		}

		if (touching) {
			setBackgroundResource(R.drawable.crm_az_bar_bg);
		} else {
			setBackgroundResource(R.drawable.transparent);
		}

	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Optional; when set, it displays the current letter while touching and is hidden on up or
	 * cancel.
	 */
	public void setTextView(TextView hintTextView) {

		this.hintTextView = hintTextView;
	}

	public interface OnTouchingLetterChangedListener {
		public void onLetterChanged(String s);
	}
}
