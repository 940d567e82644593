package com.amap.api.core;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

/**
 * A circle overlay, such as the accuracy circle around the own location.
 */
interface ICircleDelegate extends IOverlayDelegate {
	void setCenter(LatLng center) throws RemoteException;

	void setRadius(double radius) throws RemoteException;
}
