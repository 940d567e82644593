/*
 * Shows an agent's title, contact, phone and email from an AgentInfo passed in the intent, and
 * lets the user bind the company to that agent's code. The confirm button starts SetAgentTask,
 * which sends the code in the background. On a TRUE result the task sets result code 9, stores the
 * agent on the current user's company info, saves the session and hides the confirm button and the
 * hint.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.AgentInfoContent.AgentInfo;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingAgentInfoActivity extends GroupsBaseActivity {
	private TextView titleText;
	private LinearLayout titleLeftButton;
	private LinearLayout agentHintView;
	private LinearLayout confirmButton;
	/**
	 * Set from the intent in onCreate before initViews runs, because initViews reads it to fill
	 * the four text views.
	 */
	private AgentInfo agentInfo;
	private SetAgentTask setAgentTask;
	
	private TextView agentNameText, agentContacterText, agentTelephoneText, agentEmailText;

	private void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingAgentInfoActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("设置代理商");
		confirmButton = (LinearLayout) findViewById(R.id.setting_agent_confirm_btn);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one bind request runs at a time; the task clears this field when it
				// finishes.
				if(setAgentTask == null){
					setAgentTask = new SetAgentTask();
					setAgentTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		agentHintView = (LinearLayout) findViewById(R.id.agent_info_hint);
		// If the company already has an agent with a non-empty code, the hint and the confirm
		// button are made invisible, so no bind can be started from this screen.
		if(currentUser.getCom_info().getAgent() != null && !currentUser.getCom_info().getAgent().getCode().equals("")){
			hideAgentHint();
		}
		
		this.agentNameText = (TextView) findViewById(R.id.agent_name);
		this.agentNameText.setText(this.agentInfo.getTitle());
		this.agentContacterText = (TextView) findViewById(R.id.agent_contacter);
		this.agentContacterText.setText(this.agentInfo.getContact_name());
		this.agentTelephoneText = (TextView) findViewById(R.id.agent_telephone);
		this.agentTelephoneText.setText(this.agentInfo.getPhoneno());
		this.agentEmailText = (TextView) findViewById(R.id.agent_email);
		this.agentEmailText.setText(this.agentInfo.getEmail());
	}

	private void hideAgentHint() {
		confirmButton.setVisibility(View.INVISIBLE);
		agentHintView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_agent_info);
		// Must come before initViews, which dereferences agentInfo.
		agentInfo = (AgentInfo)getIntent().getSerializableExtra("INTENT_AGENT_INFO_KEY");
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean isPush) {
	}
	
	public class SetAgentTask extends AsyncTask<Void, Void, Void>{
		private BaseContent setAgentResult;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the company id and the code of the agent shown on screen.
			setAgentResult = GroupApi.bindAgentCode(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), agentInfo.getCode());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed and the field cleared before the result is checked, so the
			// button can start a new task after a failure too.
			dialog.cancel();
			setAgentTask = null;
			boolean ret = GroupsHelper.checkResponse(setAgentResult, null, false);
			if(ret){
				// Only the literal results TRUE and FALSE show a toast; any other value passes
				// silently. On TRUE, the result code is set for the caller, the agent is saved on
				// the company info, and the controls are hidden.
				if(setAgentResult.getResult().equals("TRUE")){
					GroupsHelper.showToast("设置代理商成功", 10);
					SettingAgentInfoActivity.this.setResult(9);
					currentUser.getCom_info().setAgent(agentInfo);
					UserSession.saveCurrentUser(SettingAgentInfoActivity.this);
					hideAgentHint();
				}else if(setAgentResult.getResult().equals("FALSE")){
					GroupsHelper.showToast("设置代理商失败", 10);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is not cancellable, so the user cannot leave it while the request runs.
			dialog = DialogUtils.createTitledProgressDialog(SettingAgentInfoActivity.this, "请稍候...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		
	}

}
