package com.amap.api.core;

/**
 * The built-in marker images; each name is that of its asset file.
 */
final class MarkerIcon {
	enum IconType {
		marker_gps_no_sharing
	}
}
