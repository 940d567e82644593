/*
 * Draws the ImageView's bitmap clipped to a rounded rectangle with corner radii of 10 pixels.
 * onDraw paints the rounded shape into an offscreen layer, then draws the bitmap with SRC_IN so
 * only pixels over the shape remain, and restoreToCount composites the layer onto the view.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundAvatar extends ImageView {

	public RoundAvatar(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (isInEditMode()) {
			return;
		}

		final Drawable drawable = getDrawable();

		// Null drawables, drawables that are not BitmapDrawable, and the layout editor draw
		// nothing, since super.onDraw is never called.
		if (drawable == null) {
			return;
		}

		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Bitmap b = ((BitmapDrawable) drawable).getBitmap();

		// The whole bitmap is stretched into the area inside the padding, ignoring the scale type,
		// while the rounded mask covers the full view.
		final Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
		final Rect dst = new Rect(getPaddingLeft(), getPaddingTop(), getWidth()
				- getPaddingRight(), getHeight() - getPaddingBottom());

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);

		int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		Path path = new Path();
		int width = getWidth();
		int height = getHeight();
		path.addRoundRect(new RectF(0, 0, width, height), 10, 10, Path.Direction.CW);
		canvas.drawPath(path, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		if (!b.isRecycled()) {
			canvas.drawBitmap(b, src, dst, paint);
		}
		canvas.restoreToCount(sc);
	}


	public RoundAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
