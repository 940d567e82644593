// Stand-in for achartengine's chart view (a modified fork that no registry serves): draws the
// dataset as lines and points on the platform Canvas, with a grid and axis labels, and pans along X
// within the renderer's pan limits. X is a count of periods back from today: the chart type
// ("DAY", "TYPE_WEEK" or "TYPE_MONTH") turns it into a date label.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String chartType;
    private float lastTouchX;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String chartType) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.chartType = chartType;
    }

    /** Redraws the chart after its data or settings changed. */
    public void f() {
        postInvalidate();
    }

    public void setDayChartType(String chartType) {
        this.chartType = chartType;
        postInvalidate();
    }

    /** The label of x periods from today. */
    String xLabel(double x) {
        Calendar c = Calendar.getInstance();
        int n = (int) Math.round(x);
        if ("TYPE_MONTH".equals(chartType)) {
            c.add(Calendar.MONTH, n);
            return new SimpleDateFormat("M月", Locale.CHINA).format(c.getTime());
        }
        c.add(Calendar.DAY_OF_MONTH, "TYPE_WEEK".equals(chartType) ? 7 * n : n);
        return new SimpleDateFormat("M/d", Locale.CHINA).format(c.getTime());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        if (right <= left || bottom <= top || xMax <= xMin || yMax <= yMin)
            return;
        float sx = (float) ((right - left) / (xMax - xMin)), sy = (float) ((bottom - top) / (yMax - yMin));

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);
        for (double x = Math.ceil(xMin); x <= xMax; x += Math.max(1, Math.ceil((xMax - xMin) / Math.max(1, renderer.getXLabels())))) {
            float px = left + (float) (x - xMin) * sx;
            drawTick(canvas, px, top, px, bottom, xLabel(x), px, bottom + paint.getTextSize() + 2, Paint.Align.CENTER);
        }
        for (int i = 0; i <= renderer.getYLabels(); i++) {
            double y = yMin + (yMax - yMin) * i / Math.max(1, renderer.getYLabels());
            float py = bottom - (float) (y - yMin) * sy;
            drawTick(canvas, left, py, right, py, String.valueOf(Math.round(y)), left - 4, py + paint.getTextSize() / 3, Paint.Align.RIGHT);
        }

        canvas.save();
        canvas.clipRect(left - renderer.getPointSize(), top - renderer.getPointSize(), right + renderer.getPointSize(), bottom + renderer.getPointSize());
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = left + (float) (series.getX(i) - xMin) * sx, py = bottom - (float) (series.getY(i) - yMin) * sy;
                if (i == 0)
                    path.moveTo(px, py);
                else
                    path.lineTo(px, py);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r.getLineWidth());
            canvas.drawPath(path, paint);
            if (r.getPointStyle() == null)
                continue;
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(r.getPointStrokeWidth());
            for (int i = 0; i < series.getItemCount(); i++) {
                canvas.drawCircle(left + (float) (series.getX(i) - xMin) * sx, bottom - (float) (series.getY(i) - yMin) * sy,
                        renderer.getPointSize(), paint);
            }
        }
        canvas.restore();
    }

    private void drawTick(Canvas canvas, float x1, float y1, float x2, float y2, String label, float lx, float ly, Paint.Align align) {
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        if (renderer.isShowLabels()) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(align);
            canvas.drawText(label, lx, ly, paint);
        }
    }

    /** Dragging sideways moves the X range, kept within the pan limits. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!renderer.isPanXEnabled())
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] m = renderer.getMargins();
            double span = renderer.getXAxisMax() - renderer.getXAxisMin();
            double dx = (lastTouchX - event.getX()) * span / Math.max(1, getWidth() - m[1] - m[3]);
            double[] limits = renderer.getPanLimits();
            if (limits != null)
                dx = Math.max(limits[0] - renderer.getXAxisMin(), Math.min(limits[1] - renderer.getXAxisMax(), dx));
            renderer.setXAxisMin(renderer.getXAxisMin() + dx);
            renderer.setXAxisMax(renderer.getXAxisMax() + dx);
            invalidate();
        }
        lastTouchX = event.getX();
        return true;
    }
}
