/*
 * Keeps a my-location marker and an accuracy circle on the map through the map delegate. The
 * overlays are created lazily by the first setLocation call, with fixed default styling when no
 * MyLocationStyle is set and with the style's values otherwise; later calls only move them.
 * Setting a style rebuilds any existing overlays, and removeOverlays deletes both and clears the
 * fields, so the next setLocation creates them again.
 */
package com.amap.api.core;

import android.graphics.Color;
import android.os.RemoteException;

import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

class LocationOverlay {
	private IMapDelegate mapDelegate;
	private IMarkerDelegate marker;
	private ICircleDelegate circle;
	private double accuracy;
	private LatLng position;
	private MyLocationStyle locationStyle;

	LocationOverlay(IMapDelegate mapDelegate) {
		this.mapDelegate = mapDelegate;
	}

	/**
	 * Picks default or styled overlays by whether a style has been stored; setLocation calls it
	 * only while neither overlay exists.
	 */
	private void refresh() {
		if (this.locationStyle == null) {
			this.addDefaultOverlays();
		} else {
			this.addStyledOverlays();
		}
	}

	/**
	 * Default overlays start at (0,0) with a radius of 200, and setLocation moves them right
	 * after. If the delegate throws, a field can stay null and the later position updates are
	 * skipped.
	 */
	private void addDefaultOverlays() {
		try {
			this.circle = this.mapDelegate.addCircle((new CircleOptions()).strokeWidth(1.0F).fillColor(Color.argb(20, 0, 0, 180)).strokeColor(Color.argb(255, 0, 0, 220)).center(new LatLng(0.0D, 0.0D)));
			this.circle.setRadius(200.0D);
			this.marker = this.mapDelegate.addMarker((new MarkerOptions()).anchor(0.5F, 0.5F).icon(BitmapDescriptorFactory.fromAsset(MarkerIcon.IconType.marker_gps_no_sharing.name() + ".png")).position(new LatLng(0.0D, 0.0D)));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the stored position and accuracy when they are known, so a rebuild after a style change
	 * keeps the current location instead of jumping to (0,0).
	 */
	private void addStyledOverlays() {
		if (this.locationStyle == null) {
			;
		} else {
			try {
				this.circle = this.mapDelegate.addCircle((new CircleOptions()).strokeWidth(this.locationStyle.getStrokeWidth()).fillColor(this.locationStyle.getRadiusFillColor()).strokeColor(this.locationStyle.getStrokeColor()).center(new LatLng(0.0D, 0.0D)));
				if (this.position != null) {
					this.circle.setCenter(this.position);
				}

				this.circle.setRadius(this.accuracy);
				this.marker = this.mapDelegate.addMarker((new MarkerOptions()).anchor(this.locationStyle.getAnchorU(), this.locationStyle.getAnchorV()).icon(this.locationStyle.getMyLocationIcon()).position(new LatLng(0.0D, 0.0D)));
				if (this.position != null) {
					this.marker.setPosition(this.position);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Overlays are rebuilt only if one already exists; otherwise the style applies on the next
	 * setLocation. Passing null while overlays exist removes them, and addStyledOverlays then adds
	 * nothing, so they come back with default styling on the next setLocation.
	 */
	public void setMyLocationStyle(MyLocationStyle style) {
		this.locationStyle = style;
		if (this.marker == null && this.circle == null) {
			;
		} else {
			try {
				this.removeOverlays();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			this.addStyledOverlays();
		}
	}

	public void setLocation(LatLng location, double radius) {
		this.position = location;
		this.accuracy = radius;
		// The first location creates the overlays, and the update below then places them at this
		// location.
		if (this.marker == null && this.circle == null) {
			this.refresh();
		}

		if (this.marker == null) {
			;
		} else {
			this.marker.setPosition(location);

			try {
				this.circle.setCenter(location);
				// -1 means the accuracy is unknown; keep the current radius
				if (radius != -1.0D) {
					this.circle.setRadius(radius);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Circle and marker are removed independently, and each field is nulled so setLocation treats
	 * that overlay as absent and recreates it.
	 */
	public void removeOverlays() throws RemoteException {
		if (this.circle != null) {
			this.mapDelegate.removeOverlay(this.circle.getId());
			this.circle = null;
		}

		if (this.marker != null) {
			this.mapDelegate.removeMarker(this.marker.getId());
			this.marker = null;
		}

	}

	/**
	 * Ignored before the first setLocation because no marker exists yet; the angle is not
	 * remembered for later.
	 */
	public void setRotation(float angle) {
		if (this.marker != null) {
			try {
				this.marker.setRotateAngle(angle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}
}
