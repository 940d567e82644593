// Stand-in for achartengine (a modified fork that no registry serves): one line of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final List<double[]> points = new ArrayList<double[]>();

    /** The title names a legend entry; the stand-in draws no legend. */
    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        points.add(new double[] { x, y });
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
