package com.amap.api.core;

import android.graphics.Canvas;
import android.os.RemoteException;

/**
 * What every overlay on the map answers: its id, order, visibility and drawing.
 */
interface IOverlayDelegate {
	void remove() throws RemoteException;

	String getId() throws RemoteException;

	void setZIndex(float zIndex) throws RemoteException;

	float getZIndex() throws RemoteException;

	void setVisible(boolean visible) throws RemoteException;

	boolean isVisible() throws RemoteException;

	boolean isSame(IOverlayDelegate other) throws RemoteException;

	int getHashCode() throws RemoteException;

	void destroy();

	boolean isInBounds();

	void draw(Canvas canvas) throws RemoteException;
}
