/*
 * Shrinks the text size so the current text fits on one line inside the view's width minus its
 * horizontal padding. Text changes and width changes both call fitTextToWidth. That method starts
 * at the maximum size captured in init() and steps down one pixel at a time until the measured
 * text fits or the floor is reached. A private copy of the view's paint does the trial measuring,
 * and only the final size is applied to the view.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;

public class AutoAjustSizeTextView extends TextView {

	private Paint paint;

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
								 int after) {
		super.onTextChanged(text, start, before, after);
		// During the TextView constructor this can run before init(), while paint is still null;
		// getWidth() is 0 then, so fitTextToWidth returns before touching paint.
		fitTextToWidth(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			// 长度变化时
			fitTextToWidth(getText().toString(), w);
		}
	}

	private static float minTextSize = GroupsHelper.dpToPx(14.0F);

	private static float defaultTextSize = GroupsHelper.dpToPx(17.0F);

	private float lowestTextSize;

	private float maxTextSize = 0;

	public AutoAjustSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.set(this.getPaint());
		// The XML text size in pixels becomes the starting size unless it is not above the floor;
		// for example, a 12dp size falls back to 17dp.
		maxTextSize = getTextSize();
		if (maxTextSize <= minTextSize) {
			maxTextSize = defaultTextSize;
		}

		lowestTextSize = minTextSize;
	}

	private void fitTextToWidth(String text, int width) {
		if (width <= 0) {
			return;
		}

		final int targetWidth = width - getPaddingLeft() - getPaddingRight();

		float hi = maxTextSize;
		float lo = lowestTextSize;
		final float threshold = 1.0f; // Step by which the size shrinks

		float size = hi;
		paint.setTextSize(size);
		// Example at density 2: start at 34px with a floor of 28px, so at most six 1px steps run;
		// if the text is still too wide at 28px, it is set at 28px anyway.
		while (size > lo && paint.measureText(text) > targetWidth) {
			size = size - threshold;
			if (size <= lo) {
				size = lo;
				break;
			}
			paint.setTextSize(size);
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

}
