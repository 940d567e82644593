package com.valmedor.www;

/**
 * Build constants. VERSION_CODE is stored by InitActivity as the privacy version.
 */
public final class AppInfo {

    public static final String PACKAGE_NAME = "com.valmedor.www";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "valmedor";
    public static final boolean DEBUG_MODE = false;
    public static final int VERSION_CODE = 61005;
    public static final String VERSION_NAME = "6.1.5";
}
