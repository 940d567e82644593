package com.amap.api.core;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.VisibleRegion;

/**
 * Converts between screen points and coordinates.
 */
interface ProjectionDelegate {
	LatLng fromScreenLocation(Point screenPoint) throws RemoteException;

	Point toScreenLocation(LatLng latLng) throws RemoteException;

	PointF toScreenLocationF(LatLng latLng) throws RemoteException;

	VisibleRegion getVisibleRegion() throws RemoteException;
}
