// Stand-in for achartengine (a modified fork that no registry serves): how a chart is drawn. The
// settings for legends, titles, zooming, clicks and label alignment are accepted and not used:
// the stand-in draws no legend or titles and only pans along X.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private double xMin = 0, xMax = 10, yMin = 0, yMax = 10;
    private double[] panLimits = null;
    private boolean panX = true;
    private int[] margins = { 20, 30, 10, 20 };
    private boolean applyBackgroundColor = false;
    private int backgroundColor = 0;
    private int marginsColor = 0;
    private int gridColor = 0xffcccccc;
    private boolean showGrid = false;
    private boolean showLabels = true;
    private int labelsColor = 0xff000000;
    private float labelsTextSize = 10;
    private int xLabels = 5, yLabels = 5;
    private float pointSize = 3;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }

    /** Limits of panning: { xMin, xMax, yMin, yMax }. */
    public void setPanLimits(double[] limits) { panLimits = limits; }
    public double[] getPanLimits() { return panLimits; }
    public void setPanEnabled(boolean enabled) { panX = enabled; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; }
    public boolean isPanXEnabled() { return panX; }

    /** Margins in pixels: { top, left, bottom, right }. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowGrid() { return showGrid; }

    public void setShowLabels(boolean show) { showLabels = show; }
    public boolean isShowLabels() { return showLabels; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setXLabels(int count) { xLabels = count; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }

    public void setPointSize(float size) { pointSize = size; }
    public float getPointSize() { return pointSize; }

    public void setAxisTitleTextSize(float size) { }
    public void setChartTitleTextSize(float size) { }
    public void setLegendTextSize(float size) { }
    public void setLegendHeight(int height) { }
    public void setShowLegend(boolean show) { }
    public void setFitLegend(boolean fit) { }
    public void setShowTickMarks(boolean show) { }
    public void setZoomButtonsVisible(boolean visible) { }
    public void setZoomEnabled(boolean enabled) { }
    public void setInScroll(boolean inScroll) { }
    public void setClickEnabled(boolean enabled) { }
    public void setSelectableBuffer(int buffer) { }
    public void setXLabelsAlign(Paint.Align align) { }
    public void setYLabelsAlign(Paint.Align align) { }
}
