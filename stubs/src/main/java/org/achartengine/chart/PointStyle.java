// Stand-in for achartengine (a modified fork that no registry serves): the shape of a data point.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
