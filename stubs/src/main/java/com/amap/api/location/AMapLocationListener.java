// Stand-in for the old AMap location SDK (com.amap.api.location), which no registry serves:
// the listener that LocationManagerProxy tells of each fix, besides the platform's callbacks.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
