package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring filled clockwise from the top to the given percent, shaded from the start colour to the
 * end colour of its colour scheme.
 */
public class CircleProgressBar extends View {

	public interface LoadingCallBack {
		public void onLoading(View view);
	}

	private int progress = 0;
	private int startColor = 0xff17cafe;
	private int endColor = 0xff17cafe;
	private LoadingCallBack loadingCallBack;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(0xffeeeeee);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColorScheme(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
		invalidate();
	}

	public void setLoadingCallBack(LoadingCallBack callBack) {
		this.loadingCallBack = callBack;
	}

	/**
	 * percent is clamped to 0..100. The loading callback hears of each value below 100.
	 */
	public void setProgress(int percent) {
		progress = Math.max(0, Math.min(100, percent));
		if (loadingCallBack != null && progress < 100)
			loadingCallBack.onLoading(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		SweepGradient gradient = new SweepGradient(bounds.centerX(), bounds.centerY(), new int[] { startColor, endColor }, null);
		// The gradient starts at 3 o'clock; turning it makes it start where the bar starts.
		Matrix rotate = new Matrix();
		rotate.setRotate(-90, bounds.centerX(), bounds.centerY());
		gradient.setLocalMatrix(rotate);
		barPaint.setShader(gradient);
		canvas.drawArc(bounds, -90, progress * 3.6f, false, barPaint);
	}
}
