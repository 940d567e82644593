package com.amap.api.core;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

/**
 * A marker on the map.
 */
interface IMarkerDelegate {
	String getId();

	void setPosition(LatLng position);

	void setRotateAngle(float angle) throws RemoteException;
}
