// Stand-in for Baidu's location SDK (com.baidu.location), which no registry serves: a platform
// fix with its kind (61 satellite, 65 cached, 161 network) and, when asked for, the address parts
// that the platform Geocoder finds for it.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

public class BDLocation {
	private final int locType;
	private final double latitude;
	private final double longitude;
	private String province;
	private String city;
	private String district;
	private String street;

	BDLocation(Context context, Location location, int locType, boolean needAddress) {
		this.locType = locType;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		if (needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(latitude, longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					province = address.getAdminArea();
					city = address.getLocality();
					district = address.getSubLocality();
					street = address.getThoroughfare();
				}
			} catch (IOException e) {
				// no address; the coordinates alone still make a fix
			}
		}
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
