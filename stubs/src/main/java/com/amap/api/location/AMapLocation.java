// Stand-in for the old AMap location SDK (com.amap.api.location), which no registry serves:
// a platform fix with the address parts that the platform Geocoder finds for it.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

public class AMapLocation extends Location {
	private String province;
	private String city;
	private String district;
	private String road;
	private final AMapLocException exception = new AMapLocException(0);

	AMapLocation(Context context, Location location) {
		super(location);
		if (Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					province = address.getAdminArea();
					city = address.getLocality();
					district = address.getSubLocality();
					road = address.getThoroughfare();
				}
			} catch (IOException e) {
				// no address; the coordinates alone still make a fix
			}
		}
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

	public String getRoad() {
		return road;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
