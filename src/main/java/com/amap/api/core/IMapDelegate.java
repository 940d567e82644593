package com.amap.api.core;

import android.os.RemoteException;

import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.MarkerOptions;

/**
 * The map view's side of the overlays: it adds and removes them and converts between screen
 * points and coordinates.
 */
interface IMapDelegate {
	ICircleDelegate addCircle(CircleOptions options) throws RemoteException;

	IMarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

	void removeOverlay(String id) throws RemoteException;

	boolean removeMarker(String id);

	void screenToLatLng(int x, int y, MapGeometry.LatLngPoint latLngPoint);

	void latLngToScreen(double latitude, double longitude, MapGeometry.PixelPoint point);

	void latLngToScreenF(double latitude, double longitude, MapGeometry.IconEntry point);

	int getMapWidth();

	int getMapHeight();
}
