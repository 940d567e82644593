/*
 * Shows and toggles a per-company message setting. refreshSwitchState maps the stored
 * disable_trans flag to a switch image and stores the enabled state as a Boolean tag on it.
 * Tapping the row reads that tag, inverts it and runs DisableTransTask on NetTask.executor. On a
 * successful response the task writes the new value into the company config, saves the session and
 * redraws the switch. onCurrentUserChanged also redraws it.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

//消息设置功能
public class SettingMessageActivity extends GroupsBaseActivity{
	// ----widgets
	private LinearLayout backButton;
	private TextView titleText;
	
	RelativeLayout taskRoot;
	/**
	 * Its tag holds the current enabled state as a Boolean, set by refreshSwitchState.
	 */
	ImageView enableImage;


	@Override
	public void onCurrentUserChanged(boolean isChanged) {
		refreshSwitchState();
	}
	
	public void initViews(){
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("消息功能设置");
		
		taskRoot = (RelativeLayout)findViewById(R.id.setting_msg_task_root);
		enableImage = (ImageView)findViewById(R.id.setting_msg_task_enable_img);
		
		taskRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without company info there is no company id to send, so taps are ignored.
				if(currentUser.getCom_info() == null){
					return;
				}
				// The requested state is the inverse of what the switch shows now.
				boolean current = (Boolean)enableImage.getTag();
				boolean set = !current;
				DisableTransTask task = new DisableTransTask(set);
				task.executeOnExecutor(NetTask.executor);
			}
		});
	}
	
	public void refreshSwitchState(){
		if(currentUser == null){
			return;
		}
		
		if(currentUser != null && currentUser.getCom_info() != null && currentUser.getCom_info().getExt_config() != null){
			// Only "1" counts as disabled; any other value, or a missing company info or config,
			// shows the switch as enabled.
			if(currentUser.getCom_info().getExt_config().getDisable_trans().equals("1")){
				enableImage.setImageResource(R.drawable.android_button_disable);
				enableImage.setTag(new Boolean(false));
			}else{
				enableImage.setImageResource(R.drawable.android_button_enable);
				enableImage.setTag(new Boolean(true));
			}
		}else{
			enableImage.setImageResource(R.drawable.android_button_enable);
			enableImage.setTag(new Boolean(true));
		}
	}
	
	/**
	 * Sends the new flag to the server and, only on success, updates and saves the local user
	 * copy.
	 */
	private class DisableTransTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String disableValue;
		
		public DisableTransTask(boolean set) {
			super();
			// Enabling sends "0" and disabling sends "1", matching the check in
			// refreshSwitchState; for example set true gives "0".
			disableValue = set == true ? "0" : "1";
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and reads the id, token and company id from currentUser.
			result = GroupApi.updateDisableTrans(currentUser.getId(), currentUser
					.getToken(), currentUser.getCom_info().getId(),disableValue);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// The dialog created in onPreExecute is closed before the result is checked, whether
			// or not the call succeeded.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (GroupsHelper.checkResponse(result, SettingMessageActivity.this, false)) {
				// The config is created when absent so the new flag has somewhere to be stored.
				if(currentUser.getCom_info().getExt_config() == null){
					OrganizationInfoContent.CompanyConfig config = new OrganizationInfoContent.CompanyConfig();
					currentUser.getCom_info().setExt_config(config);
				}
				currentUser.getCom_info().getExt_config().setDisable_trans(disableValue);
				
				// Saving before redrawing keeps the stored session and the shown switch in step.
				UserSession.saveCurrentUser(SettingMessageActivity.this);
				refreshSwitchState();
			} else {
				GroupsHelper.showToast("操作失败", 10);
			}

			super.onPostExecute(nothing);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = ProgressDialogs.createTitledProgressDialog(
								SettingMessageActivity.this, "提交中...");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_message);
		
		initViews();
	}
}
