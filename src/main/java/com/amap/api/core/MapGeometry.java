package com.amap.api.core;

/**
 * The point holders that the map delegates fill in: map points, coordinates and screen points.
 */
final class MapGeometry {
	/**
	 * A point of the map in whole units.
	 */
	static class PixelPoint {
		public int x;
		public int y;
	}

	/**
	 * A coordinate with the longitude in x and the latitude in y.
	 */
	static class LatLngPoint {
		public double x;
		public double y;
	}

	/**
	 * A screen point with fractional pixels.
	 */
	static class IconEntry {
		public float x;
		public float y;
	}
}
