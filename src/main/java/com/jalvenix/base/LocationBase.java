/*
 * Gets a single device location from either the Baidu or the AMap location SDK and turns it into a
 * LocationContent with coordinates and an address string. It can also swap that result for the
 * nearest configured company address, then reports it through LocationCallback. The constructor
 * starts the request, and the provider callbacks build the content, try the company match, deliver
 * the result and call release(), which clears the callback and stops both providers. When matching
 * is not requested and nothing was delivered, the callback receives null once both provider
 * handles are gone.
 */
package com.jalvenix.base;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.GroupsBaseActivity;

import java.io.Serializable;

public class LocationBase implements AMapLocationListener {
	/**
	 * Shared by every instance and incremented once per construction, whichever providers are
	 * enabled. When both providers are enabled, an even value starts Baidu and an odd value starts
	 * AMap: the first instance gets Baidu, the second AMap, the third Baidu again.
	 */
	private static int switchCounter = 0;
    /**
     * The fields start at 0.0 and "", but the constructor overwrites them with whatever is passed,
     * including null.
     */
    public static class LocationContent implements Serializable {
		private Double latitude = 0.0;
		private Double longitude = 0.0;
		private String address = "";
		public LocationContent(Double latitude, Double longitude, String address) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.address = address;
		}
		public String getAddress() {
			return address;
		}
		public Double getLatitude() {
			return latitude;
		}
		public Double getLongitude() {
			return longitude;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public void setLatitude(Double latitude) {
			this.latitude = latitude;
		}
		public void setLongitude(Double longitude) {
			this.longitude = longitude;
		}
	}
	private GroupsBaseActivity activity;
	private LocationClient baiduClient;
	private LocationManagerProxy amapLocationManager;
	private LocationCallback callback;
	/**
	 * When true, a matched company address is reported with the flag set to true, and the
	 * null-result fallback in both provider callbacks is turned off.
	 */
	private boolean matchCompany = false;
	public interface LocationCallback {
		public void onLocationResult(LocationContent location_content, boolean isAddressMatched);
	}
	
	/**
	 * If neither provider is enabled, no request starts and the callback never fires, but the
	 * shared counter still advances.
	 */
	public LocationBase(GroupsBaseActivity activity, boolean enableBaidu, boolean enableGoogle, boolean matchCompanyAddress, LocationCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.matchCompany = matchCompanyAddress;
		if(enableBaidu && enableGoogle) {
			//百度和高德交替调用
			if(switchCounter%2 == 0)
				this.startBaiduLocation();
			else
				this.startAmapLocation();
		}else {
			if(enableBaidu) {
				this.startBaiduLocation();	
			}else if(enableGoogle) {
				this.startAmapLocation();
			}
		}
		switchCounter++;
	}
	/**
	 * Joins the parts with no separators: province only when the city is empty, then city,
	 * district and road. For province P, an empty city, district D and road R, the address is "PD"
	 * followed by "R", giving "PDR".
	 */
	private LocationContent buildAmapContent(AMapLocation amapLocation) {
        if (amapLocation == null) {
        	return null;
        }
		String address = "";
        if(amapLocation.getProvince() != null && !amapLocation.getProvince().equals("") && (amapLocation.getCity() == null || amapLocation.getCity().equals(""))) {
        	address = address + amapLocation.getProvince();
        }
        if(amapLocation.getCity() != null && !amapLocation.getCity().equals("")) {
        	address = address + amapLocation.getCity();
        }
        if(amapLocation.getDistrict() != null && !amapLocation.getDistrict().equals("")) {
        	address = address + amapLocation.getDistrict();
        }
        
        if(amapLocation.getRoad() != null && !amapLocation.getRoad().equals("")) {
        	address = address + amapLocation.getRoad();
        }
        LocationContent location = new LocationContent(amapLocation.getLatitude(), amapLocation.getLongitude(), address);
        return location;
	}
	/**
	 * Builds the address the same way as the AMap version, but uses the street where that one uses
	 * the road.
	 */
	private LocationContent buildBaiduContent(BDLocation bdLocation) {
		if (null == bdLocation) {
			return null;
		}
		String address = "";
        if(bdLocation.getProvince() != null && !bdLocation.getProvince().equals("") && (bdLocation.getCity() == null || bdLocation.getCity().equals(""))) {
        	address = address + bdLocation.getProvince();
        }
        if(bdLocation.getCity() != null && !bdLocation.getCity().equals("")) {
        	address = address + bdLocation.getCity();
        }
        if(bdLocation.getDistrict() != null && !bdLocation.getDistrict().equals("")) {
        	address = address + bdLocation.getDistrict();
        }
        
        if(bdLocation.getStreet() != null && !bdLocation.getStreet().equals("")) {
        	address = address + bdLocation.getStreet();
        }
        LocationContent location = new LocationContent(bdLocation.getLatitude(), bdLocation.getLongitude(), address);
        return location;
	}
	/**
	 * Reuses an existing proxy, or obtains one on first use. It requests "lbs" data with a 0 ms
	 * interval and a 10 m minimum distance, and registers this object, so
	 * onLocationChanged(AMapLocation) receives the fixes.
	 */
	private void startAmapLocation() {
		if (amapLocationManager == null) {
			amapLocationManager = LocationManagerProxy.getInstance(activity);
			amapLocationManager.requestLocationData("lbs", 0L, 10.0F, this);
			
			
		}else {
			amapLocationManager.requestLocationData("lbs", 0L, 10.0F, this);
		}
	}

    /**
     * Creates and registers a new client on every call. Scan span 0 asks for a single fix, and
     * requesting address info is what fills in province, city, district and street for
     * buildBaiduContent.
     */
    private void startBaiduLocation() {
	    // 声明LocationClient类
		baiduClient = new LocationClient(activity.getApplication());
		// 注册监听函数
		baiduListener = new BaiduLocationListener();
		baiduClient.registerLocationListener( baiduListener );
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(
				LocationClientOption.LocationMode.Hight_Accuracy//高精度定位模式
				);
		option.setCoorType("gcj02");//返回gcj02坐标系的定位结果
		option.setScanSpan(0);//仅定位一次
		option.setOpenGps(true);//使用gps
		option.setIsNeedAddress(true);//需要地址信息
		option.setNeedDeviceDirect(false);//不需要设备方向结果
		option.setIgnoreKillProcess(false);
		baiduClient.setLocOption(option);
		baiduClient.start();
		baiduClient.requestLocation();
    }
	public BaiduLocationListener baiduListener;
	public class BaiduLocationListener implements BDLocationListener {


		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only these location types count as a usable fix; any other result goes straight to
			// stopping the client.
			if (location != null && 
					(location.getLocType() == 61 // GPS定位结果
					|| location.getLocType() == 65 // 缓存定位结果
					|| location.getLocType() == 161 // 网络定位结果
					|| location.getLocType() == 66 // 离线定位结果
			)) {
				if(callback != null) {
					LocationContent bd = buildBaiduContent(location);
					// The match is computed whatever the flag is, but it is used only when
					// matchCompany is true. Otherwise the raw device location is reported with
					// false.
					LocationContent match = matchCompanyAddress(bd);
					if(matchCompany && match != null) {
						callback.onLocationResult(match, true);
						release();
					}else if(bd != null) {
						callback.onLocationResult(bd, false);
						release();
					}
				}
				Log.i("AlarmService", "Baidu latitude=" + location.getLatitude() + " longitute=" + location.getLongitude());
			}

			// Stopping after every callback, valid or not, keeps the Baidu request to a single
			// shot.
			stopBaiduLocation();
			// After a successful delivery, release() has already cleared the callback, so this
			// null report happens only when nothing was delivered and the AMap handle is also
			// null.
			if(!matchCompany && baiduClient == null && amapLocationManager == null) {
				if(callback != null)
					callback.onLocationResult(null, false);
			}
		}
	}

    private void stopAmapLocation() {
    	if (amapLocationManager != null) {
    		amapLocationManager.removeUpdates(this);
            amapLocationManager.destroy();
            amapLocationManager = null;
        }
    }
    private void stopBaiduLocation() {
    	if (baiduClient != null) {
    		baiduClient.stop();
    		baiduClient = null;
    	}
    }
	/**
	 * Scans the company's configured addresses and keeps the nearest one, comparing each distance
	 * to the best so far after truncating it to int. The nearest is returned only if it lies
	 * within location_distance. Coordinates that fail to parse become 0.0. Returns null when the
	 * company info, the attendance config or the address list is missing or empty.
	 */
	public CheckinSettingContent.AddressContent findNearestCompanyAddress(String latitude, String longitude) {
		UserProfile user = SessionManager.getCurrentUser();
		if (user.getCom_info() != null && user.getCom_info().getAtd_config() != null) {
			if (user.getCom_info().getAtd_config().getCompany_address_list() != null && !user.getCom_info().getAtd_config().getCompany_address_list().isEmpty()) {
				int dis = Integer.MAX_VALUE;
				// Falls back to 500 when the configured distance does not parse.
				int distance = ResponseUtils.parseIntOr(user.getCom_info().getAtd_config().getLocation_distance(), 500);
				CheckinSettingContent.AddressContent result = null;
				for (CheckinSettingContent.AddressContent address : user.getCom_info().getAtd_config().getCompany_address_list()) {
					double disn = ResponseUtils.calcDistance(ResponseUtils.parseDoubleOr(address.getLatitude(), 0.0), ResponseUtils.parseDoubleOr(address.getLongitude(), 0.0), 
							ResponseUtils.parseDoubleOr(latitude, 0.0), ResponseUtils.parseDoubleOr(longitude, 0.0));
					if (disn < dis) {
						dis = (int) disn;
						result = address;
					}
				}
				// With the default of 500, a nearest distance of 480.7 truncates to 480 and is
				// returned, while 620 gives null.
				if (dis <= distance) {
					return result;
				}
			}
		}
		return null;
	}
	/**
	 * Passes the coordinates to the lookup as strings. On a match it returns the company's own
	 * coordinates, with the company name as the address, in place of the device's.
	 */
	public LocationContent matchCompanyAddress(LocationContent location) {
		if (location == null)
			return null;
		CheckinSettingContent.AddressContent address = findNearestCompanyAddress(""+location.getLatitude(), ""+location.getLongitude());
		if (address != null) {
			LocationContent l = new LocationContent(Double.valueOf(address.getLatitude()), Double.valueOf(address.getLongitude()), address.getName());
			return l;
		}
		return null;
	}
	/**
	 * Clearing the callback first means later provider events report nothing. Both stop methods
	 * check for null, so calling this again does no harm.
	 */
	public void release() {
		this.callback = null;
		this.stopAmapLocation();
		this.stopBaiduLocation();
	}
	/**
	 * These plain Location listener methods are empty; only the AMapLocation overload below does
	 * any work.
	 */
	@Override
	public void onLocationChanged(Location arg0) {}
	@Override
	public void onProviderDisabled(String arg0) {}
	@Override
	public void onProviderEnabled(String arg0) {}
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null ) {
			// An error code of 0 is treated as a usable fix.
			if(location.getAMapException().getErrorCode() == 0) {
				if(callback != null) {
					LocationContent bd = buildAmapContent(location);
					LocationContent match = matchCompanyAddress(bd);
					if(matchCompany && match != null) {
						callback.onLocationResult(match, true);
						release();
					}else if(bd != null) {
						callback.onLocationResult(bd, false);
						release();
					}
				}
				Log.i("AlarmService", "Amap latitude=" + location.getLatitude() + " longitute=" + location.getLongitude());
			}
		}
		// Stopping here after every callback makes the AMap request single-shot, even though it
		// was registered for repeated updates.
		stopAmapLocation();
		
		if(!matchCompany && baiduClient == null && amapLocationManager == null) {
			if(callback != null)
				callback.onLocationResult(null, false);
		}
	}
	
}
