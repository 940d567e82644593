// Stand-in for Baidu's location SDK (com.baidu.location), which no registry serves: takes fixes
// from the platform LocationManager (satellite when the option opens GPS, and network) and tells
// the registered listeners; requestLocation hands on the newest last known fix as a cached one.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final int TYPE_GPS = 61;
	private static final int TYPE_CACHE = 65;
	private static final int TYPE_NETWORK = 161;

	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener relay = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location, LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TYPE_GPS : TYPE_NETWORK);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		for (String provider : providers()) {
			manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, relay);
		}
	}

	public void requestLocation() {
		if (!started) {
			return;
		}
		Location newest = null;
		for (String provider : providers()) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
		}
		if (newest != null) {
			final Location cached = newest;
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(cached, TYPE_CACHE);
				}
			});
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(relay);
		handler.removeCallbacksAndMessages(null);
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<>();
		if (option.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.retainAll(manager.getAllProviders());
		return providers;
	}

	private void deliver(Location location, int locType) {
		if (!started) {
			return;
		}
		// a scan span under a second asks for one fix only
		if (option.scanSpan < 1000) {
			stop();
		}
		BDLocation bdLocation = new BDLocation(context, location, locType, option.needAddress);
		for (BDLocationListener listener : new ArrayList<>(listeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
