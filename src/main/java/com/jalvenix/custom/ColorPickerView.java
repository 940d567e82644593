/*
 * Shows a supplied bitmap scaled to fill the view and lets the user pick a color from it by touch.
 * onMeasure fixes pickerWidth and pickerHeight, and getGradual uses them to build a cached RGB_565
 * copy of sourceBitmap. onDraw paints that copy, and onTouchEvent moves the handle to the clamped
 * touch point. On finger lift the pixel under the finger is read and sent to the listener as hex
 * strings. setBitmap must run before the first draw, because getGradual draws sourceBitmap and
 * onMeasure falls back to the display sizes that setBitmap stores.
 */
package com.jalvenix.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valmedor.www.R;

public class ColorPickerView extends View {
	private Context context;
	private Paint fillPaint;

	private int[] gradientColors;
	private Bitmap sourceBitmap;
	private Paint gradualPaint;
	private Bitmap gradualBitmap;
	private int pickerWidth;
	private int pickerHeight;

	private Paint pointPaint;
	private Bitmap pointBitmap;
	private Bitmap colorDrawBitmap;
	private boolean touching = false;
	/**
	 * Half the handle image's width, computed with integer division before widening, so a 31-pixel
	 * image gives 15. It centers the handle horizontally and lifts it above the touch point.
	 */
	private float halfHandleWidth;
	private PointF touchPoint;
	private int measuredWidth;
	ColorPickerListener listener;
	int selectedColor;
	/**
	 * Filled by pickColor on each finger lift and passed to the listener. The strings are unpadded
	 * hex, so a channel value of 10 becomes "a", not "0a".
	 */
	String redHex;
	String greenHex;
	String blueHex;
	String selectedHex;
	private Bitmap pickerBitmap;
	/**
	 * Set by setBitmap to the display height and used by onMeasure as the fallback width; it stays
	 * zero until setBitmap runs.
	 */
	int defaultHeight;
	/**
	 * Set by setBitmap to the display width and used by onMeasure as the fallback height.
	 */
	int screenWidth;

	/**
	 * Truncates the coordinates toward zero and clamps them into the cached bitmap. For example, x
	 * = -3.7 becomes 0, and x equal to the bitmap width becomes width - 1. It then reads one pixel
	 * and stores its color and components. Because the cache has no alpha channel the pixel is
	 * opaque, so 0xFF336699 returns "#ff336699" with red "33", green "66" and blue "99".
	 */
	private String pickColor(float x, float y) {
		Bitmap bitmap = getGradual();
		int x2 = (int) x;
		int y2 = (int) y;
		if (x2 < 0)
			x2 = 0;
		if (y2 < 0)
			y2 = 0;
		if (x2 >= bitmap.getWidth()) {
			x2 = bitmap.getWidth() - 1;
		}
		if (y2 >= bitmap.getHeight()) {
			y2 = bitmap.getHeight() - 1;
		}
		System.out.println("color=" + bitmap.getPixel(x2, y2));
		selectedColor = bitmap.getPixel(x2, y2);
		redHex = Integer.toHexString(Color.red(selectedColor));
		greenHex = Integer.toHexString(Color.green(selectedColor));
		blueHex = Integer.toHexString(Color.blue(selectedColor));
		return "#" + Integer.toHexString(bitmap.getPixel(x2, y2));
	}

	public interface ColorPickerListener {

		public void onColorPicked(String hex);

		public void onRedChanged(String hex);

		public void onGreenChanged(String hex);

		public void onBlueChanged(String hex);
	}

	public ColorPickerView(Context context) {
		super(context, null);
		this.context = context;
		initPaints();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);

		this.gradientColors = new int[3];
		this.gradientColors[0] = Color.WHITE;
		this.gradientColors[2] = Color.BLACK;

		gradualPaint = new Paint();
		pointPaint = new Paint();

		colorDrawBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.color_draw);
		pointBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.color_draw_point);
		halfHandleWidth = colorDrawBitmap.getWidth() / 2;

		touchPoint = new PointF(0, 0);
	}

	/**
	 * Keeps the handle position inside the view. Unlike pickColor, the upper bounds here are
	 * inclusive, so x may equal pickerWidth.
	 */
	private void clampTouch(float x, float y) {
		if (x < 0) {
			this.touchPoint.x = 0;
		} else if (x > pickerWidth) {
			this.touchPoint.x = pickerWidth;
		} else {
			this.touchPoint.x = x;
		}

		if (y < 0) {
			this.touchPoint.y =0;
		} else if (y > (pickerHeight + 0)) {
			this.touchPoint.y =  0 + pickerHeight;
		} else {
			this.touchPoint.y = y;
		}
	}


	/**
	 * Builds the cache once, on first use, at the size onMeasure last set; later calls return the
	 * same bitmap. It is white-filled first so any transparent areas of sourceBitmap read as
	 * white.
	 */
	private Bitmap getGradual() {
		if (gradualBitmap == null) {
			Paint paint = new Paint();
			paint.setStrokeWidth(1);
			gradualBitmap = Bitmap.createBitmap(pickerWidth, pickerHeight,
					Bitmap.Config.RGB_565);

			gradualBitmap.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(gradualBitmap);
			canvas.drawBitmap(sourceBitmap, null, (new Rect(0, 0, pickerWidth,
					pickerHeight)), gradualPaint);
		}
		return gradualBitmap;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow recycles both handle images, so a view attached again decodes fresh
		// copies before drawing.
		if (colorDrawBitmap == null || colorDrawBitmap.isRecycled()) {
			colorDrawBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.color_draw);
		}
		if (pointBitmap == null || pointBitmap.isRecycled()) {
			pointBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.color_draw_point);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (gradualBitmap != null && !gradualBitmap.isRecycled()) {
			gradualBitmap.recycle();
		}
		// Clearing the reference makes getGradual rebuild the cache on the next draw after the
		// view is attached again.
		gradualBitmap = null;
		if (colorDrawBitmap != null && !colorDrawBitmap.isRecycled()) {
			colorDrawBitmap.recycle();
		}
		if (pointBitmap != null && !pointBitmap.isRecycled()) {
			pointBitmap.recycle();
		}
		super.onDetachedFromWindow();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(getGradual(), null, new Rect(0, 0, pickerWidth,
				pickerHeight), gradualPaint);
		// While the finger is down, only the handle is drawn. Its left edge is one half-width left
		// of the touch point and its top edge two half-widths above it, so the image sits over the
		// finger.
		if (touching) {
			canvas.drawBitmap(colorDrawBitmap, touchPoint.x - halfHandleWidth,
					touchPoint.y - halfHandleWidth
							- halfHandleWidth - halfHandleWidth * 0,
					gradualPaint);
		} else {
			// At rest, a circle filled with the picked color is drawn first, centered one
			// half-width above the point with radius pointBitmap width / 2 + 5. The handle is then
			// drawn over it at the same offset as above.
			try {
				pointPaint.setColor(selectedColor);
				canvas.drawCircle(touchPoint.x, touchPoint.y - halfHandleWidth,
						pointBitmap.getWidth() / 2 + 5, pointPaint);
				canvas.drawBitmap(colorDrawBitmap, touchPoint.x
						- halfHandleWidth, touchPoint.y - halfHandleWidth
						- halfHandleWidth - halfHandleWidth * 0, gradualPaint);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthModel = MeasureSpec.getMode(widthMeasureSpec);
		int heightModel = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// Uses the exact spec sizes when given. Otherwise width falls back to defaultHeight
		// (display height) and height to screenWidth (display width), as set by setBitmap. Width
		// and height feed pickerWidth and pickerHeight, which size the cache and bound the touch
		// clamp.
		if (widthModel == MeasureSpec.EXACTLY) {
			measuredWidth = width;
		} else {
			measuredWidth = defaultHeight;
		}
		if (heightModel == MeasureSpec.EXACTLY) {
			pickerHeight = height;
		} else {
			pickerHeight = screenWidth;
		}
		pickerWidth = measuredWidth;
		setMeasuredDimension(pickerWidth, pickerHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		// Returns true for every action so the view keeps receiving the rest of the gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			this.touching = true;
			clampTouch(touchX, touchY);
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			// Uses the raw lift coordinates; pickColor clamps them to the bitmap itself. This
			// branch assumes a listener has been set, and it calls onColorPicked, then red, green
			// and blue in that order.
			selectedHex = pickColor(touchX, touchY);
			listener.onColorPicked(selectedHex);
			
			listener.onRedChanged(redHex);
			
			listener.onGreenChanged(greenHex);
			
			listener.onBlueChanged(blueHex);
			
			// Clearing the flag after the callbacks makes the next draw show the picked-color
			// circle under the handle.
			touching = false;
			invalidate();
		}
		}
		return true;
	}

	/**
	 * Stores the source bitmap and the current display size for onMeasure's fallbacks, then
	 * requests a redraw from any thread.
	 */
	public void setBitmap(Bitmap bitmap) {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		this.sourceBitmap = bitmap;
		this.screenWidth = screenWidth;
		this.defaultHeight = screenHeight;
		postInvalidate();
	}
	

	public void setOnColorPickerListener(ColorPickerListener listener) {
		this.listener = listener;
	}

}
