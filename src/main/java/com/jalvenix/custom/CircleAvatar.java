package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws its bitmap centre-cropped into the largest circle that fits the padded
 * area, with an optional ring round it and an optional role mark at its lower right. Drawables
 * that are not bitmaps are drawn as an ordinary image view draws them.
 */
public class CircleAvatar extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private boolean roleMarkVisible = false;

	public CircleAvatar(Context context) {
		super(context);
	}

	public CircleAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A ring of the given colour and width in pixels round the picture; width 0 removes it.
	 */
	public void setBorder(int color, int width) {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(color);
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	/**
	 * Shows a small orange dot at the lower right, marking a member who holds a role.
	 */
	public void setRoleMarkVisible(boolean visible) {
		roleMarkVisible = visible;
		markPaint.setColor(0xfff5b400);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPicture(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(w, h) / 2f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		if (borderPaint.getStrokeWidth() > 0)
			canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
		if (roleMarkVisible)
			canvas.drawCircle(cx + radius * 0.7f, cy + radius * 0.7f, radius / 4, markPaint);
	}

	private void drawPicture(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap b = ((BitmapDrawable) drawable).getBitmap();
		if (b.isRecycled() || b.getWidth() == 0 || b.getHeight() == 0)
			return;
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(w, h) / 2f;
		if (radius <= 0)
			return;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// Centre crop: the shorter side of the bitmap fills the circle's diameter.
		float scale = 2 * radius / Math.min(b.getWidth(), b.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - b.getWidth() * scale / 2f, cy - b.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
