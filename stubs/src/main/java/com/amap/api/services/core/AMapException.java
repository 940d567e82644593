// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: the
// error a search request is refused with.
package com.amap.api.services.core;

public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
