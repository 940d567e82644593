/*
 * Lets the user edit the ordered approver chain for one application type and submit it to the
 * server. onCreate reads the type from the launching intent, wires the title bar and approver
 * view, sets the title and fills the view from the approver list GroupDataService holds for that
 * type. Adding or tapping an approver opens the organization chooser with the current list, and
 * the chosen user comes back through onActivityResult to be added or swapped in. Submitting builds
 * an ApproverListContent from the view and hands it to SubmitApprovalTask, which posts it off the
 * main thread and, on success, saves the returned setting id and the local approver list before
 * closing.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.SettingApplicationListIdContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.AddApproverView;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SettingApplicationActivity extends GroupsBaseActivity {

	private AddApproverView approverView;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	
	private TextView leftTitle;
	private TextView rightTitle;
	
	/**
	 * Starts as "1", but onCreate overwrites it with the intent extra, which then drives the
	 * title, the stored list that is loaded and the type that is submitted.
	 */
	private String applicationType = "1";
	
	private KeyboardLayout keyboardLayout;
	private ScrollView scrollView;
	
	/**
	 * Non-null only while a submission runs; the submit button checks it so repeated taps start
	 * one task, and onPostExecute clears it.
	 */
	private SubmitApprovalTask submitTask = null;
	
	private void initViews() {
		approverView = (AddApproverView)findViewById(R.id.setting_add_approver);
		approverView.setSetting(true);
		approverView.setApproverListener(new AddApproverView.ApproverListener() {
			
			@Override
			public void onApproverRemoved() {
				refreshScroll();
			}
			
			@Override
			public void onAddApprover() {
				// The users are copied into a Parcelable list because that is the list type
				// chooseOrganizationForGroup takes.
				ArrayList<GroupInfoContent.GroupUser> userList = approverView.getApproverList();

				ArrayList<Parcelable> reusltList = new ArrayList<Parcelable>();
				
				for (int i = 0; i < userList.size(); i++) {
					reusltList.add(userList.get(i));
				}
				
				// Passes the whole current list so the chooser sees who is already in the chain;
				// the empty string differs from the position string that onApproverClick sends.
				ActivityLauncher.chooseOrganizationForGroup(SettingApplicationActivity.this, 14, "", reusltList);
			}

			@Override
			public void onAddAboveApprover() {
				
			}

			@Override
			public void onApproverClick(GroupInfoContent.GroupUser user) {
				ArrayList<GroupInfoContent.GroupUser> oldList = approverView.getApproverList();

				ArrayList<Parcelable> reusltList = new ArrayList<Parcelable>();
				
				// The position is found by reference identity, so if user is not the same object
				// as a list entry, index stays 0. Example: tapping the third approver sends "2".
				int index = 0;
				for (int i = 0; i < oldList.size(); i++) {
					reusltList.add(oldList.get(i));
					if (user == oldList.get(i)) {
						index = i;
					}
				}

				ActivityLauncher.chooseOrganizationForGroup(SettingApplicationActivity.this, 14, "" + index, reusltList);
			}
		});
		
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<GroupInfoContent.GroupUser> userList = approverView.getApproverList();
				
				SettingApplicationListContent.ApproverListContent listContent = new SettingApplicationListContent.ApproverListContent();
				listContent.setType(applicationType);
				
				for (int i = 0; i < userList.size(); i++) {
					SettingApplicationListContent.ApproverItemContent itemContent = new SettingApplicationListContent.ApproverItemContent();
					
					// An approver whose hint status is anything but "0" is a placeholder and is
					// sent by its nickname as a hint; the others are sent by user id.
					// loadApprovers turns hints back into placeholder users the same way.
					if (!userList.get(i).getApproverHintStatus().equals("0")) {
						itemContent.setHint(userList.get(i).getNickname());
					}
					else {
						itemContent.setUser_id(userList.get(i).getUser_id());
					}
					
					listContent.getList().add(itemContent);
				}
				
				// Ignores taps while a submission is already running; the task runs on NetTask's
				// shared executor.
				if(submitTask == null) {
					submitTask = new SubmitApprovalTask(listContent);
					submitTask.executeOnExecutor(NetTask.executor);
				}
				
			}
		});
		
		leftTitle = (TextView)findViewById(R.id.groups_titlebar_left_text);
		rightTitle = (TextView)findViewById(R.id.groups_titlebar_right_text);
		
		rightTitle.setText("提交");
		
		keyboardLayout = (KeyboardLayout)findViewById(R.id.create_job_root);
		
		scrollView = (ScrollView)findViewById(R.id.scroll);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 36 with result code 52 is handled; any other result goes no further
		// than the superclass.
		if (requestCode == 36) {
			
			if (resultCode == 52) {

				ArrayList<Parcelable> parcelableNewArray = data.getParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY");
				ArrayList<Parcelable> parcelableOldArray = data.getParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY");

				if (parcelableNewArray != null && !parcelableNewArray.isEmpty()) {
					// With no old list the first chosen user is added; otherwise the first old
					// user is replaced by the first new one, so only index 0 of either list is
					// used.
					if (parcelableOldArray == null || parcelableOldArray.isEmpty()) {
						GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser)parcelableNewArray.get(0);
						if (!parcelableNewArray.isEmpty()) {
							approverView.addApprover(user);
						}

						return;
					}
					
					GroupInfoContent.GroupUser newApproverUser = (GroupInfoContent.GroupUser)parcelableNewArray.get(0);
					GroupInfoContent.GroupUser oldApproverUser = (GroupInfoContent.GroupUser)parcelableOldArray.get(0);
					
					if (!parcelableOldArray.isEmpty()) {
						approverView.replaceApprover(oldApproverUser, newApproverUser);					
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_application);
		
		Intent intent = getIntent();
		applicationType = intent.getStringExtra("INTENT_APPLICATION_TYPE_KEY");
		
		initViews();
		
		updateTitle();
		
		loadApprovers();
		
		// Nothing in this class sets another result, so the caller sees RESULT_CANCELED even after
		// a successful submit.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Rebuilds the approver view from the stored list for applicationType. Entries with a user id
	 * are resolved to known users and skipped if no user is found. Entries with only a hint become
	 * placeholder users that carry the hint as their nickname. Entries with neither are dropped,
	 * and when no list is stored the view stays empty.
	 */
	public void loadApprovers() {
		ArrayList<SettingApplicationListContent.ApproverItemContent> list = GroupDataService.getInstance().getApproverItemList(applicationType);
		
		if(list == null)
			return;
		
		for (int i = 0; i < list.size(); i++) {
			if(!list.get(i).getUser_id().equals("")) {
				
				GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(list.get(i).getUser_id());
				
				if(user != null) {
					approverView.appendApprover(user);
				}
				
			}
			else if(!list.get(i).getHint().equals("")) {
				GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
				user.setNickname(list.get(i).getHint());
				
				approverView.addApprover(user);
			}
		}
	}
	
	/**
	 * Sets the title bar text for each known type code from "1" to "7"; any other code leaves the
	 * layout's title text as it is.
	 */
	public void updateTitle() {
		if(applicationType.equals("1")) {
			leftTitle.setText("请假流程设置");
		}
		else if(applicationType.equals("4")) {
			leftTitle.setText("外勤流程设置");
		}
		else if(applicationType.equals("6")) {
			leftTitle.setText("采购流程设置");
		}
		else if(applicationType.equals("5")) {
			leftTitle.setText("报销流程设置");
		}
		else if(applicationType.equals("3")) {
			leftTitle.setText("出差流程设置");
		}
		else if(applicationType.equals("2")) {
			leftTitle.setText("加班流程设置");
		}
		else if(applicationType.equals("7")) {
			leftTitle.setText("自定义流程设置");
		}
	}
	
	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}

	/**
	 * postInvalidate only requests a redraw and can be called from any thread.
	 */
	public void refreshScroll() {
		scrollView.postInvalidate();
	}
	
	/**
	 * Must be called after initViews, since keyboardLayout is null until then.
	 */
	public void setKeyboardListener(KeyboardLayout.OnKeyboardStateListener listener) {
		keyboardLayout.setOnkbdStateListener(listener);
	}
	
	public class SubmitApprovalTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog progressDialog = null;
		private SettingApplicationListContent.ApproverListContent content = null;
		private SettingApplicationListIdContent response;
		
		public SubmitApprovalTask(SettingApplicationListContent.ApproverListContent content1) {
			content = content1;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no logged-in user nothing is sent and response stays null, and onPostExecute
			// passes that null to checkResponse.
			UserProfile user = SessionManager.getCurrentUser();
			if (user == null) {
				return null;
			}

			// The list is merged by updateApplicationApprovers, serialized with EmptyValueFilter
			// and stored under "shenpi_custom" against the current setting id.
			response = GroupApi.storeDataByJson(user.getId(), user.getToken(),
					user.getCom_info().getId(), JSON.toJSONString(
							GroupDataService.getInstance().updateApplicationApprovers(content), new GroupsHelper.EmptyValueFilter()),
					"shenpi_custom",
					GroupDataService.getInstance().getApplicationSettingId());

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Cleared first so the user can submit again after a failure.
			submitTask = null;
			progressDialog.cancel();
			
			if (!GroupsHelper.checkResponse(response, null, false)) {
				GroupsHelper.showToast("设置失败", 10);
			}
			else {
				// The id returned by the server is saved so the next submission targets the same
				// stored record.
				GroupDataService.getInstance().setApplicationSettingId(response.getData().getId());
				
				GroupsHelper.showToast("设置成功", 10);
				GroupDataService.getInstance().updateApproverList(content);
				finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialogs.createTitledProgressDialog(SettingApplicationActivity.this, "提交中...");
			// Not cancelable, so the user cannot dismiss the dialog while the request is in
			// flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}
	
}
