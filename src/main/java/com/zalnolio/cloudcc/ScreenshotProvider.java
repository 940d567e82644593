/*
 * Contract for screenshot sources: hosts forward activity lifecycle events, register custom
 * bitmaps per activity, query whether an activity is focused, and request the current screen as a
 * Bitmap.
 */
package com.zalnolio.cloudcc;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zalnolio.cloudcc.ScreenShareManager.BitmapProvider;

public interface ScreenshotProvider {

    public void onActivityStop(Activity activity);

    public Bitmap takeScreenshot();

    public void onActivityDestroy(Activity activity);

    public void onActivityResume(Activity activity);

    public void onActivityStart(Activity activity);

    public void onActivityPause(Activity activity);

    public void putScreenshot(Activity activity, BitmapProvider provider);

    public boolean isActivityActive();

}
