/*
 * Draws an arc that starts at the left side of the view and sweeps clockwise over the top.
 * setProgress sets the sweep from a percentage, either at once or in steps posted to the view's
 * queue. setProgress and onDraw share sweepAngle and the animation Runnable, and the
 * ProgressListener is told when the final angle is reached.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcView extends View {

    public interface ProgressListener {
        void onFinished(boolean animated);
    }

    /**
     * Pixels kept between the arc's bounding oval and each edge of the view.
     */
    private static final int ARC_INSET = 5;
    /**
     * Degrees added per frame, with frames posted 30 ms apart.
     */
    private static final int ANIMATION_STEP = 3;

    private int color = 0xff0000ff;
    private Paint paint = new Paint();
    private float process = 100;
    private int sweepAngle = 180;
    /** The running animation; a new progress cancels it, so only the latest target is drawn. */
    private Runnable animation;

    public ArcView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        // Each constructor starts with an empty arc by setting progress 0 without animation.
        setProgress(0, false, null);
    }

    public void setProgress(float process, boolean withAnimation, final ProgressListener listener) {
        this.process = process;
        removeCallbacks(animation);

        if (withAnimation) {
            sweepAngle = 0;
            // Converts percent to degrees: 100 gives 360 and 50 gives 180. At 3 degrees every 30
            // ms, reaching 180 takes 60 frames, about 1.8 s.
            final int target = (int) (process * 3.6d);
            postDelayed(animation = new Runnable() {
                @Override
                public void run() {
                    // The last step is clamped to the target. For example, target 10 goes 3, 6, 9,
                    // then 10 instead of 12, and the listener is then called with true.
                    if (sweepAngle + ANIMATION_STEP >= target) {
                        sweepAngle = target;
                        if (listener != null) {
                            listener.onFinished(true);
                        }
                    } else {
                        sweepAngle += ANIMATION_STEP;
                        postDelayed(this, 30);
                    }

                    invalidate();
                }
            }, 30);
        } else {
            // Without animation the angle is set directly and the listener is called immediately
            // with false.
            sweepAngle = (int) (process * 3.6d);
            if (listener != null) {
                listener.onFinished(false);
            }
        }
        this.invalidate();
    }

    public float getProcess() {
        return process;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = new RectF(ARC_INSET, ARC_INSET, this.getWidth() - ARC_INSET, this.getHeight() - ARC_INSET);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // The layout editor shows a half circle regardless of progress.
        if (isInEditMode()) {
            canvas.drawArc(oval, 180, 180, false, paint);
        } else {
            canvas.drawArc(oval, 180, sweepAngle, false, paint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        this.invalidate();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

}
