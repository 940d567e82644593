/*
 * Shows the company's groups as an expandable list in which each group header can open a grid of
 * member avatars, five to a row, and loads per-member expire counts as badges. refreshGroupInfos
 * flattens the group tree from GroupDataService into groupInfos, and GroupAdapter renders one list
 * row per group, building cells on demand and reusing cells that the list's recycler listener
 * returns to a shared pool. When the list stops scrolling or the tab resumes, loadTaskCounts
 * gathers the members of the visible groups that are not yet loaded and starts a single
 * LoadTaskCountsTask. That task fills taskCounts and loadedUserIds and asks the adapter to redraw.
 */
package com.jalvenix.activity.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.P2PTaskCountList;
import com.jalvenix.content.P2PTaskCountList.P2PTaskCountItem;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 联系人 (通讯录) Fragment
 */
public class GroupMembersFragment extends TabBaseFragment {
	/**
	 * Number of member cells per grid row; refreshGroupInfos also uses it as the group-count limit
	 * below which every group starts expanded.
	 */
	private static final int MEMBERS_PER_ROW = 5;

	/**
	 * 布局填充器
	 */
	private LayoutInflater layoutInflater = null;

	private ListView memberList = null;
	private GroupAdapter adapter = null;
	/**
	 * Flat, depth-first list of groups with no repeated group id; each entry is one list row, so
	 * adapter positions index into it.
	 */
	private ArrayList<GroupInfo> groupInfos = null;

	/**
	 * 任务数量
	 */
	private HashMap<String, String> taskCounts = new HashMap<String, String>();
	/**
	 * 已加载过任务数量的用户
	 */
	private HashMap<String, String> loadedUserIds = new HashMap<String, String>();
	/**
	 * The running count request, or null; loadTaskCounts starts a new one only while it is null,
	 * and onPostExecute sets it back to null.
	 */
	private LoadTaskCountsTask taskCountsTask = null;

	/**
	 * Ids of expanded groups, kept by id so that expansion survives refreshGroupInfos rebuilding
	 * groupInfos.
	 */
	private HashSet<String> expandedGroupIds = new HashSet<String>();

	/**
	 * 回收的成员视图，供复用
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();

	/**
	 * Gap under each expanded member grid, converted once from 10 dp to pixels.
	 */
	private int groupBottomMargin = GroupsHelper.dpToPx(10.0F);

	/**
	 * 显示 "添加新群组" 提示
	 */
	private void addAddGroupFooter() {
		// The footer sits after every group row, so list positions past groupInfos.size() belong
		// to it.
		View v = layoutInflater.inflate(R.layout.listarray_organization_add_new_group_item, null, false);
		TextView t = (TextView) v.findViewById(R.id.add_new_group);
		t.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddGroupClick();
			}
		});
		memberList.addFooterView(v);
	}

	/**
	 * Adds the group and then its children in depth-first order, skipping any group whose id is
	 * already listed; a skipped group's children are not visited from that branch.
	 */
	private void addGroupRecursive(GroupInfo groupInfo) {
		if (groupInfo == null) {
			return;
		}
		for (GroupInfo gri : groupInfos) {
			if (gri.getGroup_id().equals(groupInfo.getGroup_id())) {
				return;
			}
		}
		groupInfos.add(groupInfo);
		for (GroupInfo subGroup : groupInfo.getChildGroups()) {
			addGroupRecursive(subGroup);
		}
	}

	/**
	 * Joins ids with "|" for the count request, e.g. ids "a" and "b" give "a|b"; a null or empty
	 * collection gives "".
	 */
	private String joinUserIds(Collection<String> userIds) {
		StringBuilder sb = new StringBuilder();
		if (userIds != null) {
			for (String str : userIds) {
				if (!sb.toString().equals("")) {
					sb.append("|");
				}
				sb.append(str);
			}
		}

		return sb.toString();
	}

	/**
	 * 初始化控件
	 */
	private void initViews(View view) {
		memberList = (ListView) view.findViewById(R.id.member_list);
		addAddGroupFooter();
		adapter = new GroupAdapter();
		memberList.setAdapter(adapter);
		// When a row goes to the scrap heap, its member cells go into recycledViews and the row's
		// grid is emptied, so getView sees zero children and rebuilds the grid, taking cells from
		// the pool.
		memberList.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) view.getTag();
				if (holder.membersLayout != null) {
					for (int i=0; i < holder.membersLayout.getChildCount(); i++) {
						recycledViews.add(holder.membersLayout.getChildAt(i));
					}
					holder.membersLayout.removeAllViews();
				}
			}
		});
		memberList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Counts are fetched only once scrolling stops, so flinging through the list does
				// not start a request for every row passed.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					loadTaskCounts();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Does nothing when there is no current user or the expire-count setting is off for that user,
	 * and drops the call while a request is still running.
	 */
	private void loadTaskCounts() {
		UserProfile profile = GroupsBaseActivity.currentUser;
		if (profile == null || !AppSettingsStore.isContactExpireShown(profile.getId())) {
			return;
		}
		if (taskCountsTask == null) {
			HashMap<String, String> temMap = new HashMap<String, String>();
			int start = memberList.getFirstVisiblePosition();
			int end = memberList.getLastVisiblePosition();
			// Visible positions can include the footer, so the index is also capped at
			// groupInfos.size().
			for (int i=start; i <= end && i < groupInfos.size(); i++) {
				GroupInfo group = groupInfos.get(i);
				if (group != null && group.getGroup_users() != null) {
					for (GroupUser user : group.getGroup_users()) {
						if (user != null && !loadedUserIds.containsKey(user.getUser_id())) {
							// A map keyed by user id, so a user who belongs to several visible
							// groups is requested once.
							temMap.put(user.getUser_id(), user.getUser_id());
						}
					}
				}
			}
			String userIds = joinUserIds(temMap.values());
			// Runs even when every visible user is already loaded; doInBackground then skips the
			// request because the id string is empty.
			taskCountsTask = new LoadTaskCountsTask(userIds);
			taskCountsTask.executeOnExecutor(NetTask.executor);
		}
	}

	/**
	 * 刷新组列表
	 */
	private void refreshGroupInfos() {
		// Only on the first call (groupInfos still null) can groups be auto-expanded: e.g. 3
		// groups are all expanded, while 5 or more start collapsed. Later calls keep the user's
		// choices in expandedGroupIds.
		boolean expandAll = false;
		if (groupInfos == null) {
			expandAll = true;
			groupInfos = new ArrayList<GroupInfo>();
		} else {
			groupInfos.clear();
		}
		addGroupRecursive(GroupDataService.getInstance().getCompanyGroupInfo());
		if (expandAll && groupInfos.size() < MEMBERS_PER_ROW) {
			for (GroupInfo info : groupInfos) {
				expandedGroupIds.add(info.getGroup_id());
			}
		}
	}

	private void showAddGroupFailDialog() {
		Resources resources = activity.getResources();
		DialogHelper.createTitledDialog(activity, "")
		.setPositiveButton(resources.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setTitle(resources.getString(R.string.alarm_notification))
		.setMessage(resources.getString(R.string.add_new_group_fail_prompt))
		.create().show();
	}

	/**
	 * 点击 "添加组" 时的事件
	 */
	private void onAddGroupClick() {
		// An organization manager creates a department with an empty parent id; other users use
		// the last group they manage as the parent, or see a failure dialog if they manage none.
		if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
			ActivityLauncher.openCreateDepartment(activity, "");
		} else {
			GroupInfo meInfo = GroupDataService.getInstance().getCompanyGroupInfo();
			ArrayList<GroupInfo> manageGroups = meInfo.getManagerGroups(GroupsBaseActivity.currentUser.getId());
			if (manageGroups.size() > 0) {
				ActivityLauncher.openCreateDepartment(activity, manageGroups.get(manageGroups.size() - 1).getGroup_id());
			} else {
				showAddGroupFailDialog();
			}
		}
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object k, int tabId, TabPagerAdapter adapter) {
		// The second argument is not used; only the activity, tab id and pager adapter are passed
		// on.
		super.attachHost(activity, tabId, adapter);
	}

	@Override
	public void refreshData(boolean showNotice) {
		refreshGroupInfos();
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_contact_member, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when this tab is the pending request or the current depth, and clears the
		// request so the refresh is not repeated on the next resume.
		if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
			// Forgetting the loaded ids makes the next loadTaskCounts fetch fresh counts for every
			// visible member.
			loadedUserIds.clear();

			// Posted 500 ms later so the refreshed rows are laid out and the visible positions
			// read by loadTaskCounts match the new data.
			memberList.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadTaskCounts();
				}
			}, 500);
		}
		UserProfile profile = GroupsBaseActivity.currentUser;
		// With the && binding tighter than ||, badges are cleared when there is no user, or when
		// the setting is off and counts are held.
		if (profile == null || !AppSettingsStore.isContactExpireShown(profile.getId()) && !taskCounts.isEmpty()) {
			taskCounts.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * ListView 的适配器
	 */
	public class GroupAdapter extends BaseAdapter {

		/**
		 * Number of grid rows: members plus one slot for the add cell when allowed, rounded up.
		 * E.g. 7 members plus the add slot make 8, so 8 / 5 = 1 with a remainder, giving 2 rows; 0
		 * members and no add slot give 0 rows.
		 */
		private int pageCount(GroupInfo info) {
			int count = info.getGroup_users().size();
			if (canAddMember(info)) {
				count += 1;
			}

			// ceiling function
			if ((count % MEMBERS_PER_ROW) == 0) {
				return count / MEMBERS_PER_ROW;
			} else {
				return (count / MEMBERS_PER_ROW) + 1;
			}
		}

		/**
		 * Adding is allowed in the "no_group" special group, for organization managers, or when
		 * getParentUserRole returns "2" for the current user.
		 */
		private boolean canAddMember(GroupInfo info) {
			if (info.getGroup_special().equals("no_group")) {
				return true;
			}
			if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
				return true;
			}
			String managerRole = info.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true);
			return managerRole != null && managerRole.equals("2");
		}

		public void fillMemberRows(RelativeLayout grid, int rowCount) {

			// Splits the width returned for an argument of 60 into five equal cells; each cell is
			// as tall as it is wide plus 30 dp for the name.
			final int g_width = GroupsHelper.getScreenWidth(activity, 60) / MEMBERS_PER_ROW;
			final int g_height = g_width + GroupsHelper.dpToPx(30.0F);

			grid.removeAllViews();

			LinearLayout.LayoutParams linearLayoutParam = (android.widget.LinearLayout.LayoutParams) grid.getLayoutParams();
			// The grid's height is set explicitly from the row count, since its cells are placed
			// with margins rather than measured in rows.
			linearLayoutParam.height = rowCount * g_height;
			linearLayoutParam.bottomMargin = groupBottomMargin;
			grid.setLayoutParams(linearLayoutParam);

			RelativeLayout.LayoutParams lParams = null;
			RelativeLayout memberLayout = null;
			ImageView memberAvatar = null;

			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < MEMBERS_PER_ROW; col++) {
					memberLayout = null;

					// Takes a recycled cell from the end of the pool when one exists and inflates
					// a new one only otherwise.
					if (recycledViews.size() != 0) {
						memberLayout = (RelativeLayout) recycledViews.remove(recycledViews.size() - 1);
					}

					if (memberLayout == null) {
						memberLayout = (RelativeLayout) layoutInflater.inflate(R.layout.listarray_organization_member_item, null, false);
					}

					memberAvatar = (CircleAvatar) memberLayout.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams imgParams = memberAvatar.getLayoutParams();
					imgParams.width = g_width;
					imgParams.height = g_width;
					memberAvatar.setLayoutParams(imgParams);

					lParams = new RelativeLayout.LayoutParams(g_width, g_height);
					// Cells sit 10 dp apart, with 10 dp before the first. E.g. if g_width is 100
					// px and 10 dp is 30 px, column 2 starts at 200 + 90 = 290 px.
					lParams.leftMargin = (col * g_width) + (GroupsHelper.dpToPx(10.0F) * (col + 1));
					// Each row is offset by a full cell height (width plus 30 dp), so rows do not
					// overlap.
					lParams.topMargin = (row * g_width) + (row * GroupsHelper.dpToPx(30.0F));
					memberLayout.setLayoutParams(lParams);

					grid.addView(memberLayout);
				}
			}
		}

		@Override
		public int getCount() {
			return groupInfos == null ? 0 : groupInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return groupInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			final ViewHolder holder;
			final GroupInfo info = (GroupInfo) getItem(position);

			int pages = pageCount(info);

			if (convertView == null) {
				v = layoutInflater.inflate(R.layout.listarray_organization_members, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.group_name);
				holder.membersLayout = (RelativeLayout) v.findViewById(R.id.group_root);
				holder.nameRoot = (RelativeLayout) v.findViewById(R.id.group_name_root);
				holder.expandIcon = (ImageView) v.findViewById(R.id.expand_icon);
				holder.expandIcon.setVisibility(View.VISIBLE);
				holder.rowCount = pages;
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			// The grid is built only when the row is expanded and the reused row's grid is empty;
			// a row returned by the recycler listener always has an empty grid.
			if (expandedGroupIds.contains(info.getGroup_id())) {
				if (holder.membersLayout.getChildCount() == 0) {
					fillMemberRows(holder.membersLayout, pages);
				}
				holder.expandIcon.setImageResource(R.drawable.ic_more_press);
			} else {
				holder.expandIcon.setImageResource(R.drawable.ic_more_nol);
			}

			holder.nameRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles expansion by group id, then notifyDataSetChanged redraws so the grid
					// is shown or hidden.
					if (expandedGroupIds.contains(info.getGroup_id())) {
						expandedGroupIds.remove(info.getGroup_id());
						holder.expandIcon.setImageResource(R.drawable.ic_more_nol);
					} else {
						expandedGroupIds.add(info.getGroup_id());
						holder.expandIcon.setImageResource(R.drawable.ic_more_press);
					}
					adapter.notifyDataSetChanged();
				}
			});

			// A group with zero rows (no members and no add slot) keeps its grid hidden even when
			// expanded.
			if (!expandedGroupIds.contains(info.getGroup_id()) || pages == 0) {
				holder.membersLayout.setVisibility(View.GONE);
			} else {
				holder.membersLayout.setVisibility(View.VISIBLE);
				// Walks every cell of every row: the first cells show members, the next one the
				// add cell when allowed, and the rest are made invisible so the last row keeps its
				// layout.
				for (int i=0; i < pages * MEMBERS_PER_ROW; i++) {
					RelativeLayout layout = (RelativeLayout) holder.membersLayout.getChildAt(i);
					final CircleAvatar image = (CircleAvatar) layout.findViewById(R.id.member_avatar);
					TextView name = (TextView) layout.findViewById(R.id.member_name);
					TextView taskCount = (TextView) layout.findViewById(R.id.member_task_count);
					if (i < info.getGroup_users().size()) {
						final GroupUser user = info.getGroup_users().get(i);
						layout.setVisibility(View.VISIBLE);
						if (user != null) {
							ImageLoader.getInstance().displayDisk(user.getAvatar() , image, DefaultBitmaps.getAvatarNull(), activity.imageCache);
							name.setText(user.getNickname());
							if (user.getUser_role() != 0) {
								image.setRoleMarkVisible(true);
							} else {
								image.setRoleMarkVisible(false);
							}
						} else {
							image.setImageResource(R.drawable.avatar_null);
							image.setRoleMarkVisible(false);
						}
						image.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityLauncher.openUserInfo(activity, user);
							}
						});
						if (user != null && taskCounts.containsKey(user.getUser_id())) {
							// A count that cannot be parsed is treated as 0; 0 hides the badge, 1
							// to 99 is shown as is, and 100 or more shows "99+".
							int expireCount = GroupsHelper.parseIntOr(taskCounts.get(user.getUser_id()), 0);
							if (expireCount == 0) {
								taskCount.setVisibility(View.INVISIBLE);
							} else {
								taskCount.setVisibility(View.VISIBLE);
								if (expireCount < 100) {
									taskCount.setText("" + expireCount);
								} else {
									taskCount.setText("99+");
								}
							}
						} else {
							taskCount.setVisibility(View.INVISIBLE);
						}
					} else if ((i == info.getGroup_users().size()) && canAddMember(info)) {
						layout.setVisibility(View.VISIBLE);
						taskCount.setVisibility(View.INVISIBLE);
						image.setImageResource(R.drawable.avatar_new);
						image.setRoleMarkVisible(false);
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openAddContactOrMember(activity, info.getGroup_id());
							}
						});
						name.setText("");
					} else {
						layout.setVisibility(View.INVISIBLE);
					}
				}
			}


			// The header shows the group name with its member count, e.g. "Sales (7)".
			String groupText = info.getGroup_name() + " (" + info.getGroup_users().size() + ")";

			holder.nameView.setText(groupText);

			return v;
		}

		public class ViewHolder {
			int rowCount;
			TextView nameView;
			RelativeLayout membersLayout;
			RelativeLayout nameRoot;
			ImageView expandIcon;
		}

	}

	/**
	 * Fetches expire counts for a "|"-joined id string off the main thread, then stores the
	 * results on the main thread and redraws the list.
	 */
	public class LoadTaskCountsTask extends AsyncTask<Void, Void, Void> {

		private P2PTaskCountList taskCountList = null; 
		private String userIds = null;

		public LoadTaskCountsTask(String userIds) {
			this.userIds = userIds;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the user from UserSession, while loadTaskCounts checks
			// GroupsBaseActivity.currentUser.
			UserProfile profile = UserSession.getCurrentUser();
			if (profile != null && !userIds.equals("")) {
				taskCountList = GroupApi.getP2PCountByGroupIds(profile.getId(), profile.getToken(), userIds);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Cleared before the response is checked, so a failed request still lets the next
			// scroll or resume start a new one.
			taskCountsTask = null;

			if (GroupsHelper.checkResponse(taskCountList, null, false)) {
				if (taskCountList.getData() != null) {
					for (P2PTaskCountItem item : taskCountList.getData()) {
						taskCounts.put(item.getUser_id(), item.getExpire_count());
						// Only users returned by the server are marked as loaded; requested users
						// missing from the response are asked for again on a later load.
						loadedUserIds.put(item.getUser_id(), item.getExpire_count());
					}
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
