package com.solmevia.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

/**
 * Checks for a newer version of the app and shows the result. This build names no update server,
 * so hasUpdate finds no newer version. Download progress reaches the handler's caller through
 * updateProgress and dismissProgressDialog.
 */
public class AppUpdater {
	private Activity activity;
	private ProgressDialog progressDialog = null;

	public AppUpdater(Activity activity, Handler handler, boolean fromUser) {
		this.activity = activity;
	}

	public boolean hasUpdate() {
		return false;
	}

	public void showUpdateDialog() {
		new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage("请到应用市场更新")
				.setPositiveButton("确定", null).show();
	}

	public void showLatestVersionDialog() {
		new AlertDialog.Builder(activity).setTitle("检查更新").setMessage("已是最新版本")
				.setPositiveButton("确定", null).show();
	}

	public void updateProgress(int done, int total) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("正在下载");
			progressDialog.show();
		}
		progressDialog.setMax(total);
		progressDialog.setProgress(done);
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
