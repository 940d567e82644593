package com.jalvenix.custom.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 by 3 pattern lock. The points are numbered 0 to 8, row by row from the top left. A finger
 * joins each point it passes over once; on lifting, the listener gets the joined points as one
 * string of digits in the order drawn, e.g. "0124". The drawing stays until clearPassword.
 */
public class LocusPassWordView extends View {

	public interface OnCompleteListener {
		public void onComplete(String password);
	}

	private OnCompleteListener onCompleteListener;
	private final List<Integer> selected = new ArrayList<Integer>();
	private boolean drawing = false;
	private boolean completed = false;
	private float touchX, touchY;
	private Runnable clear;	// the last clear clearPassword made, cancelled by a new drawing
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(0xff17cafe);
		linePaint.setStrokeWidth(8);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.onCompleteListener = listener;
	}

	/**
	 * Clears the drawn pattern after delay milliseconds, or at once for 0. A drawing started
	 * within the delay cancels the delayed clear.
	 */
	public void clearPassword(long delay) {
		clear = new Runnable() {
			@Override
			public void run() {
				selected.clear();
				completed = false;
				invalidate();
			}
		};
		if (delay > 0)
			postDelayed(clear, delay);
		else
			clear.run();
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float pointX(int index) {
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (index % 3 + 0.5f);
	}

	private float pointY(int index) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (index / 3 + 0.5f);
	}

	/**
	 * The point whose circle (a third of a cell across each way) holds x,y, or -1.
	 */
	private int pointAt(float x, float y) {
		float radius = cellSize() / 3;
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX(i), dy = y - pointY(i);
			if (dx * dx + dy * dy <= radius * radius)
				return i;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new drawing replaces a finished one that was not cleared yet, and a delayed clear
			// still pending would wipe the new drawing, so it is cancelled.
			removeCallbacks(clear);
			selected.clear();
			completed = false;
			drawing = true;
			addPointAt(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing)
				addPointAt(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				addPointAt(touchX, touchY);
				drawing = false;
				if (!selected.isEmpty()) {
					completed = true;
					if (onCompleteListener != null)
						onCompleteListener.onComplete(getPassword());
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			selected.clear();
			break;
		}
		invalidate();
		return true;
	}

	private void addPointAt(float x, float y) {
		int index = pointAt(x, y);
		if (index >= 0 && !selected.contains(index))
			selected.add(index);
	}

	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		for (Integer index : selected)
			sb.append(index);
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cellSize() / 3;
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			pointPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			pointPaint.setStrokeWidth(4);
			pointPaint.setColor(on ? 0xff17cafe : 0xffaaaaaa);
			canvas.drawCircle(pointX(i), pointY(i), on ? radius / 2 : radius, pointPaint);
		}
		for (int i = 1; i < selected.size(); i++) {
			int from = selected.get(i - 1), to = selected.get(i);
			canvas.drawLine(pointX(from), pointY(from), pointX(to), pointY(to), linePaint);
		}
		if (drawing && !completed && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX(last), pointY(last), touchX, touchY, linePaint);
		}
	}
}
