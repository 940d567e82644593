/*
 * A people picker that lets the user choose users from organization groups, in one of nine modes
 * read from the launching Intent. onCreate reads the extras and seeds selectedUsers. initViews
 * then wires the title bar, the token strip, the search overlay and a confirm handler chosen by
 * mode. loadGroupData fills groupInfos and allGroupUsers last, because it refreshes memberAdapter,
 * which initViews creates. The selection map is shared by the group grid, the search list and the
 * token strip, and every change goes through selectUser, deselectUser or their group variants so
 * all three stay in step. On confirm, the selection is either returned to the caller with a
 * mode-specific result code or sent to the server through a NetTask.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ConferrenceMemberContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.EditTokenView.TokenItem;
import com.jalvenix.custom.EditTokenView.TokenListener;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CustomerFormTask;
import com.jalvenix.task.JoinedIdsFilterTask;
import com.jalvenix.task.JoinedIdsTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrmAddCustomerOwnerOrWatcherActivity extends GroupsBaseActivity {
	/**
	 * Mode values arrive in the "INTENT_CHOOSE_ORGANIZATION_KEY" extra, which defaults to 0
	 * (customer owner) when absent. The mode decides where candidates come from, which confirm
	 * handler is installed, and which selection limits apply.
	 */
	public static final int MODE_CUSTOMER_OWNER = 0;
	public static final int MODE_CUSTOMER_FOLLOWER = 1;
	public static final int MODE_JOB_OWNER = 2;
	public static final int MODE_JOB_FOLLOWER = 3;
	public static final int MODE_SALE_TARGET_FOLLOWER = 4;
	public static final int MODE_TASK_APPROVER = 5;
	public static final int MODE_MEMBER = 6;
	public static final int MODE_CONFERENCE_MEMBER = 7;
	public static final int MODE_DATA_MANAGER = 8;

	private LinearLayout topRoot;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	private EditTokenView tokenView;
	private ListView memberList;
	
	private RelativeLayout searchCover;
	private LinearLayout searchLeftButton;
	private LinearLayout searchRightButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private ListView searchList;
	
	
	/**
	 * Overwritten in onCreate from the Intent. In the customer owner and follower modes, an empty
	 * id means the confirm button returns ids to the caller instead of saving them.
	 */
	private String customerId = "";
    /**
     * Read once in onCreate and never changed afterwards, so every branch on it sees the same
     * value for the activity's lifetime.
     */
    private int    mode ;
    private String jobId;
    /**
     * When it equals "1", confirmAndSubmitIds first shows a scope dialog before submitting a job
     * selection.
     */
    private String jobCycleEnable;
    
    /**
     * Ids of users to preselect. onCreate maps them through GroupDataService and drops any id that
     * has no known user.
     */
    private ArrayList<String> groupUserIds = null;
    /**
     * Used only in MODE_MEMBER and MODE_TASK_APPROVER, where a non-empty list limits the
     * candidates to these users.
     */
    private ArrayList<String> jobOwnerIds = null; // 任务节点的责任人
    
    /**
     * Flat candidate list that filterUsers searches. Depending on mode, loadGroupData either
     * replaces it with the service's full user list or appends users to this initial empty list.
     */
    private ArrayList<GroupUser> allGroupUsers = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * Backing list of searchAdapter. filterUsers clears and refills it on every query.
	 */
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * One entry per row of memberList. The owner, member and approver modes put a single unnamed
	 * GroupInfo here that wraps allGroupUsers.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
	/**
	 * The single record of what is selected, keyed by user id, so a user can appear only once even
	 * if listed in several groups. Tokens in tokenView mirror its entries.
	 */
	private HashMap<String, GroupUser> selectedUsers = new HashMap<String, GroupInfoContent.GroupUser>();
	
	private GroupMemberAdapter memberAdapter = null;
	private SearchUserAdapter searchAdapter = null;
	
	/**
	 * Pool of member cell views taken from group rows that moved to the scrap heap. bindMemberRows
	 * pops from its end before inflating new cells.
	 */
	private ArrayList<View> recycledRows = new ArrayList<View>();
	/**
	 * Equal to MODE_TASK_APPROVER, so every test against DEFAULT_MODE also matches task approver
	 * mode.
	 */
	private final static int DEFAULT_MODE = 5;
	/**
	 * The value -1 enables the whole-group toggle on group headers. The limit is enforced in
	 * selectUser only in MODE_MEMBER, where a value of 1 makes each pick replace the previous one.
	 */
	private int maxSelectCount = 1;			//可选择的最大人数
	/**
	 * Space below each group's member grid, converted from 10dp once when the field is
	 * initialized.
	 */
	private int bottomMargin = GroupsHelper.dpToPx(10.0F);
	
	/**
	 * Only its class name is compared, against "com.jalvenix.activity.WebAppActivity", and only
	 * the approver candidate list and the owner title depend on it.
	 */
	private ComponentName activityComponent;   //确定是表单设计进入指定责任人界面还是任务进入指定责任人界面
	
	@Override
	public void onCurrentUserChanged(boolean loginSuccess) {
		
	}
	
	/**
	 * Submission happens only inside the dialog's click callback when cycles are enabled. The
	 * clicked button index `which` is sent as the scope string, so different buttons produce
	 * different scopes. Without cycles the scope is fixed at "0".
	 */
	private void confirmAndSubmitIds(final ArrayList<String> ids) {
		if(jobCycleEnable.equals("1")) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submitJobSelection(ids, "" + which);
				}
			};
			TaskEditScopeDialog taskEditScopeDialog = TaskEditScopeDialog.create(this, false, false, listener);
			taskEditScopeDialog.show();
		} else {
			submitJobSelection(ids, "0");
		}
	}
	
	//修改客户责任人和关注人
	private void saveCustomerRelation(final ArrayList<String> ids) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (mode == MODE_CUSTOMER_OWNER) {
			nameValuePairs.add(new BasicNameValuePair(CustomerFormTask.ownerUidsField, JSON.toJSONString(ids)));
		} else if (mode == MODE_CUSTOMER_FOLLOWER) {
			nameValuePairs.add(new BasicNameValuePair(CustomerFormTask.followerUidsField, JSON.toJSONString(ids)));
		}
		//设置修改顾客之后的责任人和关注人
		CustomerFormTask task = new CustomerFormTask(customerId, nameValuePairs);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				// On success the cached customer is updated before the screen closes, so lists
				// built from GroupDataService reflect the new owners or followers without a
				// reload.
				if (GroupsHelper.checkResponse(content, CrmAddCustomerOwnerOrWatcherActivity.this, false)) {
					CustomerItemContent item = GroupDataService.getInstance().findCustomerById(customerId);
					if (item != null) {
						if (mode == MODE_CUSTOMER_OWNER) {
							item.setOwner_uids(ids);
						} else if (mode == MODE_CUSTOMER_FOLLOWER) {
							item.setFollower_uids(ids);
						}
						
						// The customer stays cached, and the cache is saved, if the current user
						// is still an owner or follower. Otherwise it is removed, unless the
						// current user is a CRM admin and the customer now has no owners; in that
						// case it stays cached but the list is not saved.
						if (item.isCustomerManager(currentUser.getId()) || item.isCustomerFollower(currentUser.getId())) {						
							GroupDataService.getInstance().saveCustomerList();
						} else if (!GroupDataService.getInstance().isCrmAdmin(currentUser.getId()) 
								|| (item.getOwner_uids() != null && !item.getOwner_uids().isEmpty())) {
							GroupDataService.getInstance().removeCustomerById(item.getId());
						}
					}					
					// The screen closes only on success. On failure a toast is shown and the
					// selection stays editable for another try.
					GroupsHelper.showToast("修改成功", 10);
					finish();
					
				} else {
					GroupsHelper.showToast("修改失败", 10);
				}
			}
		});
		task.executeTask();
	}

	/**
	 * Followers are sent with JoinedIdsTask, while owners, approvers (DEFAULT_MODE) and members
	 * are sent with JoinedIdsFilterTask. The jobCycleEnable parameter shadows the field and
	 * carries the scope string chosen in confirmAndSubmitIds.
	 */
	private void submitJobSelection(final ArrayList<String> ids, final String jobCycleEnable) {
		NetTask task = null;
		if (mode == MODE_JOB_FOLLOWER) {
			task = new JoinedIdsTask(jobId, jobCycleEnable, ids);
		} else if (mode == MODE_JOB_OWNER || mode == DEFAULT_MODE || mode == MODE_MEMBER) {
			task = new JoinedIdsFilterTask(jobId, jobCycleEnable, ids);
		}
		
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent content) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(content, CrmAddCustomerOwnerOrWatcherActivity.this, false)) {
					// Ids are mapped back to GroupUser objects, and ids with no cached user are
					// dropped, so the returned list can be shorter than ids.
					ArrayList<GroupUser> selected = new ArrayList<GroupUser>();
					for (String id: ids) {
						GroupUser user = GroupDataService.getInstance().getUserById(id);
						if (user != null) {
							selected.add(user);
						}
					}
					
					Intent intent = new Intent();
					// Result codes 48 and 3 and their extra keys match the ones the confirm
					// handlers return when there is no jobId, so the caller reads both paths the
					// same way.
					if (mode == MODE_JOB_FOLLOWER) {
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selected);
						setResult(48, intent);
					} else if (mode == MODE_JOB_OWNER || mode == DEFAULT_MODE || mode == MODE_MEMBER) {
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selected);
						setResult(3, intent);
					}
				
					finish();
					IKanApplication.finishActivityDelayed(CrmAddCustomerOwnerOrWatcherActivity.this);
					// Sets a global flag read elsewhere to trigger a refresh after a job's people
					// change.
					GlobalDefine.needRefreshToday = true;
				}
			}
		});
		task.executeTask();
	}
	
	
	/**
	 * Copies the map values into a new list. Order follows HashMap iteration, not the order in
	 * which users were picked.
	 */
	private ArrayList<GroupUser> getSelectedUsers() {
		ArrayList<GroupUser> users = new ArrayList<GroupUser>();
		Set<String> keys = selectedUsers.keySet();
		for (String key : keys) {
			GroupInfoContent.GroupUser user = selectedUsers.get(key);
			users.add(user);
		}
		return users;
	}
	
	/**
	 * Groups with a null or empty user list are skipped in every branch that reads all groups, so
	 * each rendered real group has at least one member cell.
	 */
	private void loadGroupData() {
		if (mode == MODE_JOB_FOLLOWER || mode == MODE_CONFERENCE_MEMBER || mode == MODE_DATA_MANAGER) { //任务或会议或数据管理员，从所有群中加载人员
			List<GroupInfo> _groups = GroupDataService.getInstance().getAllGroups();
			for (GroupInfo group: _groups) {
				if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
					groupInfos.add(group);
				}
			}
			allGroupUsers = GroupDataService.getInstance().getAllGroupUsers();
		} else if (mode == MODE_JOB_OWNER) { // 从客户的责任人中选择
			// Candidates are the cached customer's owners. If the customer is not cached or has no
			// owners, the single synthetic group is empty.
			GroupInfo groupInfo = new GroupInfo();
			CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
			ArrayList<String> ownerIds = new ArrayList<String>();
			if (customer != null && customer.getOwner_uids() != null) {
				ownerIds.addAll(customer.getOwner_uids());
			}
			for (String id: ownerIds) {
				GroupUser user = GroupDataService.getInstance().getUserById(id);
				if (user != null) {
					allGroupUsers.add(user);
				}
			}
			// The synthetic group holds the same list instance as allGroupUsers, so search and
			// grid show exactly the same people.
			groupInfo.setGroup_users(allGroupUsers);
			groupInfos.add(groupInfo);
		} else if (mode == MODE_MEMBER) {
			//若流程有指定人，只显示流程指定的人
			if (jobOwnerIds != null && !jobOwnerIds.isEmpty()) {
				if (jobOwnerIds != null) {
					for (String id: jobOwnerIds) {
						GroupUser user = GroupDataService.getInstance().getUserById(id);
						if (user != null) {
							allGroupUsers.add(user);
						}
					}
				}
				// Wraps the preset users in one unnamed group instead of showing them under their
				// real groups.
				GroupInfo groupInfo = new GroupInfo();
				groupInfo.setGroup_users(allGroupUsers);
				groupInfos.add(groupInfo);
			} else {
				//从所有群中加载人员
				List<GroupInfo> _groups = GroupDataService.getInstance().getAllGroups();
				for (GroupInfo group: _groups) {
					if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
						groupInfos.add(group);
					}
				}
				allGroupUsers = GroupDataService.getInstance().getAllGroupUsers();
			}
		} else if (mode == MODE_TASK_APPROVER) {
			// Launched from WebAppActivity with no preset owners, every user becomes a candidate,
			// still shown as one unnamed group. In every other approver case, only the preset
			// owners are shown.
			if (activityComponent != null
					&& activityComponent.getClassName().equals("com.jalvenix.activity.WebAppActivity")
					&& (jobOwnerIds == null || jobOwnerIds.isEmpty())) {
				allGroupUsers = GroupDataService.getInstance().getAllGroupUsers();
			} else { //只显示已有的责任人
				if (jobOwnerIds != null) {
					for (String id: jobOwnerIds) {
						GroupUser user = GroupDataService.getInstance().getUserById(id);
						if (user != null) {
							allGroupUsers.add(user);
						}
					}
				}
			}
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.setGroup_users(allGroupUsers);
			groupInfos.add(groupInfo);
		} else { //加载所有组
			ArrayList<GroupInfo> _groups = GroupDataService.getInstance().getAllGroups();
			for (GroupInfo group: _groups) {
				if (group.getGroup_users() != null && !group.getGroup_users().isEmpty()) {
					groupInfos.add(group);
				}
			}
			allGroupUsers = GroupDataService.getInstance().getAllGroupUsers();
		}
		// Needs memberAdapter, which initViews creates, so this method must run after initViews.
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Each list row is one group, and its members are laid out as a five-column grid of absolutely
	 * positioned cells inside a RelativeLayout.
	 */
	public class GroupMemberAdapter extends BaseAdapter {

		private int getRowCount(GroupInfo group) {
			// Always leaves at least one spare cell for the plus cell.
			return group.getGroup_users().size() / 5 + 1;
		}
		
		/**
		 * Consulted only when deciding whether to show the plus cell in customer owner and
		 * follower modes.
		 */
		private boolean isAddMemberAllowed(GroupInfo group) {
			boolean allowed = true;
			if (group.getGroup_special().equals("no_group")) { // 未分组，任何人均可以加人
				allowed = true;
			} else if (currentUser.isOrganizationManager()) { // 管理员用户可以加人
				allowed = true;
			} else {
				String userRole = group.getParentUserRole(currentUser.getId(), true);
				if (userRole != null && userRole.equals("2")) { // 主管用户可以加人
					allowed = true;
				} else {
					allowed = false;
				}
			}
			return allowed;
		}
		
		/**
		 * Cell width is one fifth of the width GroupsHelper returns for the 60 argument. Row
		 * height adds 30dp for the name label, so with a width of 1000 a cell is 200 wide and 200
		 * plus 30dp tall. It always builds exactly _rowCount times 5 cells, and getView hides the
		 * ones it does not need.
		 */
		public void bindMemberRows(RelativeLayout memberRoot, int _rowCount) {
			int _screenWidth = GroupsHelper.getScreenWidth(CrmAddCustomerOwnerOrWatcherActivity.this, 60);

			int rowHeight = _screenWidth / 5 + GroupsHelper.dpToPx(30.0F);
			int rowWidth = _screenWidth / 5;

			// Clearing first keeps child index equal to cell index, which getView relies on when
			// it calls getChildAt.
			memberRoot.removeAllViews();
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) memberRoot.getLayoutParams();
			// The container height is set explicitly because the cells are positioned with margins
			// and do not size their parent.
			lParams.height = _rowCount * rowHeight;
			lParams.bottomMargin = bottomMargin;
			memberRoot.setLayoutParams(lParams);

			for (int rowIndex = 0; rowIndex < _rowCount; rowIndex++) {
				for (int colIndex = 0; colIndex < 5; colIndex++) {
					RelativeLayout row = null;

					// Takes the most recently pooled cell first. Cells are inflated only when the
					// pool is empty.
					if (recycledRows.size() != 0) {
						row = (RelativeLayout) recycledRows.remove(recycledRows.size() - 1);
					} else {
						row = null;
					}

					if (row == null) {
						row = (RelativeLayout) getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar avatar = (CircleAvatar) row.findViewById(R.id.member_avatar);
					android.view.ViewGroup.LayoutParams iParams = avatar.getLayoutParams();
					iParams.width = rowWidth;
					iParams.height = rowWidth;
					avatar.setLayoutParams(iParams);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rowWidth, rowHeight);
					// For colIndex 2 and rowWidth 200, leftMargin is 400 plus three 10dp gaps.
					// topMargin equals rowIndex times rowHeight, so rows stack without gaps.
					params.leftMargin = rowWidth * colIndex + GroupsHelper.dpToPx(10.0F) * (colIndex + 1);
					params.topMargin = rowWidth * rowIndex + GroupsHelper.dpToPx(30.0F) * rowIndex;
					row.setLayoutParams(params);

					memberRoot.addView(row);
				}
			}
		}

		@Override
		public int getCount() {
			if (groupInfos == null)
				return 0;

			return groupInfos.size();
		}

		@Override
		public Object getItem(int index) {
			return groupInfos.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public class GroupViewHolder {
			TextView groupNameText;
			RelativeLayout memberRoot;
			LinearLayout nameRoot;
			ImageView groupSelectIcon;
			
			int rowCount;
		}

		@Override
		public View getView(int index, View view, final ViewGroup parent) {
			final GroupViewHolder viewHolder;
			final GroupInfo groupInfo = (GroupInfo) getItem(index);
			// Computed on every call and passed to bindMemberRows even for a reused view, so a
			// recycled row is rebuilt for the new group's size.
			int rowcount = getRowCount(groupInfo);
			
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				viewHolder = new GroupViewHolder();
				viewHolder.groupNameText = (TextView) view.findViewById(R.id.group_name);
				viewHolder.memberRoot = (RelativeLayout) view.findViewById(R.id.group_root);
				viewHolder.nameRoot = (LinearLayout) view.findViewById(R.id.group_name_root);
				viewHolder.groupSelectIcon = (ImageView) view.findViewById(R.id.group_select_icon);
				
				bindMemberRows(viewHolder.memberRoot, rowcount);
				viewHolder.rowCount = rowcount;
				view.setTag(viewHolder);
			} else {
				viewHolder = (GroupViewHolder) view.getTag();
				bindMemberRows(viewHolder.memberRoot, rowcount);
			}
			
			
			// Cells below the member count show users, the cell at the count becomes the plus cell
			// when allowed, and the rest are hidden. With 7 members there are 2 rows and 10 cells:
			// 0 to 6 are users, 7 is the plus cell, and 8 and 9 are invisible.
			for (int index2 = 0; index2 < rowcount * 5; index2++) {
				final RelativeLayout row = (RelativeLayout) viewHolder.memberRoot.getChildAt(index2);
				CircleAvatar avatar = (CircleAvatar) row.findViewById(R.id.member_avatar);
				TextView name = (TextView) row.findViewById(R.id.member_name);
				ImageView selectIcon = (ImageView) row.findViewById(R.id.member_select_icon);
				
				selectIcon.setVisibility(View.VISIBLE);
				
				if (index2 < groupInfo.getGroup_users().size()) {//人员头像
					final GroupUser user = groupInfo.getGroup_users().get(index2);
					row.setVisibility(View.VISIBLE);
					if (user!=null) { 
						ImageLoader.getInstance().displayDisk(user.getAvatar(), avatar, DefaultBitmaps.getAvatarNull(), CrmAddCustomerOwnerOrWatcherActivity.this.imageCache);
						name.setText(user.getNickname());
					} else {
						avatar.setImageResource(R.drawable.avatar_null);
					}

					avatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the avatar toggles the user, and both adapters redraw
							// through selectUser or deselectUser.
							if (selectedUsers.containsKey(user.getUser_id())) {
								deselectUser(user);
							} else {
								selectUser(user);
							}
						}
					});

					if (selectedUsers.containsKey(user.getUser_id())) {
						selectIcon.setImageResource(R.drawable.icon_selection_responsible);
					} else {
						selectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}

				} else if (index2 == groupInfo.getGroup_users().size() && (mode == MODE_CUSTOMER_OWNER || mode == MODE_CUSTOMER_FOLLOWER) && isAddMemberAllowed(groupInfo)) {//加号

					row.setVisibility(View.VISIBLE);
					// The plus cell opens the invite screen for this group and hides its selection
					// icon, since it is not a user.
					avatar.setImageResource(R.drawable.avatar_new);

					selectIcon.setVisibility(View.INVISIBLE);
					
					avatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityLauncher.openInviteContact(CrmAddCustomerOwnerOrWatcherActivity.this,groupInfo.getGroup_id());
						}
					});
					name.setText("");
				} else {
					row.setVisibility(View.INVISIBLE);
				}
			}
			
			// The group header is hidden when the only row has an empty group id.
			if (groupInfos.size() == 1 && groupInfos.get(0).getGroup_id().equals("")) {
				viewHolder.nameRoot.setVisibility(View.GONE);
			} else {
				viewHolder.nameRoot.setVisibility(View.VISIBLE);
			}
			
			if (groupInfo != null) {
				viewHolder.groupNameText.setText(groupInfo.getGroup_name());
				// The header tag stores whether the group was fully selected at bind time, and the
				// click handler reads it to choose between selecting and deselecting the group.
				if (isGroupAllSelected(groupInfo)) {
					viewHolder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
					viewHolder.nameRoot.setTag(true);
				} else {
					viewHolder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
					viewHolder.nameRoot.setTag(false);
				}
				
				// The whole-group toggle is installed only for unlimited selection, since
				// selectGroupUsers ignores maxSelectCount.
				if (maxSelectCount == -1) {
					viewHolder.nameRoot.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isSelect = (Boolean) v.getTag();
							if (isSelect) {
								deselectGroupUsers(groupInfo);
							} else {
								selectGroupUsers(groupInfo);
							}
							GroupMemberAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}
			return view;
		}
	}
	
	/**
	 * Returns true for a group with no users, because the loop never finds a missing member.
	 */
	private boolean isGroupAllSelected(GroupInfo groupInfo) {
		for (GroupUser groupUser : groupInfo.getGroup_users()) {
			if (!selectedUsers.containsKey(groupUser.getUser_id())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flat search results over filteredUsers. Tapping a row toggles selection exactly like tapping
	 * an avatar in the grid.
	 */
	public class SearchUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (filteredUsers == null) {
				return 0;
			}
			return filteredUsers.size();
		}

		@Override
		public Object getItem(int index) {
			if (filteredUsers == null)
				return null;
			return filteredUsers.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}
		
		public class SearchViewHolder {
			ImageView avatar;
			TextView nameText;
			TextView infoText;
			ImageView selectIcon;
			RelativeLayout frontLayout;
			
			TextView selectHint;
			TextView operateHint;
		}
		
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			SearchViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new SearchViewHolder();
				holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
				holder.nameText = (TextView) view.findViewById(R.id.contact_name);
				holder.infoText = (TextView) view.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
				holder.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
				holder.selectHint = (TextView) view.findViewById(R.id.contact_select_hint);
				holder.operateHint = (TextView) view.findViewById(R.id.contact_operate_hint);
				view.setTag(holder);
			} else {
				holder = (SearchViewHolder) view.getTag();
			}
			
			final GroupUser user = (GroupUser) getItem(index);
			holder.nameText.setText(user.getNickname());
			holder.infoText.setText(user.getGroup_hint());
			//刷新图片
			ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), CrmAddCustomerOwnerOrWatcherActivity.this.imageCache);
			
			// The contact row layout has hint labels that this screen never shows.
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			
			holder.selectIcon.setVisibility(View.VISIBLE);
			
			if (selectedUsers.containsKey(user.getUser_id())) {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			} else {
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			
			holder.frontLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedUsers.containsKey(user.getUser_id())) {
						deselectUser(user);
					} else {
						selectUser(user);
					}
				}
			});
			return view;
		}

	}
	
	/**
	 * The MODE_MEMBER limit is checked before the already-selected test. With maxSelectCount 1,
	 * any pick clears both the map and the tokens first, making it a single choice. With
	 * maxSelectCount 3 and three users already selected, a fourth pick shows a toast and is
	 * refused.
	 */
	private void selectUser(GroupUser user) {
		if (mode == MODE_MEMBER) {
			if (maxSelectCount == 1) {
				selectedUsers.clear();
				tokenView.clear();
			} else if (maxSelectCount == selectedUsers.size()) {
				GroupsHelper.showToast("最多能选择"+maxSelectCount+"位成员",10);
				return;
			}
		}
		if (!selectedUsers.containsKey(user.getUser_id())) {
			// Conference members need a phone number, so a user with an empty phone is refused
			// with a toast.
			if (mode == MODE_CONFERENCE_MEMBER) {
				if (TextUtils.isEmpty(user.getPhoneno())) {
					GroupsHelper.showToast("该联系人无可用电话号码",10);
					return;
				}
			}
			selectedUsers.put(user.getUser_id(), user);
			addSelectedToken(user);
		}
		// Both adapters are refreshed because both draw selection icons from selectedUsers.
		memberAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Applies no count limit. In conference mode, users without phones are skipped and reported
	 * together in one toast after the loop, instead of one toast per user.
	 */
	private void selectGroupUsers(GroupInfo groupInfo) {
		ArrayList<GroupUser> noPhoneNoUsers = null;
		for (GroupUser u : groupInfo.getGroup_users()) {
			if (!selectedUsers.containsKey(u.getUser_id())) {
				if (mode == MODE_CONFERENCE_MEMBER && TextUtils.isEmpty(u.getPhoneno())) {
					if (noPhoneNoUsers == null) {
						noPhoneNoUsers = new ArrayList<GroupUser>();
					}
					noPhoneNoUsers.add(u);
					continue;
				}
				selectedUsers.put(u.getUser_id(), u);
				addSelectedToken(u);
			}
		}
		memberAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
		
		if (mode == MODE_CONFERENCE_MEMBER && noPhoneNoUsers != null) {
			GroupsHelper.showToast(GroupsHelper.joinNicknames(noPhoneNoUsers)+"无可用电话号码",10);
		}
	}
	
	/**
	 * Removes the token before the map entry for each selected member, keeping the token strip and
	 * the map in step.
	 */
	private void deselectGroupUsers(GroupInfo groupInfo) {
		for (GroupUser u : groupInfo.getGroup_users()) {
			if (selectedUsers.containsKey(u.getUser_id())) {
				tokenView.removeToken(u.getUser_id());
				selectedUsers.remove(u.getUser_id());
			}
		}
		memberAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Refreshes both lists even when the user was not selected, so calling it is harmless for an
	 * unselected user.
	 */
	private void deselectUser(GroupUser user) {
		if (selectedUsers.containsKey(user.getUser_id())) {
			tokenView.removeToken(user.getUser_id());
			selectedUsers.remove(user.getUser_id());
		}
		memberAdapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The hasToken guard makes repeated calls for the same user harmless. The token's tag holds
	 * the GroupUser, which the token listener later casts back.
	 */
	public void addSelectedToken(GroupUser user) {
		if (!tokenView.hasToken(user.getUser_id())) {
			TokenItem item = new TokenItem();
			item.setName(user.getNickname());
			item.setTag(user);
			item.setId(user.getUser_id());
			tokenView.addToken(item);
		}
	}
	
	/**
	 * Must run after onCreate has read mode, jobId and activityComponent, since it picks the title
	 * and confirm handler from them. It also creates both adapters that the selection methods and
	 * loadGroupData refresh.
	 */
	public void initViews() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		
		tokenView = (EditTokenView) findViewById(R.id.token_root);
		topRoot = (LinearLayout) findViewById(R.id.top_root);
		memberList = (ListView) findViewById(R.id.member_list);
		
		tokenView.hideInput();
		// Tapping the token area opens the search overlay and fills it with all candidates via an
		// empty query.
		tokenView.setRootClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterUsers("");
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		
		tokenView.setTokenListener(new TokenListener() {
			@Override
			public void onTextChanged(String arg0) {
				filterUsers(arg0);
			}
			@Override
			public void onTokenDeleted(Object tokenObjet) {
				if(tokenObjet instanceof GroupInfoContent.GroupUser) {
					confirmRemoveUser((GroupInfoContent.GroupUser)tokenObjet);
					memberAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onTokenClicked(Object tokenObject) {
				final GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser)tokenObject;
				confirmRemoveUser(user);
			}
			@Override
			public void onDefaultTokenClicked() {
				
			}
		});
		
		// Posted so it runs after the token view is attached. It adds tokens for users preselected
		// in onCreate, which were put into the map before the views existed.
		tokenView.post(new Runnable() {
			@Override
			public void run() {
				if (!selectedUsers.isEmpty()) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					for (Object obj : selected) {
						if (obj instanceof GroupInfoContent.GroupUser) {
							GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser)obj;
							addSelectedToken(user);
						}
					}
				}
			}
			
		});
		
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		searchCover.setVisibility(View.GONE);
		
		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		// The left search button is hidden, so the right button and the back key are the ways to
		// close the overlay.
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		searchRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(CrmAddCustomerOwnerOrWatcherActivity.this, searchEdit);
			}
		});
		
		// Each mode installs its own confirm handler. The result codes are 54, 55, 48, 3, 56, 65
		// and 3, and the caller tells the modes apart by code and extra key.
		if (mode == MODE_CUSTOMER_OWNER) {
			titleLeftText.setText("指定责任人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : selected) {
						ids.add(user.getUser_id());
					}
					
					// With no customer id the owner ids are only returned to the caller, while an
					// existing customer is saved to the server first.
					if (customerId.equals("")) {
						Intent i = new Intent();
						i.putStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY", ids);
						setResult(54, i);
						finish();
					} else {
						saveCustomerRelation(ids);
					}
				}
			});
		} else if (mode == MODE_CUSTOMER_FOLLOWER) {
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : selected) {
						ids.add(user.getUser_id());
					}
					
					if (customerId.equals("")) {
						Intent i = new Intent();
						i.putStringArrayListExtra("INTENT_CUSTOMER_FOLLOWERS_KEY", ids);
						setResult(55, i);
						finish();
					} else {
						saveCustomerRelation(ids);
					}
				}
			});
		} else if (mode == MODE_JOB_FOLLOWER) {
			titleLeftText.setText("指定关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					// With a jobId the selection is submitted to the server. Otherwise the
					// GroupUser objects are returned directly with the same code 48 used after
					// submission.
					if (!jobId.equals("")) {
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : selected) {
							ids.add(user.getUser_id());
						}
						confirmAndSubmitIds(ids);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selected);
						setResult(48, intent);
						finish();
					}
				}
			});
		} else if (mode == MODE_JOB_OWNER || mode == DEFAULT_MODE) {
			titleLeftText.setText("指定任务责任人");
			// Only the title changes when launched from WebAppActivity; the confirm behaviour is
			// the same.
			if (activityComponent != null && activityComponent.getClassName().equals("com.jalvenix.activity.WebAppActivity")) {
				titleLeftText.setText("选择审阅人");
			}
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					if (!jobId.equals("")) {
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : selected) {
							ids.add(user.getUser_id());
						}
						confirmAndSubmitIds(ids);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selected);
						setResult(3, intent);
						finish();
					}
				}
			});
		} else if (mode == MODE_MEMBER) { //选择成员
			titleLeftText.setText("指定成员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					if (!jobId.equals("")) {
						ArrayList<String> ids = new ArrayList<String>();
						for (GroupUser user : selected) {
							ids.add(user.getUser_id());
						}
						confirmAndSubmitIds(ids);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selected);
						setResult(3, intent);
						finish();
					}
				}
			});
		} else if (mode == MODE_SALE_TARGET_FOLLOWER) { //指定销售目标关注人
			titleLeftText.setText("指定目标关注人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser user : selected) {
						ids.add(user.getUser_id());
					}
					Intent i = new Intent();
					i.putStringArrayListExtra("INTENT_SALE_TARGET_FOLLOWERS_KEY", ids);
					setResult(56, i);
					finish();
				}
			});
		} else if (mode == MODE_CONFERENCE_MEMBER) {
			titleLeftText.setText("指定会议参与人");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					// Each selected user becomes a ConferrenceMemberContent carrying id, nickname,
					// phone and a fixed member type "0".
					ArrayList<ConferrenceMemberContent> members = new ArrayList<ConferrenceMemberContent>();
					for (GroupUser user : selected) {
						ConferrenceMemberContent member = new ConferrenceMemberContent();
						member.setMember_id(user.getUser_id());
						member.setMember_name(user.getNickname());
						member.setMember_phone(user.getPhoneno());
						member.setMember_type("0");
						members.add(member);
					}
					Intent i = new Intent();
					i.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", members);
					setResult(65, i);
					finish();
				}
			});
		} else if (mode == MODE_DATA_MANAGER) {
			titleLeftText.setText("指定数据管理员");
			titleRightText.setText("确定");
			titleRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> selected = getSelectedUsers();
					Intent intent = new Intent();
					// Returns code 3 with the job owner key, the same code and key the job owner
					// flow uses.
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selected);
					setResult(3, intent);
					finish();
				}
			});
		}
		
		searchEdit = (EditText) findViewById(R.id.search_edit);
		
		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchEdit.setText("");
				filterUsers("");
			}
		});
		searchList = (ListView) findViewById(R.id.search_list);
		
		searchAdapter = new SearchUserAdapter();
		searchList.setAdapter(searchAdapter);
		
		memberAdapter = new GroupMemberAdapter();
		memberList.setAdapter(memberAdapter);
		
		// When a group row scrolls off, its cells are moved into recycledRows and the container is
		// emptied. bindMemberRows then rebuilds any row from the pool.
		memberList.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				GroupMemberAdapter.GroupViewHolder holder = (GroupMemberAdapter.GroupViewHolder) view.getTag();
				if (holder.memberRoot != null) {
					for (int index = 0; index < holder.memberRoot.getChildCount(); index++) {
						recycledRows.add(holder.memberRoot.getChildAt(index));
					}
					holder.memberRoot.removeAllViews();
				}
			}
		});
		
		// Filtering runs after every edit, so results follow each keystroke.
		searchEdit.addTextChangedListener(new TextWatcher(){
	        @Override
	        public void afterTextChanged(Editable editable) {
	            String tempName = editable.toString();
	            filterUsers(tempName);
	        }

	        @Override
	        public void beforeTextChanged(
	            CharSequence arg0, int arg1, int arg2, int arg3) {
	        }

	        @Override
	        public void onTextChanged(
	            CharSequence arg0, int arg1, int arg2, int arg3) {
	        }
	    });
	}
	
	/**
	 * Only the positive button deselects, so cancelling leaves both the map and the token strip
	 * unchanged.
	 */
	public void confirmRemoveUser(final GroupUser user) {
		DialogHelper.createTitledDialog(this, "确定移除\"" + user.getNickname() + "\"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deselectUser(user);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	/**
	 * Matching is a case-insensitive substring test on nickname, then email, then phone. The
	 * else-if chain adds each user at most once; for example, "LI" matches nickname "Lisa". An
	 * empty query lists every candidate.
	 */
	public void filterUsers(String name) {
		filteredUsers.clear();
		if (name.equals("")) {
			filteredUsers.addAll(allGroupUsers);
		} else {
			for (GroupUser user : allGroupUsers) {
				if (user.getNickname().toLowerCase().contains(name.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getEmail().toLowerCase().contains(name.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getPhone().toLowerCase().contains(name.toLowerCase())) {
					filteredUsers.add(user);
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 28 returns extra user ids from another screen. Ids not already selected are
		// added to the map and to the token strip.
		if (requestCode == 28 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> selectUserIds = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if (selectUserIds != null && !selectUserIds.isEmpty()) {
				for (String userId: selectUserIds) {
					if (!selectedUsers.containsKey(userId)) {
						GroupUser member = GroupDataService.getInstance().getUserById(userId);
						selectedUsers.put(userId, member);
						
						addSelectedToken(member);
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_add_customer_owner_or_watcher);
		
		customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		jobOwnerIds = getIntent().getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
		
		groupUserIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		mode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		
		// Defaults to 1, so without this extra MODE_MEMBER behaves as a single choice.
		maxSelectCount = getIntent().getIntExtra("INTENT_GROUP_USER_COUNT_KEY",1);

		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		activityComponent = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		// Normalized so the confirm handlers can compare jobId with "" to decide between returning
		// the selection and submitting it.
		if (jobId == null) {
			jobId = "";
		}
		
		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		
		if (groupUserIds != null) {
			for (String userId: groupUserIds) {
				GroupUser member = GroupDataService.getInstance().getUserById(userId);
				if (member != null) {
					selectedUsers.put(userId, member);
				}
			}
		}
		
		// Views must exist before loadGroupData, which refreshes memberAdapter created in
		// initViews.
		initViews();
		loadGroupData();
		// A cancelled result is the default, so leaving without confirming reports cancellation.
		// Each confirm path replaces it with its own code before finishing.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search overlay and consumes the key, and only a second press
		// leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && searchCover.getVisibility() == View.VISIBLE) {
			searchCover.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
