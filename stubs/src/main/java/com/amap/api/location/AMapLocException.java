// Stand-in for the old AMap location SDK (com.amap.api.location), which no registry serves:
// the error state of a fix; 0 is a usable fix.
package com.amap.api.location;

public class AMapLocException extends Exception {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		super("location error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
