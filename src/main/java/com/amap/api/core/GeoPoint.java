package com.amap.api.core;

/**
 * A map point handed to the projection: latitude and longitude as whole map units.
 */
class GeoPoint {
	final int latitudeE6;
	final int longitudeE6;

	GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
