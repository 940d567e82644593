package com.amap.api.core;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

/**
 * A filled polygon overlay.
 */
interface PolygonDelegate extends IOverlayDelegate {
	void setStrokeWidth(float strokeWidth) throws RemoteException;

	float getStrokeWidth() throws RemoteException;

	void setFillColor(int fillColor) throws RemoteException;

	int getFillColor() throws RemoteException;

	void setStrokeColor(int strokeColor) throws RemoteException;

	int getStrokeColor() throws RemoteException;

	void setPoints(List<LatLng> latLngs) throws RemoteException;

	List<LatLng> getPoints() throws RemoteException;

	boolean contains(LatLng latLng) throws RemoteException;
}
