/*
 * Shows an invite link for a department, or for the organization when no INTENT_GROUP_ID_KEY is
 * given, and lets the user copy or reset it. The link comes from the INTENT_INVITE_URL_KEY extra.
 * confirmReset asks the user first, and then ResetLinkTask fetches a new link from GroupApi on the
 * network executor. A successful reset shows the new link and returns it to the caller under the
 * same extra key.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.InviteUrlContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class InviteLinkActivity extends GroupsBaseActivity {

	private TextView titleText;
	private LinearLayout leftButton;
	private RelativeLayout copyButton;
	private RelativeLayout resetButton;
	private TextView linkText = null;
	private TextView contentText;
	private String groupId;
	private LinearLayout resetRoot;
	private String inviteUrl;
	/**
	 * Set when the link is copied; after a later successful reset, the clipboard is overwritten
	 * with an empty string.
	 */
	private boolean copied = false;
	
	@Override
	public void onCurrentUserChanged(boolean updated) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_link);
		groupId  = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		if (groupId == null) {
			groupId = "";
		}
		inviteUrl = getIntent().getStringExtra("INTENT_INVITE_URL_KEY");
		initViews();
	}

	public void initViews() {
		copyButton = (RelativeLayout) findViewById(R.id.copy_invite_link_btn);
		copyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupsHelper.copyToClipboard(InviteLinkActivity.this, linkText.getText().toString(), "已复制到粘贴板");	
				copied = true;
			}
		});
		
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InviteLinkActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("通过链接邀请");
		
		resetButton = (RelativeLayout)findViewById(R.id.reset_invite_link_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmReset();
			}
		});
		
		linkText = (TextView)findViewById(R.id.invite_link_text);
		linkText.setText(inviteUrl);
		
		contentText = (TextView)findViewById(R.id.invite_link_content);
		// An empty group id selects the organization wording; any other id selects the department
		// wording.
		if (groupId.equals("")) {
			contentText.setText("复制下面的链接,通过微信,QQ,email,短信等任何形式发给你的朋友,通过此链接注册或登录即可成为该组织成员");
		} else {
			contentText.setText("复制下面的链接,通过微信,QQ,email,短信等任何形式发给你的朋友,通过此链接注册或登录即可成为该部门成员");
		}
		
		resetRoot = (LinearLayout)findViewById(R.id.reset_root);
		// The reset row is hidden when the current user has role 0 in the department. It stays
		// visible for the organization, and when the group or the user is not found.
		if (!groupId.equals("")) {
			GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
			if (groupInfo != null) {
				GroupUser user = groupInfo.getUser(currentUser.getId());
				if (user != null && user.getUser_role() == 0) {
					resetRoot.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void confirmReset() {
		DialogHelper.createTitledDialog(this, "确定重置链接?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ResetLinkTask().executeOnExecutor(NetTask.executor);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
	}
	
	public class ResetLinkTask extends AsyncTask<Void, Void, Void> {
		
		private InviteUrlContent result = null;
		private ProgressDialog progressDialog;
		/**
		 * Starts from the activity's group id; the constructor, which runs after this initializer,
		 * replaces an empty one.
		 */
		private String groupId = InviteLinkActivity.this.groupId;
		
		public ResetLinkTask() {
			if (InviteLinkActivity.this.groupId == null || InviteLinkActivity.this.groupId.equals("")) {
				// For the organization, the request targets the company group's no-department
				// group.
				groupId = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getGroup_id();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.getInviteUrl(currentUser.getId(), currentUser.getToken(), groupId, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// The dialog from onPreExecute is dismissed before the result is checked, whether the
			// reset succeeded or failed.
			progressDialog.dismiss();
			
			if (GroupsHelper.checkResponse(result, InviteLinkActivity.this, false)) {
				GroupsHelper.showToast("重置成功", 10);
				
				if (copied) {
					GroupsHelper.copyToClipboard(InviteLinkActivity.this, "", null);
				}
				
				// Only a successful response replaces the link, so after a failure the old link
				// stays shown.
				inviteUrl = result.getData().getInvite_url();
				linkText.setText(inviteUrl);
				
				Intent intent = new Intent();
				intent.putExtra("INTENT_INVITE_URL_KEY", inviteUrl);
				// The result is set only after a successful reset; otherwise the caller gets the
				// activity's default result.
				setResult(Activity.RESULT_OK, intent);
			} else {
				GroupsHelper.showToast("重置失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(InviteLinkActivity.this,  "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
