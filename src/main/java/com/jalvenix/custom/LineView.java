/*
 * View that draws a hairline in its color along the top edge when wider than tall. Otherwise,
 * including when square, it draws along the left edge.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View{

    private Paint paint = null;
    private int color = 0xffe0e0e0;

    public LineView(Context context, int color) {
        super(context);
        this.color = color;
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LineView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is built on the first draw and reused after that, so it keeps whatever color
        // the field held at that moment.
        if(paint == null){
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(color);
        }
        if(getWidth()>getHeight()){
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }else{
            canvas.drawLine(0, 0, 0, getHeight(),paint);
        }

    }

}
