/*
 * Asks for an agent code and looks it up with SearchAgentTask in the background. On a hit it opens
 * the agent info screen through ActivityLauncher; otherwise it shows a not-found dialog. When a
 * result for request code 0x1b comes back with result code 9, the value SettingAgentInfoActivity
 * sets after a successful bind, this screen finishes as well.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.AgentInfoContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingAgentSearchActivity extends GroupsBaseActivity {

	/**
	 * Copied from the input when the next button passes its check, then read by SearchAgentTask in
	 * the background.
	 */
	private String agentCode;
	private LinearLayout titleLeftButton;
	private TextView titleText;
	private EditText agentCodeInput;
	private LinearLayout nextButton;
	private SearchAgentTask searchAgentTask;

	private void initViews() {
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置代理商");
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingAgentSearchActivity.this.finish();
			}
		});
		agentCodeInput = (EditText) findViewById(R.id.agent_name_edit);
		nextButton = (LinearLayout) findViewById(R.id.setting_agent_next_btn);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The raw text is compared with "" without trimming, so a code made of spaces
				// passes and is sent as typed.
				if(agentCodeInput.getText().toString().equals("")){
					GroupsHelper.showToast("代理商代码不可为空", 10);
				}else{
					agentCode = agentCodeInput.getText().toString();
					GroupsHelper.hideKeyboard(SettingAgentSearchActivity.this, agentCodeInput);
					// Only one search runs at a time; onPostExecute resets this field.
					if(searchAgentTask == null){
						searchAgentTask = new SearchAgentTask();
						searchAgentTask.executeOnExecutor(NetTask.executor);
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_agent);
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean isPush) {
	}

	public class SearchAgentTask extends AsyncTask<Void, Void, Void> {
		private AgentInfoContent agentInfoResult;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(Void... params) {
			// The lookup is scoped to the current user's credentials and company id.
			agentInfoResult = GroupApi.getAgentInfo(currentUser.getId(), currentUser.getToken(),
					currentUser.getCom_info().getId(), agentCode);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			searchAgentTask = null;
			boolean ret = GroupsHelper.checkResponse(agentInfoResult, null, false);
			// A failed check and a success with no data both end in the not-found dialog.
			if(ret && agentInfoResult.getData() != null){
				ActivityLauncher.openAgentInfoSettings(SettingAgentSearchActivity.this, agentInfoResult.getData());
			}else{
				showAgentNotFoundDialog();
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(SettingAgentSearchActivity.this, "请稍候...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}
	
	private void showAgentNotFoundDialog() {
		// Shows the dialog with no title; its only button just dismisses it.
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, null);
		builder.setMessage("找不到该代理商，请联系你的代理商确定其准确代码");
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen too, so after a successful bind the user goes back past the search
		// step.
		if(requestCode == 0x1b && resultCode == 9){
			this.finish();
		}
	}

}
