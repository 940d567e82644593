// Stand-in for Baidu's location SDK (com.baidu.location), which no registry serves: the
// listener that LocationClient tells of each fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
