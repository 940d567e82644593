package com.amap.api.core;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

/**
 * A line overlay, solid or dashed, straight or geodesic.
 */
interface PolylineDelegate extends IOverlayDelegate {
	void setWidth(float width) throws RemoteException;

	float getWidth() throws RemoteException;

	void setColor(int color) throws RemoteException;

	int getColor() throws RemoteException;

	void setPoints(List<LatLng> latLngs) throws RemoteException;

	List<LatLng> getPoints() throws RemoteException;

	void setDashed(boolean dashed);

	boolean isDashed();

	void setGeodesic(boolean geodesic) throws RemoteException;

	boolean isGeodesic();
}
