package com.amap.api.core.util;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

/**
 * Point-in-polygon test on coordinates, with longitude as x and latitude as y.
 */
public final class PolygonUtil {
	/**
	 * Casts a ray from the point towards growing longitude and counts the edges it crosses; an
	 * odd count means inside.
	 */
	public static boolean isInPolygon(LatLng point, List<LatLng> polygon) {
		boolean inside = false;
		int size = polygon.size();
		for (int i = 0, j = size - 1; i < size; j = i++) {
			LatLng a = polygon.get(i);
			LatLng b = polygon.get(j);
			if ((a.latitude > point.latitude) != (b.latitude > point.latitude)) {
				double crossing = (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude;
				if (point.longitude < crossing) {
					inside = !inside;
				}
			}
		}
		return inside;
	}
}
