// Stand-in for Baidu's location SDK (com.baidu.location), which no registry serves: how
// LocationClient locates. The mode, coordinate type, direction and kill-process settings change
// nothing here: the platform gives its own coordinates and runs no location process.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean openGps;
	boolean needAddress;

	public void setLocationMode(LocationMode locationMode) {
	}

	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between fixes; under 1000 locates once.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}
}
