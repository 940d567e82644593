/*
 * Polyline overlay drawn on a Canvas as a stroked, optionally dashed path. setPoints converts each
 * LatLng to a PixelPoint through the engine and, in geodesic mode, replaces each pair of vertices
 * whose longitudes differ by 0.01 degrees or more with 11 points sampled from a rational quadratic
 * Bezier arc built by addArcPoints, computeArcPoint and quadraticBezier. The list passed in is
 * kept as is only when geodesic or dashed is set, and getPoints then returns it; otherwise it
 * converts the stored pixel points back. The geodesic flag shapes points only inside updatePoints,
 * so it must be set before setPoints.
 */
package com.amap.api.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.os.RemoteException;

import com.amap.api.core.MapGeometry.PixelPoint;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.LatLngBounds.Builder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PolylineImpl implements PolylineDelegate {
	private MapEngine mapDelegate;
	private String id;
	/**
	 * Default stroke width of 10 until setWidth is called.
	 */
	private float width = 10.0F;
	private int color = -16777216;
	private float zIndex = 0.0F;
	private boolean visible = true;
	private boolean dashed = false;
	private boolean geodesic = false;
	private List<PixelPoint> points = new ArrayList<>();
	private List<LatLng> latLngs = new ArrayList<>();
	private LatLngBounds bounds = null;
	/**
	 * Color components written by setColor, each scaled into the range 0 to 1.
	 */
	float alpha;
	float red;
	float green;
	float blue;
	float[] vertexBuffer = new float[480];
	float[] indexBuffer = new float[60];

	public PolylineImpl(MapEngine mapDelegate) {
		this.mapDelegate = mapDelegate;

		try {
			this.id = this.getId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts stored pixel points back to LatLngs; getPoints uses this only when neither geodesic
	 * nor dashed is set. Null entries are skipped.
	 */
	private List<LatLng> toLatLngs() throws RemoteException {
		if (this.points != null) {
			ArrayList<LatLng> result = new ArrayList<>();
			Iterator<PixelPoint> iterator = this.points.iterator();

			while(iterator.hasNext()) {
				PixelPoint point = iterator.next();
				if (point != null) {
					MapGeometry.LatLngPoint latLngPoint = new MapGeometry.LatLngPoint();
					this.mapDelegate.pointToLatLng(point.x, point.y, latLngPoint);
					result.add(new LatLng(latLngPoint.y, latLngPoint.x));
				}
			}

			return result;
		} else {
			return null;
		}
	}

	@Override
	public void setPoints(List<LatLng> latLngs) throws RemoteException {
		// Only the reference is stored, so later changes to the caller's list show up in
		// getPoints.
		if (this.geodesic || this.dashed) {
			this.latLngs = latLngs;
		}

		this.updatePoints(latLngs);
	}

	void updatePoints(List<LatLng> latLngs) throws RemoteException {
		// A null or empty list returns at once and leaves the previous points and bounds in place.
		// Otherwise points are rebuilt, skipping null entries and any entry equal to the one kept
		// before it.
		if (latLngs != null) {
			if (latLngs.size() != 0) {
				Builder builder = LatLngBounds.builder();
				this.points.clear();
				LatLng previous = null;
				Iterator<LatLng> iterator = latLngs.iterator();

				while(true) {
					LatLng current;
					do {
						do {
							// The loop ends only here, once the input is used up, so bounds are
							// set after every kept vertex has been included.
							if (!iterator.hasNext()) {
								this.bounds = builder.build();
								return;
							}

							current = iterator.next();
						} while(current == null);
					} while(current.equals(previous));

					PixelPoint point;
					// Non-geodesic lines add one pixel point per kept vertex. Geodesic lines add
					// nothing for the first vertex and the whole segment for each later one, so
					// shared vertices appear twice and a single-vertex list yields no points.
					if (!this.geodesic) {
						point = new PixelPoint();
						this.mapDelegate.latLngToPoint(current.latitude, current.longitude, point);
						this.points.add(point);
						builder.include(current);
					} else if (previous != null) {
						// nearly equal longitudes are joined directly, otherwise by an arc
						if (Math.abs(current.longitude - previous.longitude) < 0.01D) {
							// Short longitude gap: both endpoints are added as a straight segment,
							// e.g. from 120.000 to 120.005 gives two points instead of 11.
							point = new PixelPoint();
							this.mapDelegate.latLngToPoint(previous.latitude, previous.longitude, point);
							this.points.add(point);
							builder.include(previous);
							PixelPoint nextPoint = new PixelPoint();
							this.mapDelegate.latLngToPoint(current.latitude, current.longitude, nextPoint);
							this.points.add(nextPoint);
							builder.include(current);
						} else {
							this.addArcPoints(previous, current, this.points, builder);
						}
					}

					// Only kept vertices become previous, so skipped nulls and duplicates never
					// start a segment.
					previous = current;
				}
			}
		}
	}

	@Override
	public String getId() throws RemoteException {
		if (this.id == null) {
			this.id = IdGenerator.generate("Polyline");
		}

		return this.id;
	}

	@Override
	public float getZIndex() throws RemoteException {
		return this.zIndex;
	}

	@Override
	public boolean isVisible() throws RemoteException {
		return this.visible;
	}

	@Override
	public int getHashCode() throws RemoteException {
		return super.hashCode();
	}

	@Override
	public float getWidth() throws RemoteException {
		return this.width;
	}

	@Override
	public int getColor() throws RemoteException {
		return this.color;
	}

	@Override
	public List<LatLng> getPoints() throws RemoteException {
		// Returns the stored input list when geodesic or dashed is set, otherwise LatLngs rebuilt
		// from pixel points.
		return !this.geodesic && !this.dashed ? this.toLatLngs() : this.latLngs;
	}

	@Override
	public boolean isDashed() {
		return this.dashed;
	}

	@Override
	public boolean isGeodesic() {
		return this.geodesic;
	}

	@Override
	public void setColor(int color) throws RemoteException {
		this.color = color;
		// Example: an alpha byte of 128 gives 128 / 255, about 0.502.
		this.alpha = (float)Color.alpha(color) / 255.0F;
		this.red = (float)Color.red(color) / 255.0F;
		this.green = (float)Color.green(color) / 255.0F;
		this.blue = (float)Color.blue(color) / 255.0F;
	}

	@Override
	public void setGeodesic(boolean geodesic) throws RemoteException {
		// Changes only the flag; existing points keep their shape until setPoints runs again.
		if (this.geodesic != geodesic) {
			this.geodesic = geodesic;
		}

	}

	@Override
	public void setZIndex(float zIndex) throws RemoteException {
		this.zIndex = zIndex;
	}

	@Override
	public void setVisible(boolean visible) throws RemoteException {
		this.visible = visible;
	}

	@Override
	public boolean isSame(IOverlayDelegate other) throws RemoteException {
		return this.equals(other) || other.getId().equals(this.getId());
	}

	@Override
	public void remove() throws RemoteException {
		this.mapDelegate.removeOverlay(this.getId());
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isInBounds() {
		// A line that never received a non-empty list has no bounds and never counts as in view;
		// unknown map bounds count as in view.
		if (this.bounds == null) {
			return false;
		} else {
			LatLngBounds mapBounds = this.mapDelegate.getMapBounds();
			return mapBounds == null ? true : mapBounds.contains(this.bounds) || this.bounds.intersects(mapBounds);
		}
	}

	@Override
	public void draw(Canvas canvas) throws RemoteException {
		// Skipped when there are no points or the width is 0 or less. The points are projected in
		// order into one open path.
		if (null != this.points && this.points.size() != 0) {
			if (!(this.width <= 0.0F)) {
				Path path = new Path();
				GeoPoint geoPoint = new GeoPoint(this.points.get(0).y, this.points.get(0).x);
				Point point = new Point();
				Point screenPoint = this.mapDelegate.getProjection().toPixels(geoPoint, point);
				path.moveTo((float)screenPoint.x, (float)screenPoint.y);

				for(int i = 1; i < this.points.size(); ++i) {
					GeoPoint nextGeoPoint = new GeoPoint(this.points.get(i).y, this.points.get(i).x);
					Point nextPoint = new Point();
					screenPoint = this.mapDelegate.getProjection().toPixels(nextGeoPoint, nextPoint);
					path.lineTo((float)screenPoint.x, (float)screenPoint.y);
				}

				Paint paint = new Paint();
				paint.setColor(this.getColor());
				paint.setAntiAlias(true);
				paint.setStrokeWidth(this.getWidth());
				paint.setStyle(Style.STROKE);
				if (this.dashed) {
					// Dash lengths come from the width cut to an int: width 10 gives 30 on, 10
					// off, repeated, with a phase of 1.
					int dashUnit = (int)this.getWidth();
					DashPathEffect dashEffect = new DashPathEffect(new float[]{(float)(3 * dashUnit), (float)dashUnit, (float)(3 * dashUnit), (float)dashUnit}, 1.0F);
					paint.setPathEffect(dashEffect);
				}

				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	public void setWidth(float width) throws RemoteException {
		this.width = width;
	}

	@Override
	public void setDashed(boolean dashed) {
		this.dashed = dashed;
	}

	// Control point of the arc: offset from the chord midpoint along the perpendicular of the chord.
	PixelPoint computeArcPoint(PixelPoint start, PixelPoint end, PixelPoint middle, double offset, int direction) {
		PixelPoint result = new PixelPoint();
		double dx = (double)(end.x - start.x);
		double dy = (double)(end.y - start.y);
		result.y = (int)((double)direction * offset / Math.sqrt(dy * dy / (dx * dx) + 1.0D) + (double)middle.y);
		result.x = (int)((double)(middle.y - result.y) * dy / dx + (double)middle.x);
		return result;
	}

	// Samples a rational quadratic Bezier curve at 11 points; weight applies to the middle control point.
	void quadraticBezier(List<PixelPoint> controlPoints, List<PixelPoint> output, double weight) {
		// Does nothing unless given exactly three control points.
		if (controlPoints.size() != 3) {
			;
		} else {
			// Each point is ((1-t)^2·P0 + 2t(1-t)·w·P1 + t^2·P2) divided by the sum of those
			// weights, so t = 0 and t = 1 give P0 and P2. Example: w = 1, t = 0.5, P0 (0,0), P1
			// (50,20), P2 (100,0) gives weights 0.25, 0.5, 0.25 and point (50,10); coordinates are
			// truncated to int.
			for(int step = 0; step <= 10; ++step) {
				float t = (float)step / 10.0F;
				PixelPoint point = new PixelPoint();
				double oneMinusT = 1.0D - t;
				double weight0 = oneMinusT * oneMinusT;
				double weight1 = 2.0F * t * oneMinusT;
				float weight2 = t * t;
				double x = controlPoints.get(0).x * weight0 + controlPoints.get(1).x * weight1 * weight + controlPoints.get(2).x * weight2;
				double y = controlPoints.get(0).y * weight0 + controlPoints.get(1).y * weight1 * weight + controlPoints.get(2).y * weight2;
				double denominator = weight0 + weight1 * weight + weight2;
				point.x = (int)(x / denominator);
				point.y = (int)(y / denominator);
				output.add(point);
			}

		}
	}

	void addArcPoints(LatLng start, LatLng end, List<PixelPoint> output, Builder builder) {
		// The bulge is half the pixel chord length times tan of half the longitude gap, and cos of
		// half the gap weights the middle control point. Example: a 90 degree gap gives a half
		// angle of π/4, a bulge equal to half the chord and a weight of about 0.707.
		double angle = Math.abs(start.longitude - end.longitude) * 3.141592653589793D / 180.0D;
		double midLatitude = (end.latitude + start.latitude) / 2.0D;
		double midLongitude = (end.longitude + start.longitude) / 2.0D;
		LatLng middle = new LatLng(midLatitude, midLongitude);
		// Bounds take start, the plain midpoint and end, not the bulged control point.
		builder.include(start).include(middle).include(end);
		// The bulge goes toward +y in engine point space when the midpoint latitude is above 0,
		// otherwise toward -y.
		int direction = middle.latitude > 0.0D ? 1 : -1;
		PixelPoint startPoint = new PixelPoint();
		this.mapDelegate.latLngToPoint(start.latitude, start.longitude, startPoint);
		PixelPoint endPoint = new PixelPoint();
		this.mapDelegate.latLngToPoint(end.latitude, end.longitude, endPoint);
		PixelPoint middlePoint = new PixelPoint();
		this.mapDelegate.latLngToPoint(middle.latitude, middle.longitude, middlePoint);
		double halfAngle = angle * 0.5D;
		double cos = Math.cos(halfAngle);
		double offset = Math.hypot((double)(startPoint.x - endPoint.x), (double)(startPoint.y - endPoint.y)) * 0.5D * Math.tan(halfAngle);
		PixelPoint controlPoint = this.computeArcPoint(startPoint, endPoint, middlePoint, offset, direction);
		ArrayList<PixelPoint> controlPoints = new ArrayList<>();
		controlPoints.add(startPoint);
		controlPoints.add(controlPoint);
		controlPoints.add(endPoint);
		this.quadraticBezier(controlPoints, output, cos);
	}
}
