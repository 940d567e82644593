/*
 * Shows a list of attendance rules with up to three attendance admins and a label of users who are
 * excused from attendance, and sends changes made here back to the server. onCreate builds the
 * views, starts LoadRuleListTask in the background and redraws. Only when that load succeeds does
 * it set ruleListContent, which every click handler and result path then reads. Rule editing and
 * user picking happen in other screens opened through ActivityLauncher. Their results come back in
 * onActivityResult, keyed by request and result codes. Each change to admins or excused users
 * updates the shared data locally, redraws, then posts the whole data with CheckinSettingTask. On
 * success the returned config is stored in the session user's profile.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CheckinSettingTask;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.SelectCheckRuleListContent.SelectCheckRuleContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SelectCheckRuleActivity extends GroupsBaseActivity implements
		OnClickListener {
	/**
	 * These three id arrays and the four arrays after them run in parallel: index i in each refers
	 * to the same admin slot. The length of 3 matches the fixed loop bound of 3 used in
	 * refreshAdminList, initViews and onClick.
	 */
	private final static int[] managerRootIds = {
			R.id.organization_manager_root_1, R.id.organization_manager_root_2,
			R.id.organization_manager_root_3 };
	private static final int[] managerNameIds = {
			R.id.organization_manager_name_1, R.id.organization_manager_name_2,
			R.id.organization_manager_name_3 };
	private static final int[] managerAvatarIds = {
			R.id.organization_manager_avatar_1,
			R.id.organization_manager_avatar_2,
			R.id.organization_manager_avatar_3 };
	private static final int[] managerDeleteIconIds = {
			R.id.organization_manager_delete_icon_1,
			R.id.organization_manager_delete_icon_2,
			R.id.organization_manager_delete_icon_3 };
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private ListView ruleListView;
	private LoadingView loadingView;
	private LinearLayout showRoot;
	private RelativeLayout addButton;
	private RelativeLayout deleteButton;
	private LinearLayout titleRightButton;
	private UserProfile userProfile;
	private SelectCheckRuleListContent ruleListContent;
	/**
	 * Points at the configs list inside ruleListContent's data. It is set again after each
	 * successful load and after each editor result, and while it is null the adapter shows zero
	 * rows.
	 */
	private ArrayList<CheckinSettingContent> ruleConfigs;
	private RuleAdapter ruleAdapter;
	private TextView noCheckUsersText;
	/**
	 * Passed to every avatar load in the admin slots.
	 */
	public ImageCache imageOptions = new ImageCache();

	private RelativeLayout[] managerItems = new RelativeLayout[3];

	private CircleAvatar[] managerAvatars = new CircleAvatar[3];
	private TextView[] managerNames = new TextView[3];
	private ImageView[] deleteIcons = new ImageView[3];
	/**
	 * Set in initData from the profile's attendance config, only when the profile has company
	 * info.
	 */
	private CheckinSettingContent currentConfig = null;
	/**
	 * Turned on by the delete button. A tap on an admin slot while it is on turns it off and asks
	 * to confirm removal, so each toggle removes at most one admin.
	 */
	boolean deleteMode = false;

	/**
	 * Precondition: ruleListContent and its data are non-null. refreshViews checks this;
	 * confirmRemoveAdmin and onActivityResult call here directly and rely on the load having
	 * finished.
	 */
	private void refreshAdminList() {

		// 显示后台管理员列表
		ArrayList<String> admin_uids = ruleListContent.getData()
				.getAtd_admin_uids();
		// A null list is replaced by an empty one that is stored back into the data, so later add
		// and remove calls work on the same list object that gets sent.
		if (admin_uids == null) {
			admin_uids = new ArrayList<String>();
			ruleListContent.getData().setAtd_admin_uids(admin_uids);
		}

		for (int i = 0; i < 3; i++) {

			// Delete icons are hidden on every redraw; only the delete button shows them again.
			deleteIcons[i].setVisibility(View.GONE);

			// A slot beyond the list size is hidden and given a no-op listener, so a listener left
			// over from an earlier admin cannot fire. With two admins, slot 3 is hidden; with more
			// than three, only the first three are shown.
			if (i >= admin_uids.size()) {
				managerItems[i].setVisibility(View.GONE);
				managerItems[i]
						.setOnClickListener(new GroupsHelper.NoopClickListener());
			} else {
				// If the id is not found locally, the lookup may return null. The slot then shows
				// a deleted-user label with the default avatar and can only be removed by its raw
				// id.
				final GroupUser user = GroupDataService.getInstance()
						.getUserById(
								admin_uids.get(i));
				managerItems[i].setVisibility(View.VISIBLE);
				if (user != null) {
					managerItems[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(deleteMode ) {
								deleteMode = false;
								confirmRemoveAdmin(user, null);
							} else {
								ActivityLauncher.openUserInfo(
										SelectCheckRuleActivity.this, user);
							}
						}
					});
					managerNames[i].setText(user.getNickname());
					final ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayDisk(user.getAvatar(),
							managerAvatars[i], DefaultBitmaps.getAvatarNull(),
							imageOptions);

				} else {
					final String s = admin_uids.get(i);
					managerNames[i].setText("已删除用户");
					ImageLoader.getInstance().displayDisk(null,
							managerAvatars[i], DefaultBitmaps.getAvatarNull(),
							imageOptions);
					managerItems[i]
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(deleteMode ) {
										deleteMode = false;
										confirmRemoveAdmin(null, s);
									} 
								}
							});
				}

			}
		}
		// The delete button needs at least one admin, and the add button appears while there are
		// fewer than 3. Example: 3 admins shows delete and hides add; 0 admins shows add only.
		if (admin_uids.size() >= 1) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		if (admin_uids.size() < 3) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}
	}

	/**
	 * With a null list the label keeps whatever text it already had.
	 */
	private void showNoCheckUsers(ArrayList<String> uids) {
		if (uids != null) {
			noCheckUsersText.setText(GroupsHelper.getUserNames(uids));
		}
	}

	/**
	 * The guard is needed because onCreate calls this before the background load has set
	 * ruleListContent; in that case only the adapter is refreshed, showing zero rows.
	 */
	private void refreshViews() {
		if (ruleListContent != null && ruleListContent.getData() != null) {
			refreshAdminList();
		}
		ruleAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_check_rule);
		userProfile = SessionManager.getCurrentUser();
		// Views must exist before initData starts the task, because the task's onPreExecute sets
		// loadingView and showRoot.
		initViews();
		initData();
		refreshViews();
	}

	/**
	 * Exactly one of user or userId is used. A known user is removed by its user_id, and an
	 * unknown one by the raw id. Once confirmed, the list is changed locally, the slots are
	 * redrawn and the whole data is sent by saveRule. Cancel changes nothing, since the caller has
	 * already turned deleteMode off.
	 */
	private void confirmRemoveAdmin(final GroupUser user, final String userId) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		String msg = "";
		if (user != null) {
			msg = "确定移除\"" + user.getNickname() + "\"考勤管理员权限?";
		} else {
			msg = "确定移除\"已删除用户\"考勤管理员权限?";
		}
		builder.setMessage(msg);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (user != null) {
							ruleListContent.getData().getAtd_admin_uids()
									.remove(user.getUser_id());
						} else {
							ruleListContent.getData().getAtd_admin_uids()
									.remove(userId);
						}
						refreshAdminList();
						saveRule();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}

	private void initViews() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.not_need_check_root);
		noCheckUsersText = (TextView) findViewById(R.id.not_need_check_people);
		// This handler reads ruleListContent, so it does nothing until the rule list has loaded.
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ruleListContent == null) {
					return;
				}
				ArrayList<GroupUser> users = new ArrayList<GroupUser>();
				if (ruleListContent.getData().getNo_atd_uids() != null) {
					for (String userId : ruleListContent.getData()
							.getNo_atd_uids()) {
						// Ids not found locally are added as null entries to the preselection.
						users.add(GroupDataService
								.getInstance().getUserById(userId));
					}
				}
				ActivityLauncher.selectGroupUsers(
						SelectCheckRuleActivity.this,
						24, "",
						users);

			}
		});

		loadingView = (LoadingView) findViewById(R.id.loading_view);
		showRoot = (LinearLayout) findViewById(R.id.show_root);

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title back button always reports RESULT_OK, just as the hardware back key
				// does in onKeyDown.
				SelectCheckRuleActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("考勤规则列表");

		TextView titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新增");

		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ruleListContent == null) {
					return;
				}
				// A null rule with position -1 opens the editor for a new rule, with the whole
				// rule data passed along.
				ActivityLauncher.openRuleEditor(
						SelectCheckRuleActivity.this,
						null,
						ruleListContent
								.getData(), -1);
			}
		});

		addButton = (RelativeLayout) findViewById(R.id.organization_manager_add);
		addButton.setOnClickListener(this);

		deleteButton = (RelativeLayout) findViewById(R.id.organization_manager_del);
		deleteButton.setOnClickListener(this);

		for (int i = 0; i < 3; i++) {
			managerItems[i] = (RelativeLayout) findViewById(managerRootIds[i]);
			managerNames[i] = (TextView) findViewById(managerNameIds[i]);
			managerAvatars[i] = (CircleAvatar) findViewById(managerAvatarIds[i]);
			deleteIcons[i] = (ImageView) findViewById(managerDeleteIconIds[i]);
		}

		ruleListView = (ListView) findViewById(R.id.rule_list);
		ruleAdapter = new RuleAdapter();
		ruleListView.setAdapter(ruleAdapter);
	}

	/**
	 * The rule list is always loaded, even when the profile has no company info.
	 */
	private void initData() {
		if (userProfile.getCom_info() != null) {
			currentConfig = (CheckinSettingContent) userProfile.getCom_info()
					.getAtd_config().deepCopy();
		}
		new LoadRuleListTask().execute();

	}

	private class RuleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until LoadRuleListTask or an editor result sets ruleConfigs.
			if (ruleConfigs == null)
				return 0;
			else
				return ruleConfigs.size();
		}

		@Override
		public Object getItem(int position) {
			return ruleConfigs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = View.inflate(topActivity,
						R.layout.select_check_rule_item, null);
				holder = new ViewHolder();
				holder.itemRoot = (RelativeLayout) view
						.findViewById(R.id.item_root);
				holder.nameView = (TextView) view.findViewById(R.id.rule_name);
				holder.timeView = (TextView) view.findViewById(R.id.rule_time);
				holder.matchView = (TextView) view
						.findViewById(R.id.rule_match);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final CheckinSettingContent content = (CheckinSettingContent) getItem(position);
			if (content != null && content.getAtd_name() != null
					&& !content.getAtd_name().equals("")) {
				holder.nameView.setText(content.getAtd_name());
			} else {
				holder.nameView.setText("");
			}
			if (content != null && content.getDuty_list() != null) {
				holder.timeView.setText("考勤时段:"
						+ formatDutyTimes(content.getDuty_list()));
			} else {
				holder.timeView.setText("");
			}
			// The scope text is group names, then user names joined by "、". If both are empty, the
			// text shows the "all" wording. Example: one group and one user gives
			// "groupnames、usernames".
			StringBuilder sb = new StringBuilder();
			if (content != null && content.getAtd_gids() != null && !content.getAtd_gids().isEmpty()) {
				sb.append(GroupsHelper.getGroupNames(content
						.getAtd_gids()));
			}
			if (content != null && content.getAtd_uids() != null
					&& !content.getAtd_uids().isEmpty()) {
				// User names are joined to the group names with "、" only when the group part is
				// not empty.
				if (sb.length() > 0) {
					sb.append("、"
							+ GroupsHelper.getUserNames(content
									.getAtd_uids()));
				} else {
					sb.append(GroupsHelper.getUserNames(content
							.getAtd_uids()));
				}

			}
			if (sb.length() == 0) {
				holder.matchView.setText("适用范围:全部");
			} else {
				holder.matchView.setText("适用范围:" + sb.toString());
			}

			holder.itemRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The editor receives the row's config, the whole data and the row position;
					// its result comes back in onActivityResult under request code 78.
					ActivityLauncher.openRuleEditor(
							SelectCheckRuleActivity.this,
							content,
							ruleListContent
									.getData(),
							position);
				}
			});

			return view;
		}

		class ViewHolder {
			RelativeLayout itemRoot;
			TextView nameView;
			TextView timeView;
			TextView matchView;
		}

		/**
		 * Each duty becomes "on-off" with seconds dropped, and duties are joined by "、". Example:
		 * 09:00:00–12:00:00 and 13:00:00–18:00:00 give "09:00-12:00、13:00-18:00". An empty list
		 * gives "".
		 */
		private String formatDutyTimes(ArrayList<DutyContent> dutylist) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < dutylist.size(); i++) {
				sb.append(formatTimeRange(dutylist.get(i).getOnduty_time()));
				sb.append("-");
				sb.append(formatTimeRange(dutylist.get(i).getOffduty_time()));
				if (i < dutylist.size() - 1) {
					sb.append("、");
				}
			}
			return sb.toString();
		}

		/**
		 * Keeps the first two colon-separated fields, so "09:30:00" becomes "09:30". The time must
		 * contain at least one colon, or times[1] is out of range.
		 */
		private String formatTimeRange(String time) {
			String[] times = time.split("[:]");
			return times[0] + ":" + times[1];
		}

	}

	/**
	 * The network fetch runs in doInBackground; all view and field updates happen in onPreExecute
	 * and onPostExecute on the main thread. The task also runs again from saveRule when a save
	 * fails.
	 */
	private class LoadRuleListTask extends
			AsyncTask<Object, Object, Object> {

		private SelectCheckRuleListContent ruleList;

		@Override
		protected Object doInBackground(Object... params) {
			ruleList = GroupApi.getCheckRuleList();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			if (GroupsHelper.checkResponse(ruleList,
					SelectCheckRuleActivity.this, false)) {
				// The content replaces the loading view only when the response passes the check
				// and carries a non-null configs list; otherwise the loading view stays up.
				if (ruleList != null && ruleList.getData() != null) {
					if (ruleList.getData().getAtd_configs() != null) {
						loadingView.setVisibility(View.GONE);
						showRoot.setVisibility(View.VISIBLE);
						// From here on the click handlers that return early on a null
						// ruleListContent start to work.
						ruleListContent = ruleList;
						ruleConfigs = ruleListContent.getData()
								.getAtd_configs();
						refreshViews();
						showNoCheckUsers(ruleListContent.getData()
								.getNo_atd_uids());
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			showRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This branch checks only the result code and comes from the admin picker. Picked users
		// are appended without removing duplicates, then the slots are redrawn and the data is
		// saved. ruleListContent must already be loaded.
		if (resultCode == 66) {
			ArrayList<GroupUser> users = data
					.getParcelableArrayListExtra("INTENT_CHECK_MANAGER_KEY");
			if (ruleListContent.getData().getAtd_admin_uids() == null) {
				ruleListContent.getData().setAtd_admin_uids(
						new ArrayList<String>());
			}
			for (GroupUser user : users) {
				ruleListContent.getData().getAtd_admin_uids()
						.add(user.getUser_id());
			}
			refreshAdminList();
			saveRule();
		} else if (requestCode == 78
				&& resultCode == 73) {
			@SuppressWarnings("unused")
			int position = data.getIntExtra(
					"INTENT_CHECK_SELECT_POSITION_KEY", -1);
			// The editor returns the entire data object, which replaces the current one. Only the
			// rule list is refreshed here; the admin slots are not redrawn.
			SelectCheckRuleContent contents = (SelectCheckRuleContent) data
					.getSerializableExtra("INTENT_CHECK_SELECT_INFO_KEY");
			ruleListContent.setData(contents);
			ruleConfigs = ruleListContent.getData().getAtd_configs();
			ruleAdapter.notifyDataSetChanged();
		} else if (requestCode == 36
				&& resultCode == 60) {
			ArrayList<GroupUser> followers = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			
			// The excused list is emptied first. It is refilled and sent only when the picker
			// returned a non-null list, so a null result leaves it empty locally and nothing is
			// sent.
			if (ruleListContent.getData().getNo_atd_uids() == null) {
				ruleListContent.getData().setNo_atd_uids(new ArrayList<String>());
			}
			ruleListContent.getData().getNo_atd_uids().clear();

			if (followers != null) {
				final ArrayList<String> ids = new ArrayList<String>();
				for (GroupUser u : followers) {
					ids.add(u.getUser_id());
				}
				ruleListContent.getData().setNo_atd_uids(ids);
				
				new CheckinSettingTask(SelectCheckRuleActivity.this,
						ruleListContent.getData(), new CheckinSettingTask.CheckinSettingCallback() {
							
							@Override
							public void onResult(boolean result, CheckinSettingContent content) {
								if(result ) { 
									// The ids are written onto the returned config before it
									// replaces the profile's config, so the saved profile holds
									// the list that was just picked.
									content.setNo_atd_uids(ids);
									showNoCheckUsers(ids);
									SessionManager.getCurrentUser().getCom_info()
									.setAtd_config(content);
							SessionManager.saveCurrentUser(SelectCheckRuleActivity.this);
							GroupsHelper.showToast("修改成功!", 10);
							setResult(RESULT_OK);
								} else {
									GroupsHelper.showToast("修改失败!", 10);
								}
								
							}
						}).executeOnExecutor(NetTask.executor);
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.organization_manager_add:
			// The current admins are passed as the picker's preselection under request code 27,
			// with ids not found locally skipped.
			ArrayList<GroupUser> users = new ArrayList<GroupUser>();
			if (ruleListContent != null && ruleListContent.getData() != null
					&& ruleListContent.getData().getAtd_admin_uids() != null) {
				if (ruleListContent.getData().getAtd_admin_uids().size() != 0) {
					for (String id : ruleListContent.getData()
							.getAtd_admin_uids()) {
						GroupUser user = GroupDataService.getInstance()
								.getUserById(id);
						if (user != null) {
							users.add(user);
						}
					}
				}
			}
			ActivityLauncher
					.selectGroupUsers(SelectCheckRuleActivity.this,
							27, "", users);
			break;
		case R.id.organization_manager_del:
			// Toggles delete mode and shows or hides all three icons together, including icons on
			// hidden slots.
			if(deleteMode ){
				deleteMode = false;
				for(int i = 0; i < 3 ; i ++) {
					deleteIcons[i].setVisibility(View.GONE);
				}
			} else {
				deleteMode = true;
				for(int i = 0; i < 3 ; i ++) {
					deleteIcons[i].setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_OK is set before finishing, and the key is still passed on to the superclass.
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCurrentUserChanged(boolean connected) {


	}

	/**
	 * Sends the whole rule list data. On success the returned config replaces the profile's config
	 * and the profile is persisted. On failure the rule list is loaded again from the server.
	 */
	public void saveRule() {

		// Reads ruleListContent at call time, so callers make their local change first.
		new CheckinSettingTask(SelectCheckRuleActivity.this,
				this.ruleListContent.getData(), new CheckinSettingTask.CheckinSettingCallback() {

					@Override
					public void onResult(boolean result,
							CheckinSettingContent content) {
						if (result) {
							GroupsHelper.showToast("修改成功", 10);
							SessionManager.getCurrentUser().getCom_info()
									.setAtd_config(content);
							setResult(RESULT_OK);
							SessionManager.saveCurrentUser(SelectCheckRuleActivity.this);
						} else {
							GroupsHelper.showToast("修改失败!", 10);
							// Reloading replaces ruleListContent and the views with the server's
							// copy, which drops the local add or removal that failed to save.
							new LoadRuleListTask().execute();
						}
					}
				}).executeOnExecutor(NetTask.executor);
	}
}
