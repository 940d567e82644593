/*
 * Polygon overlay drawn on a Canvas by the map engine. Vertices are converted by the engine's
 * latLngToPoint into PixelPoint values when set, getPoints converts them back with pointToLatLng,
 * and draw projects each through the engine's projection into screen pixels to build a closed,
 * filled and stroked path. updatePoints also keeps a LatLngBounds that isInBounds tests against
 * the visible map bounds. The style setters only store values, which take effect on the next draw.
 */
package com.amap.api.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.os.RemoteException;

import com.amap.api.core.MapGeometry.PixelPoint;
import com.amap.api.core.util.PolygonUtil;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.LatLngBounds.Builder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PolygonImpl implements PolygonDelegate {
	private MapEngine mapDelegate;
	private float strokeWidth;
	private int fillColor;
	private int strokeColor;
	private float zIndex = 0.0F;
	private boolean visible = true;
	/**
	 * Vertices in the engine's point form, without consecutive duplicates or a closing repeat of
	 * the first vertex.
	 */
	private List<PixelPoint> points = new ArrayList<>();
	private int startIndex = 0;
	private int endIndex = 0;
	private String id;
	private LatLngBounds bounds = null;

	/**
	 * The id is created here through getId, so each instance has one from construction on.
	 */
	public PolygonImpl(MapEngine mapDelegate) {
		this.mapDelegate = mapDelegate;

		try {
			this.id = this.getId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setPoints(List<LatLng> latLngs) throws RemoteException {
		this.updatePoints(latLngs);
	}

	@Override
	public void remove() throws RemoteException {
		this.mapDelegate.removeOverlay(this.getId());
	}

	@Override
	public String getId() throws RemoteException {
		if (this.id == null) {
			this.id = IdGenerator.generate("Polygon");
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
		// Identity hash from Object, not derived from the polygon's points or style.
		return super.hashCode();
	}

	@Override
	public float getStrokeWidth() throws RemoteException {
		return this.strokeWidth;
	}

	@Override
	public int getFillColor() throws RemoteException {
		return this.fillColor;
	}

	@Override
	public List<LatLng> getPoints() throws RemoteException {
		return this.getLatLngs();
	}

	@Override
	public int getStrokeColor() throws RemoteException {
		return this.strokeColor;
	}

	/**
	 * Converts the stored points back, so the results are whatever the engine's round trip yields
	 * rather than the original LatLng objects; null entries are skipped.
	 */
	List<LatLng> getLatLngs() throws RemoteException {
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
	public void setZIndex(float zIndex) throws RemoteException {
		this.zIndex = zIndex;
	}

	/**
	 * Rebuilds points and bounds from scratch; a null list leaves no points. Consecutive equal
	 * LatLngs are kept once, e.g. A, A, B, C, A gives A, B, C once the closing A is dropped. The
	 * closing test compares converted coordinates, so a last vertex that maps to the same point as
	 * the first is removed too.
	 */
	void updatePoints(List<LatLng> latLngs) throws RemoteException {
		Builder builder = LatLngBounds.builder();
		this.points.clear();
		LatLng previous = null;
		if (null != latLngs) {
			Iterator<LatLng> iterator = latLngs.iterator();

			while(iterator.hasNext()) {
				LatLng current = iterator.next();
				if (!current.equals(previous)) {
					PixelPoint point = new PixelPoint();
					this.mapDelegate.latLngToPoint(current.latitude, current.longitude, point);
					this.points.add(point);
					builder.include(current);
					previous = current;
				}
			}

			// drop the closing point if it repeats the first one
			int size = this.points.size();
			if (size > 1) {
				PixelPoint first = this.points.get(0);
				PixelPoint last = this.points.get(size - 1);
				if (first.x == last.x && first.y == last.y) {
					this.points.remove(size - 1);
				}
			}
		}

		this.bounds = builder.build();
		this.startIndex = 0;
		this.endIndex = 0;
	}

	@Override
	public void setVisible(boolean visible) throws RemoteException {
		this.visible = visible;
	}

	@Override
	public boolean isSame(IOverlayDelegate other) throws RemoteException {
		// Matches this very object or any overlay that carries the same id.
		return this.equals(other) || other.getId().equals(this.getId());
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isInBounds() {
		// With no bounds of its own the polygon never counts as in view; with unknown map bounds
		// it always does.
		if (this.bounds == null) {
			return false;
		} else {
			LatLngBounds mapBounds = this.mapDelegate.getMapBounds();
			return mapBounds == null ? true : this.bounds.contains(mapBounds) || this.bounds.intersects(mapBounds);
		}
	}

	@Override
	public void draw(Canvas canvas) throws RemoteException {
		// An empty polygon draws nothing. The first vertex starts the path and close() joins the
		// last one back to it, which is why updatePoints drops a repeated closing vertex.
		if (this.points != null && this.points.size() != 0) {
			Path path = new Path();
			// GeoPoint takes the point's y then x, the same order this class uses when building
			// LatLng from latitude and longitude.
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

			// One Paint fills first and then strokes the same path, so the outline sits on top of
			// the fill.
			Paint paint = new Paint();
			paint.setColor(this.getFillColor());
			paint.setAntiAlias(true);
			path.close();
			paint.setStyle(Style.FILL);
			canvas.drawPath(path, paint);
			paint.setStyle(Style.STROKE);
			paint.setColor(this.getStrokeColor());
			paint.setStrokeWidth(this.getStrokeWidth());
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void setStrokeWidth(float strokeWidth) throws RemoteException {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void setStrokeColor(int strokeColor) throws RemoteException {
		this.strokeColor = strokeColor;
	}

	@Override
	public void setFillColor(int fillColor) throws RemoteException {
		this.fillColor = fillColor;
	}

	@Override
	public boolean contains(LatLng latLng) throws RemoteException {
		// Tests against the vertices after their round trip through getPoints, not against the
		// list originally passed in.
		return PolygonUtil.isInPolygon(latLng, this.getPoints());
	}
}
