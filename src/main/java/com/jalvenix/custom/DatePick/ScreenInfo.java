/*
 * Captures the display's pixel size and density from an activity once, at construction, and holds
 * them as plain values; DateTimePicker uses the height to space its wheels.
 */
package com.jalvenix.custom.DatePick;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {
	private Activity activity;
	private int width;
	private int height;
	private float density;
	private int densityDpi;
	public ScreenInfo(Activity activity)
	{
		this.activity = activity;
		loadScreenMetrics();
	}
	
	/**
	 * Reads the default display's metrics through the window manager; the setters later change
	 * only these stored copies, never the display.
	 */
	private void loadScreenMetrics()
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		densityDpi =dm.densityDpi;
	}

	public Activity getActivity() {
		return activity;
	}

	public float getDensity() {
		return density;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	} 
}
