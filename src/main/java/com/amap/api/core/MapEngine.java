package com.amap.api.core;

import android.graphics.Point;

import com.amap.api.maps2d.model.LatLngBounds;

/**
 * The map that overlays live on: it converts between coordinates and map points, knows the bounds
 * on view and removes overlays by id.
 */
interface MapEngine {
	void latLngToPoint(double latitude, double longitude, MapGeometry.PixelPoint point);

	void pointToLatLng(int x, int y, MapGeometry.LatLngPoint latLngPoint);

	LatLngBounds getMapBounds();

	Projection getProjection();

	void removeOverlay(String id);

	/**
	 * Places map points on the screen.
	 */
	interface Projection {
		Point toPixels(GeoPoint geoPoint, Point point);
	}
}
