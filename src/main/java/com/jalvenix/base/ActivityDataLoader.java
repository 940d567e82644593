package com.jalvenix.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solmevia.utility.AppUpdater;

public class ActivityDataLoader {

	private AppUpdater loader = null;
	private LoadThread loadThread = new LoadThread();
	
	private Activity activity;
	private LoadCallback callback = null;

	public interface LoadCallback {
		void onReady();
	}

	/**
	 * Static, so a later instance does not restart the update check. resetFlags restores the
	 * first-run state.
	 */
	private static boolean firstLoadPending = true;
	private static boolean loadEnabled = true;

	/**
	 * AppUpdater posts 1 (show dialog), 2 (progress arg1/arg2) and 3 (dismiss). These run on the
	 * handler's thread and use loader, which startLoading sets first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loader.showUpdateDialog();
				break;
			case 2:
				loader.updateProgress(msg.arg1, msg.arg2);
				break;
			case 3:
				loader.dismissProgressDialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only checks for an update. Showing the dialog is posted back because it must not run on this
	 * thread.
	 */
	private class LoadThread extends Thread {
		public void run() {
			if (loader.hasUpdate()) {
				handler.sendEmptyMessage(1);
				return;
			}

		}
	}

	public ActivityDataLoader(Activity activity, LoadCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public static void resetFlags() {
		firstLoadPending = true;
		loadEnabled = true;
	}

	public void onCreate(Bundle savedInstanceState) {

		// Both branches start loading. The version-update path also marks the new user done and
		// creates the shortcut first.
		if (AppSettingsStore.isNewUserOrNewVersion(activity)) {
			AppSettingsStore.markNewUserDone(activity);
			GroupsHelper.createShortcut(activity);
			startLoading();
		} 
		else {			
			startLoading();
		} 
		try {
			prepareData();			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * loader is replaced on every call, but the thread starts only while firstLoadPending is set.
	 */
	private void startLoading() {
		loader = new AppUpdater(activity, handler, true);
		if (firstLoadPending) {
			firstLoadPending = false;
			loadThread.start();
		}
		
	}

	public void disableLoading() {
		loadEnabled = false;			
	}


	private void prepareData() {
	}

	public void onRetry() {
		prepareData();
	}

	/**
	 * The update check runs once per process from onCreate, so a visit has nothing more to start;
	 * a resume only reloads the data as a retry does.
	 */
	public void onResume() {
		if (loadEnabled) {
			prepareData();
		}
	}

	/**
	 * The update check and its dialog belong to the process, not to the page, so a pause leaves
	 * them running.
	 */
	public void onPause() {
	}
}
