package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * <p>
 * 文件描述：设备与屏幕信息
 * <p>
 */
public class DisplayDeviceUtils {

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getBuildIncremental() {
		return Build.VERSION.INCREMENTAL;
	}

	/**
	 * The Wi-Fi MAC address as 17 characters, such as 02:00:00:00:00:00, or empty when the device
	 * has no Wi-Fi interface.
	 */
	public static String getDeviceInfo() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (!"wlan0".equals(nif.getName()) || mac == null || mac.length != 6) {
					continue;
				}
				return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The full size of the screen in pixels, as the device is held now.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static double getScreenDiagonalInches(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		double width = dm.widthPixels / dm.xdpi;
		double height = dm.heightPixels / dm.ydpi;
		return Math.sqrt(width * width + height * height);
	}
}
