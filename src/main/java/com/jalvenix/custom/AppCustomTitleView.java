/*
 * Draws a title as two centered lines. The first line uses a larger font and is trimmed to a fixed
 * width; the remaining text goes on a second line in a smaller font, trimmed again and ended with
 * "..." when cut. setText stores the text and schedules a redraw, and onDraw rebuilds both paints
 * and recomputes both lines on every pass. The truncated flag is shared between onDraw and
 * trimToFitSmall and is reset before each second-line trim.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jalvenix.base.GroupsHelper;

public class AppCustomTitleView extends View {

	private String text;
	private Paint largePaint;
	private Paint smallPaint;
	private int backgroundColor = 0x00000000;
	
	private static final int CHAR_WIDTH_LARGE = GroupsHelper.dpToPx(12);
	private static final int CHAR_WIDTH_SMALL = GroupsHelper.dpToPx(10);
	/**
	 * Width budget for each line: 70dp less a margin of 8dp or 10dp.
	 */
	private static final int LARGE_TITLE_MAX_WIDTH = GroupsHelper.dpToPx(70) - GroupsHelper.dpToPx(8);
	private static final int SMALL_TITLE_MAX_WIDTH = GroupsHelper.dpToPx(70) - GroupsHelper.dpToPx(10);
	
	boolean truncated = false;

	public AppCustomTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppCustomTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppCustomTitleView(Context context) {
		super(context);
	}

	/**
	 * Strings under 5 characters are kept without measuring. Otherwise the overflow is divided by
	 * the 12dp character width to estimate how many characters to drop, at least 1, and the
	 * shorter string is tried again. Example: 30 px over with 24 px per character drops 1.
	 */
	private String trimToFitLarge(String str) {
		if (TextUtils.isEmpty(str))
			return "";

		if (str.length() < 5) {
			return str;
		}

		float needWidth = largePaint.measureText(str) - LARGE_TITLE_MAX_WIDTH;
		if (needWidth < 0)
			return str;
		else {
			int needMinus = Math.max((int) (needWidth / CHAR_WIDTH_LARGE),1);
			return trimToFitLarge(str.substring(0, str.length() - needMinus));
		}
	}
	
	private String trimToFitSmall(String str) {
		if (TextUtils.isEmpty(str))
			return "";

		if (str.length() < 5) {
			return str;
		}

		// Same trimming as the first line, but any cut sets truncated, so the final string that
		// fits gets "..." appended.
		float needWidth = smallPaint.measureText(str) - SMALL_TITLE_MAX_WIDTH;
		if (needWidth < 0) {
			if (truncated) {
				return str + "...";
			} else {
				return str;
			}
			
		} else {
			truncated = true;
			int needMinus = Math.max((int) (needWidth / CHAR_WIDTH_SMALL),1);
			return trimToFitSmall(str.substring(0, str.length() - needMinus));
		}
	}
	
	public void onDraw(Canvas canvas) {
		Rect textRect = new Rect(0, 0, this.getWidth(), GroupsHelper.dpToPx(17));
		largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		largePaint.setStrokeWidth(3);
		largePaint.setTextSize(GroupsHelper.dpToPx(12));
		String firstLine = trimToFitLarge(text);
		largePaint.setColor(backgroundColor);
		canvas.drawRect(textRect, largePaint);
		largePaint.setColor(0xff666666);
		Paint.FontMetricsInt fontMetrics = largePaint.getFontMetricsInt();
		// Centers the text vertically in the rect using the font's top and bottom metrics.
		int baseline = (textRect.bottom + textRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
		largePaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(firstLine, textRect.centerX(), baseline, largePaint);

		// The second band starts at 15dp and overlaps the first band, which ends at 17dp.
		Rect textRect2 = new Rect(0, GroupsHelper.dpToPx(15), this.getWidth(), this.getHeight());
		smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallPaint.setStrokeWidth(3);
		smallPaint.setTextSize(GroupsHelper.dpToPx(10));
		// The second line is the text with the leading first-line part removed. text must be
		// set before the first draw, or this call fails on null.
		truncated = false;
		String secondLine = trimToFitSmall(text.substring(firstLine.length()));
		smallPaint.setColor(backgroundColor);
		canvas.drawRect(textRect2, smallPaint);
		smallPaint.setColor(0xffaaaaaa);
		Paint.FontMetricsInt fontMetrics2 = smallPaint.getFontMetricsInt();
		int baseline2 = (textRect2.bottom + textRect2.top - fontMetrics2.bottom - fontMetrics2.top) / 2;
		smallPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(secondLine, textRect2.centerX(), baseline2, smallPaint);
	}

	/**
	 * Only stores the color; it is used from the next draw on.
	 */
	public void setAppTitleViewackground(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * postInvalidate lets this be called from a thread other than the UI thread.
	 */
	public void setText(String titleText) {
		this.text = titleText;
		this.postInvalidate();
	}
}
