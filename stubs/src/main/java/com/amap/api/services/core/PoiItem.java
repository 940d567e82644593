// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: a
// place (point of interest) with its name, address, kind and city code.
package com.amap.api.services.core;

public class PoiItem {
	private final String title;
	private final String snippet;
	private final String typeDes;
	private final String cityCode;
	private final LatLonPoint point;

	public PoiItem(String title, String snippet, String typeDes, String cityCode, LatLonPoint point) {
		this.title = title;
		this.snippet = snippet;
		this.typeDes = typeDes;
		this.cityCode = cityCode;
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public String getCityCode() {
		return cityCode;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
