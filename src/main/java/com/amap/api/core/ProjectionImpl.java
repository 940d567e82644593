/*
 * Converts between LatLng and screen pixels by delegating to the map delegate, and builds the
 * visible region from the four screen corners. Converted points carry latitude in y and longitude
 * in x, which is the order the LatLng constructors here use.
 */
package com.amap.api.core;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.VisibleRegion;

class ProjectionImpl implements ProjectionDelegate {
	private IMapDelegate mapDelegate;

	public ProjectionImpl(IMapDelegate mapDelegate) {
		this.mapDelegate = mapDelegate;
	}

	@Override
	public LatLng fromScreenLocation(Point screenPoint) throws RemoteException {
		MapGeometry.LatLngPoint latLngPoint = new MapGeometry.LatLngPoint();
		this.mapDelegate.screenToLatLng(screenPoint.x, screenPoint.y, latLngPoint);
		return new LatLng(latLngPoint.y, latLngPoint.x);
	}

	@Override
	public PointF toScreenLocationF(LatLng latLng) throws RemoteException {
		// Fills a MapGeometry.IconEntry with float x and y so the screen position keeps its
		// fraction of a pixel.
		MapGeometry.IconEntry floatPoint = new MapGeometry.IconEntry();
		this.mapDelegate.latLngToScreenF(latLng.latitude, latLng.longitude, floatPoint);
		return new PointF(floatPoint.x, floatPoint.y);
	}

	@Override
	public Point toScreenLocation(LatLng latLng) throws RemoteException {
		MapGeometry.PixelPoint pixelPoint = new MapGeometry.PixelPoint();
		this.mapDelegate.latLngToScreen(latLng.latitude, latLng.longitude, pixelPoint);
		return new Point(pixelPoint.x, pixelPoint.y);
	}

	@Override
	public VisibleRegion getVisibleRegion() throws RemoteException {
		// Far corners are the top row (y 0) and near corners the bottom row (y = height). Width
		// and height are used as they are, one pixel past the last index, and the bounds are built
		// from all four corners so they enclose each of them.
		int width = this.mapDelegate.getMapWidth();
		int height = this.mapDelegate.getMapHeight();
		LatLng farLeft = this.fromScreenLocation(new Point(0, 0));
		LatLng farRight = this.fromScreenLocation(new Point(width, 0));
		LatLng nearLeft = this.fromScreenLocation(new Point(0, height));
		LatLng nearRight = this.fromScreenLocation(new Point(width, height));
		LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
		VisibleRegion region = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
		return region;
	}
}
