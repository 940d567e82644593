package com.jalvenix.content;

/**
 * What a web page asks the app to open: an item id, or a place by latitude and longitude.
 */
public class WebGotoClinetContent extends BaseContent
{
	private String id = "";
	private String lat = "";
	private String lng = "";

	public String getId()
	{
		return id;
	}

	public String getLat()
	{
		return lat;
	}

	public String getLng()
	{
		return lng;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setLat(String lat)
	{
		this.lat = lat;
	}

	public void setLng(String lng)
	{
		this.lng = lng;
	}
}
