package com.zalnolio.cloudcc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalnolio.cloudcc.audio.AudioController;

/**
 * <p>
 * 文件描述：SDK核心
 * <p>
 * Set up once for the app: it attaches CloudCcClient, prepares audio, and tells ScreenShareManager
 * which activities exist and which one is in front, so the screen can be shared.
 */
public class SdkCore implements ServiceHost {

	private static final String VERSION = "1.0.0";

	private Application application;

	private ScreenShareManager screenShare;

	private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			screenShare.resumeCapture(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			screenShare.detachActivity(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			screenShare.pauseCapture(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			screenShare.attachActivity(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			screenShare.stopCapture(activity);
		}
	};

	public static class SdkCoreFactory implements SdkFactory {
		@Override
		public ServiceHost createSdk() {
			return new SdkCore();
		}
	}

	@Override
	public void attach(Context context) {
		application = (Application) context.getApplicationContext();
		// built here, on the main thread, whose looper takes its screenshots
		screenShare = ScreenShareManager.getInstance();
		application.registerActivityLifecycleCallbacks(lifecycle);
		CloudCcClient.getInstance().init(application);
		AudioController.getInstance().init();
	}

	@Override
	public void detach() {
		CloudCcClient.getInstance().release();
		AudioController.getInstance().destroy();
		application.unregisterActivityLifecycleCallbacks(lifecycle);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public void setActive(boolean active) {
		Logger2.getInstance().setEnabled(active);
	}
}
