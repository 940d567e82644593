/*
 * TextView that draws its own text and stretches each wrapped line to the view's measured width,
 * except the last line and lines ending in a newline. onDraw walks the framework Layout line by
 * line and sends lines that need justifying to drawJustifiedLine, which draws them character by
 * character with equal extra gaps. baselineY is the vertical cursor: onDraw resets and advances
 * it, and drawJustifiedLine reads it.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView{

	private int viewWidth;
	private int baselineY;

	public static final String INDENT = "  ";

	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * The extra gap is (viewWidth - width) divided by the character count minus one, and it is
	 * added after each character. For example, viewWidth 300, width 280 and 11 characters give 2
	 * px per gap. A leading two-space indent, or two leading U+3000 characters, is drawn as one
	 * unstretched block.
	 */
	private void drawJustifiedLine(Canvas canvas, int start, String line,
			float width) {
		float initialX = 0 ;

		boolean indent= hasIndent(start, line);

		if (indent) {
			canvas.drawText(INDENT, initialX, baselineY,getPaint());
			initialX += StaticLayout.getDesiredWidth(INDENT, getPaint());
			line = line.substring(INDENT.length());
		}
		
		int initialPos =0;
		int length = line.length() - 1;
		if(line.length()>2 )
		{
			if((line.charAt(0)=='\u3000')&&(line.charAt(1)=='\u3000'))
			{
				initialPos = 2;
				String lead = line.substring(0, 2);
				float lead_extra_space = StaticLayout.getDesiredWidth(lead,getPaint());
				canvas.drawText(lead, initialX, baselineY,getPaint());
				initialX += lead_extra_space;
			}
		}
		
		float b_space = (viewWidth - width ) / length;
		float each_space =b_space ;
		
		for (int i = initialPos; i < line.length(); i++) {
			String c = String.valueOf(line.charAt(i));
			float cw = StaticLayout.getDesiredWidth(c, getPaint());
			canvas.drawText(c, initialX, baselineY,getPaint());
			initialX += cw + each_space;
		}
	}

	private boolean hasIndent(int curLineStart, String curLine) {

		boolean ret = false;

		if ((curLine.length() > 3)
				&& ((curLine.charAt(0) == ' ')
						&& (curLine.charAt(1) == ' '))) {
			ret = true;
		}

		return ret;
	}

	/**
	 * A line ending in a newline closes a paragraph, so it keeps its natural width.
	 */
	private boolean needsJustify(String curLine) {

		if ((curLine == null) || (curLine.length() == 0)
				|| (curLine.charAt(curLine.length() - 1) == '\n')) {
			return false;
		}

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is never called, so this loop is the only text rendering. The paint first
		// takes the current text color and drawable state.
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		viewWidth = getMeasuredWidth();
		String text = getText().toString();
		baselineY = 0;
		baselineY += getTextSize();

		Layout layout = getLayout();
		if (layout == null) {
			return;
		}
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Line pitch is the font's ascent-to-descent height, scaled by the layout's spacing
		// multiplier, plus its spacing add.
		int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
		int lineSpacing = (int) (lineHeight * layout.getSpacingMultiplier() + layout
				.getSpacingAdd());
		
		for(int i = 0; i < layout.getLineCount(); i++) {
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			float width = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
			String line = text.substring(lineStart, lineEnd);
			
			if (i < layout.getLineCount()-1) {
				if (needsJustify(line)) {					
					drawJustifiedLine(canvas, lineStart, line, width);				
				} else {
					canvas.drawText(line, 0 , baselineY, paint);
				}
			} else {
				canvas.drawText(line, 0 , baselineY, paint);
			}
			
			baselineY += lineSpacing;
		}

	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
