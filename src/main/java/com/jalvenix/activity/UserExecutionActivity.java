/*
 * Lists the groups the current user can appraise, and each row opens that group's appraisal
 * screen. The header button fetches the user's own analysis on a background executor and opens the
 * appraisal view with it. onCreate builds the list and then checks the subscription state, and may
 * show a non-cancelable dialog whose buttons both finish the activity. State shared across the
 * class is the static currentUser from the base activity and the groups list, which refreshGroups
 * fills and GroupAdapter reads.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class UserExecutionActivity extends GroupsBaseActivity {

	public static final String TAG = "UserExecutionActivity";

	public static final String ACTION_NOTIFY_USER_EXECUTION = "action.notify.user_execution";

	private LinearLayout backButton;
	private TextView titleView;
	private LinearLayout executionButton;
	private CircleAvatar avatarView;

	private ListView groupListView;
	private GroupAdapter adapter = null;
	private ArrayList<GroupInfoContent.GroupInfo> groups = null;

	@Override
	public void onCurrentUserChanged(boolean isValidChange) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_execution);
		initViews();

		refreshGroups();

		// The dialog appears only when the professional check fails and either the paid time is
		// empty or the CRM check fails. An invalid professional state with a non-empty paid time
		// and a valid CRM shows nothing. It runs after the list is built, so the list sits behind
		// the dialog.
		if (!GroupsHelper.isProfessionalValid() && (GroupsBaseActivity.currentUser.getCom_info().getPayed_time().equals("")
				|| !GroupsHelper.isCrmValid())) {
			if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
				showPayDialog();
			} else {
				// 非企业管理员
				showContactManagerDialog();
			}
		}
	}

	private void initViews() {
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleView.setText(R.string.execution);
		executionButton = (LinearLayout) findViewById(R.id.user_execution_btn);
		executionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The analysis task starts only when the upgrade-dialog helper returns true.
				boolean bool = GroupsHelper.showProfessionalUpgradeDialog(UserExecutionActivity.this, null);
				if (bool) {
					// Runs on NetTask.executor instead of AsyncTask's default serial executor.
					new UserAnalysisTask().executeOnExecutor(NetTask.executor);
				}

			}
		});
		avatarView = (CircleAvatar) findViewById(R.id.user_avatar);

		ImageLoader loader = ImageLoader.getInstance();
		loader.displayDisk(GroupsBaseActivity.currentUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(),
				imageCache);

		groupListView = (ListView) findViewById(R.id.group_list);
		adapter = new GroupAdapter();
		groupListView.setAdapter(adapter);

	}

	private class UserAnalysisTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Kept in a field because doInBackground returns Void; onPostExecute's parameter hides it,
		 * hence this.result there.
		 */
		private UserAnalysisContent result = null;
		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = GroupsBaseActivity.currentUser;
			// With no current user the request is skipped and result stays null for onPostExecute
			// to check.
			if (user != null) {
				result = GroupApi.getUserAnalysis(user.getId(), GroupsBaseActivity.currentUser.getToken());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed before the check so that both the failure and success paths close the
			// dialog.
			progressDialog.dismiss();
			if (!GroupsHelper.checkResponse(this.result, UserExecutionActivity.this, false) || this.result.getData() == null) {
				GroupsHelper.showToast("获取数据失败", 10);
				return;
			}
			UserAnalysisContent.UserAnalysis data = this.result.getData();
			ActivityLauncher.openAppraise(UserExecutionActivity.this, data);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = ProgressDialogs.createTitledProgressDialog(UserExecutionActivity.this, "请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void loadGroups() {
		ArrayList<GroupInfoContent.GroupInfo> allGroups = GroupDataService.getInstance().getAllGroups();
		for (GroupInfoContent.GroupInfo group : allGroups) {
			String role = group.getUserRole(GroupsBaseActivity.currentUser.getId());
			// A group is kept when the user's role in it is the string "2"; any other role, or
			// none, keeps it only if hasParentRole finds a parent role.
			if (role != null && role.equals("2")) {
				groups.add(group);
			} else {
				if (hasParentRole(group)) {
					groups.add(group);
				}
			}
		}

	}

	private void refreshGroups() {
		// Created on first use and cleared afterwards, so repeated refreshes do not add
		// duplicates.
		if (groups == null) {
			groups = new ArrayList<GroupInfoContent.GroupInfo>();
		} else {
			groups.clear();
		}

		loadGroups();
		// Requires adapter, which initViews creates before onCreate calls this method.
		adapter.notifyDataSetChanged();
	}

	private boolean hasParentRole(GroupInfoContent.GroupInfo group) {
		// Any non-null parent role counts as a match.
		String role = group.getParentUserRole(GroupsBaseActivity.currentUser.getId(), false);
		return role != null;
	}

	private void showPayDialog() {
		AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(UserExecutionActivity.this, null);
		dialogBuilder.setMessage("执行力是付费应用，付费后立刻解锁使用");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("现在付费", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity finishes before the payment screen opens, so it is closed whichever
				// button is chosen.
				finish();
				ActivityLauncher.openPayment(UserExecutionActivity.this, "");
			}
		}).setNegativeButton("知道了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();

	}

	private void showContactManagerDialog() {
		AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(UserExecutionActivity.this, null);
		dialogBuilder.setMessage("执行力是付费应用，请联系您的企业管理员付费使用");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("联系管理员", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				ArrayList<String> ids = new ArrayList<String>();
				// With a null managers list the dialog just closes the activity and no chat opens.
				if (GroupsBaseActivity.currentUser.getCom_info().getManagers() == null) {
					return;
				} else {
					ids.addAll(GroupsBaseActivity.currentUser.getCom_info().getManagers());
					// The remove and add together put the current user's ID exactly once, at the
					// end. Managers [A, me] become [A, me], and [me] stays [me], whose size of 1
					// stops here.
					ids.remove(GroupsBaseActivity.currentUser.getId());
					ids.add(GroupsBaseActivity.currentUser.getId());
				}
				if (ids.size() <= 1) {
					return;
				}

				ArrayList<GroupInfoContent.GroupUser> managers = new ArrayList<GroupInfoContent.GroupUser>();
				for (String uid : ids) {
					// IDs with no matching user are skipped, so a chat needs at least two users
					// that resolve.
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(uid);
					if (user != null) {
						managers.add(user);
					}
				}
				if (managers.size() <= 1) {
					return;
				}

				// The chat includes the current user together with the resolved managers.
				GroupLauncher.openChatWith(UserExecutionActivity.this, managers);
			}
		}).setNegativeButton("知道了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();

	}

	public class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 while groups is null, so the list can be drawn before refreshGroups runs.
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are position plus one and are not tied to a group.
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// A new row is inflated only when no recycled view is offered, and its views are
				// cached in a ViewHolder tag.
				convertView = getLayoutInflater().inflate(R.layout.listarray_user_execution_item, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.group_avatar);
				holder.name = (TextView) convertView.findViewById(R.id.group_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Object item = getItem(position);
			if (item instanceof GroupInfoContent.GroupInfo) {
				final GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) item;
				holder.name.setText(groupInfo.getGroup_name());
				ImageLoader loader = ImageLoader.getInstance();
				loader.displayDisk(groupInfo.getGroup_pic(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(),
						imageCache);
				// The listener is set again on every bind, so a recycled row opens the group it
				// now shows rather than an earlier one.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openGroupAppraise(UserExecutionActivity.this, groupInfo.getGroup_id());
					}
				});
			}

			return convertView;
		}

		/**
		 * Holds a row's avatar and name views, so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			ImageView avatar;
			TextView name;

		}
	}

}
