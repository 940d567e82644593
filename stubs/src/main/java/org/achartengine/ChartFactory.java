// Stand-in for achartengine's chart factory (a modified fork that no registry serves).
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /** A line chart of the dataset; chartType names the period of one X step (see GraphicalView). */
    public static GraphicalView p(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String chartType) {
        return new GraphicalView(context, dataset, renderer, chartType);
    }
}
