/*
 * Draws a horizontal progress bar from two bitmaps, a track and a fill. Each bitmap is drawn as
 * three slices: a left and a right edge edgeWidth pixels wide, kept at fixed width, and a middle
 * that is stretched. The bitmaps are decoded from resource ids set by setBitmapResources or
 * setParams. onDraw sizes the fill to the percentage stored by setProgress and the view width
 * recorded in onSizeChanged.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AdvanceProcessbarView extends View {

	Paint paint = new Paint();

	private int progress = 0;
	/**
	 * Both ids start at 0, so the constructors' loadBitmaps call decodes nothing and nothing is
	 * drawn until resource ids are set.
	 */
	private int trackResId = 0;
	private int fillResId = 0;

	int viewHeight;
	int viewWidth;

	Bitmap trackBitmap = null;
	Bitmap fillBitmap = null;

	public int edgeWidth = 4;

	public AdvanceProcessbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	public AdvanceProcessbarView(Context context) {
		super(context);
		loadBitmaps();
	}

	/**
	 * A failed decode, including running out of memory, leaves that bitmap null, and onDraw then
	 * skips its layer.
	 */
	public void loadBitmaps() {
		if (fillResId != 0) {
			try {
				fillBitmap = BitmapFactory.decodeResource(getResources(), fillResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				fillBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				fillBitmap = null;
			}
		}

		if (trackResId != 0) {
			try {
				trackBitmap = BitmapFactory.decodeResource(getResources(), trackResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				trackBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				trackBitmap = null;
			}
		}

		invalidate();
	}

	public void setBitmapResources(int trackResId, int fillResId) {
		this.trackResId = trackResId;
		this.fillResId = fillResId;
		loadBitmaps();
	}

	public int getProgress() {
		return progress;
	}

	protected void onDraw(Canvas canvas) {
		// Fill width in pixels: a 200 px view at progress 30 gives 60.
		int progressWidth = (int) (viewWidth * (progress / 100.0f));
		canvas.drawColor(Color.TRANSPARENT);

		if (trackBitmap != null) {
			int bitmapWidth = trackBitmap.getWidth();
			int bitmapHeight = trackBitmap.getHeight();

			canvas.drawBitmap(trackBitmap, new Rect(0, 0, edgeWidth, bitmapHeight),
					new Rect(0, 0, edgeWidth, viewHeight), paint);

			canvas.drawBitmap(trackBitmap, new Rect(edgeWidth, 0, bitmapWidth - edgeWidth, bitmapHeight),
					new Rect(edgeWidth, 0, viewWidth - edgeWidth, viewHeight), paint);

			canvas.drawBitmap(trackBitmap, new Rect(bitmapWidth - edgeWidth, 0, bitmapWidth, bitmapHeight),
					new Rect(viewWidth - edgeWidth, 0, viewWidth, viewHeight), paint);
		}

		if (fillBitmap != null && progress != 0) {
			int fillBitmapWidth = fillBitmap.getWidth();
			int fillBitmapHeight = fillBitmap.getHeight();

			// Widens a small fill to the width of both edges (8 px with the default edgeWidth of
			// 4), so the right edge slice never starts before the left one ends.
			if (progressWidth < 2 * edgeWidth) {
				progressWidth = 2 * edgeWidth;
			}

			canvas.drawBitmap(fillBitmap, new Rect(0, 0, edgeWidth, fillBitmapHeight),
					new Rect(0, 0, edgeWidth, viewHeight), paint);

			canvas.drawBitmap(fillBitmap, new Rect(edgeWidth, 0, fillBitmapWidth - edgeWidth, fillBitmapHeight),
					new Rect(edgeWidth, 0, progressWidth - edgeWidth, viewHeight), paint);

			canvas.drawBitmap(fillBitmap, new Rect(fillBitmapWidth - edgeWidth, 0, fillBitmapWidth,
					fillBitmapHeight), new Rect(progressWidth - edgeWidth, 0, progressWidth, viewHeight),
					paint);

		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.viewWidth = w;
		this.viewHeight = h;

		invalidate();
	}

	/**
	 * Replaces only the fill bitmap; an id of 0 is stored but keeps the current fill bitmap.
	 */
	public void setParams(int fillResId) {
		this.fillResId = fillResId;

		if (fillResId != 0) {
			try {
				fillBitmap = BitmapFactory.decodeResource(getResources(), this.fillResId);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				fillBitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				fillBitmap = null;
			}
		}

		invalidate();
	}

	/**
	 * Clamps to 0..100: -5 stores 0 and 150 stores 100.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > 100) {
			this.progress = 100;
		} else {
			this.progress = progress;
		}

		invalidate();
	}
}
