/*
 * Draws a circular progress indicator: a full ring in one color, then an arc or pie wedge in a
 * second color sized by progress over max, with an optional percentage in the middle for the
 * stroke style. Colors, sizes, max, text visibility and style come from styled attributes in the
 * constructor. setProgress clamps the value and calls postInvalidate, so it can be called from any
 * thread.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valmedor.www.R;

/**
 * 环形百分比进度条
 */
public class RoundProgressBar extends View {
	//画笔
	private Paint paint = new Paint();

	private int circleColor;					//圆环的颜色
	private int circleProgressColor;			//圆环进度条的颜色
	private int textColor;						//中间进度百分比文字的颜色
	private float textSize;						//中间进度百分比文字的大小
	private float roundWidth;					//圆环的宽度
	private int max;							//进度的最大值
	private int progress;						//进度
	private boolean showText;					//是否显示中间的百分比%
	private int style;							//进度条风格

	//风格
	public static final int STYLE_STROKE = 0;
	public static final int STYLE_FILL = 1;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public int getCricleColor() {
		return circleColor;
	}
	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}
	
	public float getRoundWidth() {
		return roundWidth;
	}
	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//画背景圆环
		int centre = getWidth() / 2;			//获取圆心的x坐标
		float cc = centre;	
		// The centre is half the width and is used for both x and y; the radius subtracts half the
		// stroke so the ring stays inside. For example, width 200 and ring width 10 give centre
		// 100 and radius 95.
		int radius = (int) (cc - roundWidth/2);//圆环的半径
		paint.setColor(circleColor);			//设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE);		//设置空的样式
		paint.setStrokeWidth(roundWidth);		//设置圆环的宽度
		paint.setAntiAlias(true);				//消除锯齿
		canvas.drawCircle(cc, cc, radius, paint);	//画出圆环
		
		Log.e("log",centre+"");
     
		//画进度百分比
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);	//设置字体
		// Float division, so progress 45 of 60 gives 75; with max and progress both 0, 0f/0 is
		// NaN, the cast yields 0 and no text is drawn.
		int percent = (int)(((float)progress / max) * 100);	//中间的进度百分比，先转换成float，计算百分比
		float textWidth = paint.measureText(percent + "%");//测量字体的宽度，根据宽度设置在圆环中间

		if(showText && percent != 0 && style == STYLE_STROKE){
			canvas.drawText(percent + "%", cc - textWidth / 2, cc + textSize / 2, paint);
		}

		//画进度的圆弧
		paint.setStrokeWidth(roundWidth);
		paint.setColor(circleProgressColor);	//设置圆环进度条的颜色
		RectF oval = new RectF(centre-radius,centre-radius,centre+radius,centre+radius);	//用于定义的圆弧的形状和大小的界限
		switch (style) {
		case STYLE_STROKE:{
			paint.setStyle(Paint.Style.STROKE);
			if(max != 0)
				canvas.drawArc(oval, 0, 360 * progress / max, false, paint);	//根据进度画圆弧
			break;
		}
		case STYLE_FILL:{
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if(progress !=0 && max != 0)
				canvas.drawArc(oval, -90, 360 * progress / max, true, paint);	//根据进度画圆弧
			break;
			}
		default:
			break;
		}
	}
	

	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		if(max < 0){
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
	 * 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int progress) {
		// Example: with max 100, a value of 150 is stored as 100, and -1 throws.
		if(progress < 0){
			throw new IllegalArgumentException("progress not less than 0");
		}
		if(progress > max){
			progress = max;
		}
		if(progress <= max){
			this.progress = progress;
			postInvalidate();
		}
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//获取自定义属性和默认值
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		circleColor = mTypedArray.getColor(1, Color.RED);
		circleProgressColor = mTypedArray.getColor(2, Color.GREEN);
		textColor = mTypedArray.getColor(4, Color.GREEN);
		textSize = mTypedArray.getDimension(5, 15);
		roundWidth = mTypedArray.getDimension(3, 5);
		max = mTypedArray.getInteger(0, 100);
		showText = mTypedArray.getBoolean(7, true);
		style = mTypedArray.getInt(6, 0);
		mTypedArray.recycle();	
	}
}
