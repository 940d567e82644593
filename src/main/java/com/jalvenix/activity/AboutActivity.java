/*
 * Shows the about screen with the app version, a privacy-policy link and an update check, or the
 * company's own about page when one is configured. Tapping the update row starts at most one
 * UpdateCheckTask at a time. The task shows a cancelable progress dialog, asks the AppUpdater off
 * the UI thread whether an update exists, and then shows either the update dialog or the
 * latest-version dialog. updateHandler passes AppUpdater's messages back onto the UI thread.
 * onDestroy cancels any running check and closes its dialog.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AppUpdater;

public class AboutActivity extends GroupsBaseActivity {
	
	private LinearLayout leftBtn;
	private LinearLayout rightBtn;
	private TextView titleText;
	private LinearLayout privacyItem;
	private RelativeLayout updateItem;
	private TextView versionText = null;
	private AppUpdater appUpdater = null;

	private WebView aboutWebView = null;
	private RelativeLayout defaultRoot = null;
	
	/**
	 * Built on the main thread and handed to AppUpdater in onCreate. Message 1 shows the update
	 * dialog, message 2 reports progress from arg1 and arg2, and message 3 closes the progress
	 * dialog. Any other code falls through to the superclass.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				appUpdater.showUpdateDialog();
				break;
			}
			case 2: {
				appUpdater.updateProgress(msg.arg1, msg.arg2);
				break;
			}
			case 3: {
				appUpdater.dismissProgressDialog();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Non-null only while a check runs, so repeated taps start no second task. It is cleared in
	 * onPostExecute, in the dialog's cancel listener and in onDestroy.
	 */
	private UpdateCheckTask updateTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
		// Created after initViews. Clicks are only dispatched once onCreate has returned, so the
		// task always finds appUpdater set.
		appUpdater = new AppUpdater(this, updateHandler, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling and dismissing here keeps the task's dialog from outliving this activity's
		// window.
		if (updateTask != null) {
			updateTask.cancel(true);
			if (updateTask.progressDialog != null) {
				updateTask.progressDialog.dismiss();
			}
			updateTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCurrentUserChanged(boolean success) {

	}

	public void initViews() {
		
		defaultRoot = (RelativeLayout)findViewById(R.id.default_about_root);
		aboutWebView = (WebView)findViewById(R.id.about_webview);
		updateItem = (RelativeLayout) findViewById(R.id.about_update);
		updateItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (updateTask == null) {
					updateTask = new UpdateCheckTask();
					// Runs on the shared NetTask executor rather than AsyncTask's default one.
					updateTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setVisibility(View.GONE);
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("关于");
		privacyItem = (LinearLayout) findViewById(R.id.about_privacy);
		privacyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(); 
				i.setAction("android.intent.action.VIEW");  
				Uri content_url=Uri.parse("http://oa.office-app.example/policy.html"); 
				i.setData(content_url);
				startActivity(i);
			}
		});
		versionText = (TextView) findViewById(R.id.about_update_version);
        versionText.setText("版本 "+GroupsHelper.getVersionName());
		GroupsHelper.setupSystemWebView(aboutWebView);
		// The web view replaces the default layout only when ext_config exists and its about URL
		// is non-empty. INVISIBLE keeps the default layout's space.
		if (GroupsBaseActivity.currentUser.getCom_info().getExt_config() != null 
				&& ! GroupsBaseActivity.currentUser.getCom_info().getExt_config().getAbout_url().equals("")) {
			aboutWebView.setVisibility(View.VISIBLE);
			defaultRoot.setVisibility(View.INVISIBLE);
			aboutWebView.loadUrl(GroupsBaseActivity.currentUser.getCom_info().getExt_config().getAbout_url());
		}
	}
	
	private class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return appUpdater.hasUpdate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first so that the next tap can start a fresh check.
			updateTask = null;
			progressDialog.cancel();
			if (result) {
				appUpdater.showUpdateDialog();
			} else {
				appUpdater.showLatestVersionDialog();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(AboutActivity.this, "");
			progressDialog.setMessage("正在检查新版本的云帆办公...");
			progressDialog.setIndeterminate(true);
			// Pressing back cancels the dialog. Its listener then cancels the task and clears
			// updateTask, so a cancelled task reports through onCancelled instead of
			// onPostExecute.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					UpdateCheckTask.this.cancel(true);
					updateTask = null;
				}
			});
			progressDialog.show();
		}
	}
}
