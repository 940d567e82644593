// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves:
// searches the local places (LocalPlaces) by keyword, kinds, city and an optional circle around a
// point, nearest first when the circle asks for it, one page at a time; the result is told on the
// main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LocalPlaces;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String query;
		private final String ctgr;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;
		private boolean limitDiscount = false;
		private boolean limitGroupbuy = false;

		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.ctgr = ctgr;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/**
		 * Pages count from 0.
		 */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public void setLimitDiscount(boolean limitDiscount) {
			this.limitDiscount = limitDiscount;
		}

		public void setLimitGroupbuy(boolean limitGroupbuy) {
			this.limitGroupbuy = limitGroupbuy;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radiusInMeters;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean distanceSort) {
			this.center = center;
			this.radiusInMeters = radiusInMeters;
			this.distanceSort = distanceSort;
		}
	}

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final PoiResult result = new PoiResult(query, search());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, 0);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() {
		List<PoiItem> found = new ArrayList<>();
		// the local places carry no discount or group-buy offers
		if (!query.limitDiscount && !query.limitGroupbuy) {
			found = LocalPlaces.find(query.query, query.ctgr, query.city);
		}
		if (bound != null) {
			List<PoiItem> inside = new ArrayList<>();
			for (PoiItem place : found) {
				if (distanceTo(place) <= bound.radiusInMeters) {
					inside.add(place);
				}
			}
			found = inside;
			if (bound.distanceSort) {
				Collections.sort(found, new Comparator<PoiItem>() {
					@Override
					public int compare(PoiItem a, PoiItem b) {
						return Float.compare(distanceTo(a), distanceTo(b));
					}
				});
			}
		}
		int from = Math.min(query.pageNum * query.pageSize, found.size());
		int to = Math.min(from + query.pageSize, found.size());
		return new ArrayList<>(found.subList(from, to));
	}

	private float distanceTo(PoiItem place) {
		float[] results = new float[1];
		Location.distanceBetween(bound.center.getLatitude(), bound.center.getLongitude(),
				place.getLatLonPoint().getLatitude(), place.getLatLonPoint().getLongitude(), results);
		return results[0];
	}
}
