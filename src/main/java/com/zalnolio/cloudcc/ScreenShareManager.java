/*
 * A lazily created singleton that hands screen-capture and activity lifecycle calls to a
 * ScreenshotProvider. The provider comes from the factory returned by
 * Providers.getAudioProvider(). All methods except getScreenshot are synchronized on the instance,
 * so lifecycle calls and capture starts run one at a time. Method names do not always match the
 * provider call they forward to, so read the body of each.
 */
package com.zalnolio.cloudcc;

import android.app.Activity;
import android.graphics.Bitmap;

public class ScreenShareManager {

	private static ScreenShareManager instance;

	private ScreenshotProvider screenShareCore;

	/**
	 * Supplies the bitmap that startCapture hands on to the provider.
	 */
	public interface BitmapProvider {
		Bitmap getBitmap();
	}

	private ScreenShareManager() {
		initCore();
	}

	/**
	 * 实例化核心类
	 */
	private void initCore() {

		// Builds the provider only once; the constructor runs only inside getInstance's class
		// lock.
		if (screenShareCore == null) {
			ProviderFactory screenShareFactory = resolveCore();
			screenShareCore = screenShareFactory.createProvider();
		}
	}

	/**
	 * 配置实现类
	 */
	private static synchronized ProviderFactory resolveCore() {
		return Providers.getAudioProvider();
	}

	/**
	 * 获取单例
	 * 
	 * @return 返回ScreenShareManager实例
	 */
	public static ScreenShareManager getInstance() {
		synchronized (ScreenShareManager.class) {
			if (null == instance) {
				instance = new ScreenShareManager();
			}
			return instance;
		}
	}

	/**
	 * 通知页面恢复
	 * 
	 */
	synchronized void detachActivity(Activity activity) {
		// Forwards to the provider's resume callback, not to a detach call.
		screenShareCore.onActivityResume(activity);
	}

	/**
	 * 开始捕捉
	 * 
	 * @param activity
	 *            Activity页面
	 * @param bitmapProvider
	 *            图片资源
	 */
	public synchronized void startCapture(Activity activity,
			BitmapProvider bitmapProvider) {
		screenShareCore.putScreenshot(activity, bitmapProvider);
	}

	/**
	 * 是否在捕捉
	 * 
	 * @return 是否在捕捉
	 */
	public synchronized boolean isCapturing() {
		// Reports whether the provider has an active activity.
		return screenShareCore.isActivityActive();
	}

	/**
	 * 通知页面暂停
	 * 
	 */
	synchronized void pauseCapture(Activity activity) {
		screenShareCore.onActivityPause(activity);
	}

	/**
	 * 通知页面启动
	 * 
	 * @param activity
	 *            Activity页面
	 */
	synchronized void resumeCapture(Activity activity) {
		// Forwards to the provider's start callback.
		screenShareCore.onActivityStart(activity);
	}

	/**
	 * 通知页面停止
	 * 
	 */
	synchronized void attachActivity(Activity activity) {
		// Forwards to the provider's stop callback.
		screenShareCore.onActivityStop(activity);
	}

	/**
	 * 截取屏幕
	 * 
	 * @return 返回当前截取的屏幕图片
	 */
	public Bitmap getScreenshot() {
		return screenShareCore.takeScreenshot();
	}

	/**
	 * 停止捕捉
	 * 
	 */
	public synchronized void stopCapture(Activity activity) {
		// Ending a capture forwards to the provider's destroy callback for the given activity.
		screenShareCore.onActivityDestroy(activity);
	}
}
