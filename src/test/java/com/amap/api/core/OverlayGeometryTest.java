package com.amap.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Polygons answer whether a place lies inside them, and polygons and lines are drawn only when
 * their bounds meet the part of the map on view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OverlayGeometryTest {

	/** Keeps map points as millionths of a degree, x the longitude and y the latitude. */
	private static class MicroDegreeMap implements MapEngine {
		LatLngBounds mapBounds;

		@Override
		public void latLngToPoint(double latitude, double longitude, MapGeometry.PixelPoint point) {
			point.x = (int) Math.round(longitude * 1e6);
			point.y = (int) Math.round(latitude * 1e6);
		}

		@Override
		public void pointToLatLng(int x, int y, MapGeometry.LatLngPoint latLngPoint) {
			latLngPoint.x = x / 1e6;
			latLngPoint.y = y / 1e6;
		}

		@Override
		public LatLngBounds getMapBounds() {
			return mapBounds;
		}

		@Override
		public Projection getProjection() {
			return null;
		}

		@Override
		public void removeOverlay(String id) {
		}
	}

	private static LatLngBounds bounds(double south, double west, double north, double east) {
		return LatLngBounds.builder().include(new LatLng(south, west)).include(new LatLng(north, east)).build();
	}

	@Test
	public void polygonContainsPlacesInsideItsEdgesOnly() throws Exception {
		PolygonImpl polygon = new PolygonImpl(new MicroDegreeMap());
		// An L: the square 30..32 N, 120..122 E without its north-east quarter, given with a
		// repeated corner and closed on its first point.
		polygon.setPoints(Arrays.asList(new LatLng(30, 120), new LatLng(30, 122), new LatLng(30, 122), new LatLng(31, 122),
				new LatLng(31, 121), new LatLng(32, 121), new LatLng(32, 120), new LatLng(30, 120)));

		assertEquals(6, polygon.getPoints().size());
		assertTrue(polygon.contains(new LatLng(30.5, 121.5)));
		assertTrue(polygon.contains(new LatLng(31.5, 120.5)));
		assertFalse(polygon.contains(new LatLng(31.5, 121.5)));
		assertFalse(polygon.contains(new LatLng(30.5, 122.5)));
		assertFalse(polygon.contains(new LatLng(29.5, 120.5)));
	}

	@Test
	public void overlaysAreInViewOnlyWhereTheirBoundsMeetTheMap() throws Exception {
		MicroDegreeMap map = new MicroDegreeMap();
		PolygonImpl polygon = new PolygonImpl(map);
		PolylineImpl line = new PolylineImpl(map);
		assertFalse(polygon.isInBounds());

		polygon.setPoints(Arrays.asList(new LatLng(30, 120), new LatLng(30, 121), new LatLng(31, 121)));
		// null entries and repeats are passed over
		line.setPoints(Arrays.asList(new LatLng(30, 120), null, new LatLng(30, 120), new LatLng(31, 121)));

		assertTrue(polygon.isInBounds());
		map.mapBounds = bounds(30.5, 120.5, 40, 130);
		assertTrue(polygon.isInBounds());
		assertTrue(line.isInBounds());
		map.mapBounds = bounds(29, 119, 32, 122);
		assertTrue(polygon.isInBounds());
		assertTrue(line.isInBounds());
		map.mapBounds = bounds(31.5, 121.5, 40, 130);
		assertFalse(polygon.isInBounds());
		assertFalse(line.isInBounds());
	}
}
