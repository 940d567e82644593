/*
 * ImageView that draws its bitmap clipped to the alpha shape of a fixed mask image. Each
 * constructor decodes the mask once. onDraw draws the image into an offscreen layer, stretched to
 * the full view bounds, then draws the mask over it with DST_IN so image pixels survive only where
 * the mask is opaque. Non-bitmap drawables and edit-mode previews draw nothing, since super.onDraw
 * is never called.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valmedor.www.R;

public class CheckWorkImageView extends ImageView {

	private Bitmap maskBitmap;

	public CheckWorkImageView(final Context context) {
		super(context);
		loadMaskBitmap();
	}

	public CheckWorkImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadMaskBitmap();
	}

	public CheckWorkImageView(final Context context, final AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadMaskBitmap();
	}

	private void loadMaskBitmap() {

		maskBitmap = BitmapFactory
				.decodeResource(getResources(), R.drawable.places);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		Drawable drawable = getDrawable();

		if (drawable != null && drawable instanceof BitmapDrawable) {

			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

			if (bm == null) {
				return;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the destination (the image) scaled by the source (mask) alpha,
			// discarding the mask's colours.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			// Both bitmaps are stretched to this rectangle, ignoring scaleType, padding and aspect
			// ratio.
			RectF mRect = new RectF(0, 0, getWidth(), getHeight());
			// The layer isolates the blend, so DST_IN cuts only the image and not whatever the
			// canvas already holds behind the view; restore() composites the result back.
			canvas.saveLayer(mRect, null, Canvas.ALL_SAVE_FLAG);

			canvas.drawBitmap(bm,
					new Rect(0, 0, bm.getWidth(), bm.getHeight()), mRect, null);
			canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(),
					maskBitmap.getHeight()), mRect, paint);
			canvas.restore();
		}
	}
}
