/*
 * Shows each group in the tree under the "crm" special group as a list row that can expand to show
 * member avatars, MEMBERS_PER_ROW to a row. refreshGroups walks that tree depth-first into groups,
 * and on the first load it expands all of them when there are fewer than five. For an expanded
 * row, GroupMemberAdapter places member cells at absolute positions through fillMemberRows, then
 * binds users and an optional add-member cell. The RecyclerListener strips those cells from rows
 * going to scrap into recycledViews, from which fillMemberRows reuses them. A footer starts
 * department creation under a parent chosen by the user's manager rights. refreshData needs
 * onCreateView first, since the adapter is created there.
 */
package com.jalvenix.activity.fragment.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashSet;

public class OrganizationMemberFragment extends TabBaseFragment {

	/**
	 * Also serves as the threshold for auto-expanding groups on first load.
	 */
	private final static int MEMBERS_PER_ROW = 5;
	private LayoutInflater inflater = null;
	
	private ListView memberList = null;
	
	private GroupMemberAdapter adapter = null;
	
	private ArrayList<GroupInfo> groups = null;
	
	private String groupId = "";
	
	/**
	 * Keyed by group id rather than position, so expansion state survives refreshGroups clearing
	 * and refilling groups.
	 */
	private HashSet<String> expandedGroupIds = new HashSet<String>();
	
	private Button settingButton;
	
	/**
	 * Pool of detached member cells filled by the RecyclerListener and drained by fillMemberRows,
	 * so cells move between rows instead of being inflated again.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	
	private int groupBottomMargin = GroupsHelper.dpToPx(10.0F);
	
	@Override
	public void bind(GroupsBaseActivity activity,
			Object param, int tabId, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, tabId, pagerAdapter);
	}

	@Override
	public void refreshData(boolean force) {
		refreshGroups();
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		this.inflater = inflater;
		
		view = inflater.inflate(R.layout.page_crm_group_member, container, false);
		initViews(view);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when the host's pending request or depth equals this tab's id, clearing
		// the pending request so it is handled once.
		if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	
	private void addNewGroup()
	{
		// Organization managers create under the crm group, or under an empty parent id if that
		// group is missing; others use the last of their managed groups.
		if (GroupsBaseActivity.currentUser.isOrganizationManager())
		{
			GroupInfo companyInfo = GroupDataService.getInstance().getSpecialGroup("crm");
			String group_parent_id = "";
			if(companyInfo != null)
			{
				group_parent_id = companyInfo.getGroup_id();
			}
			ActivityLauncher.openCreateDepartment(activity, group_parent_id);
		}
		else
		{
			ArrayList<GroupInfo> manageGroups = GroupDataService.getInstance().getCompanyGroupInfo().getManagerGroups(GroupsBaseActivity.currentUser.getId());
			if(manageGroups.size() > 0)
			{
				GroupInfo group = manageGroups.get(manageGroups.size() - 1);
				String group_parent_id = group.getGroup_id();
				ActivityLauncher.openCreateDepartment(activity, group_parent_id);
			}
			else
			{
				showAddGroupFailDialog();
			}
		}
	}
	
	private void addFooter()
	{
		View view = inflater.inflate(R.layout.listarray_organization_add_new_group_item, null, false);
		final TextView addNewGroupTextView = (TextView) view.findViewById(R.id.add_new_group);
		addNewGroupTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
		            addNewGroup();
				}
		});
		memberList.addFooterView(view);	
	}
	
	private void collectGroups(GroupInfo group)
	{
		// A group whose id is already collected is skipped together with its subtree, so repeated
		// or cyclic child links cannot loop forever.
		if (group == null) return ;
		for (GroupInfo ginfo:groups)
		{
			if (ginfo.getGroup_id().equals(group.getGroup_id()))
				return ;
		}
		groups.add(group);
		for (GroupInfo sub:group.getChildGroups())
			collectGroups(sub);
	}
	
	private void initViews(View view)
	{
		memberList = (ListView) view.findViewById(R.id.member_list);
		addFooter();
		adapter = new GroupMemberAdapter();
		memberList.setAdapter(adapter);
		memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
			
			@Override
			public void onMovedToScrapHeap(View view) {
				GroupMemberAdapter.ViewHolder viewHolder = (GroupMemberAdapter.ViewHolder) view.getTag();
				// Only group rows carry a member root; the cells are moved into the pool and then
				// detached so they can be added to another row's root.
				if (viewHolder.memberRoot == null)
					return ;
				for (int i = 0; i < viewHolder.memberRoot.getChildCount(); i++)
					recycledViews.add(viewHolder.memberRoot.getChildAt(i));
				viewHolder.memberRoot.removeAllViews();
			}
		});
		
		settingButton = (Button) view.findViewById(R.id.setting_btn);
		settingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.chooseOrganizationForGroup(activity, 15, groupId, null);
			}
		});
		if (GroupsBaseActivity.currentUser.isOrganizationManager())
			settingButton.setVisibility(View.GONE);
		else
			settingButton.setVisibility(View.GONE);
	}
	
	private void refreshGroups()
	{
		boolean shouldAutoExpand = false;
		// groups is null only before the first refresh, so auto-expansion happens once and later
		// refreshes keep the user's choices.
		if (groups == null)
		{
			groups = new ArrayList<GroupInfo>();
			shouldAutoExpand = true;
		}
		else
			groups.clear();
		
		GroupInfo group = GroupDataService.getInstance().getSpecialGroup("crm");
		if(group != null)
			groupId = group.getGroup_id();
		collectGroups(group);
		// For example, three collected groups all start expanded, while five or more all start
		// collapsed.
		if (shouldAutoExpand && groups.size() < MEMBERS_PER_ROW)
		{
			for (GroupInfo ginfo:groups)
				expandedGroupIds.add(ginfo.getGroup_id());
		}
	}
	
	public class GroupMemberAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			if (groups == null)
				return 0;
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Counts cells as users plus one when an add cell shows, rounded up to whole rows: 7 users
		 * with the add cell gives 8 cells and 2 rows; no users and no add cell gives 0.
		 */
		private int rowCount(GroupInfo info)
		{
			int item_count = info.getGroup_users().size();
			if (canAddMember(info))
				item_count ++;
			return item_count%MEMBERS_PER_ROW == 0 ? item_count/MEMBERS_PER_ROW: item_count/MEMBERS_PER_ROW+1;
		}
		
		private boolean canAddMember(GroupInfo info)
		{
			// A "no_group" group and organization managers always get the add cell; anyone else
			// needs the role string "2" from getParentUserRole for the current user.
			boolean can = true;
			
			if (info.getGroup_special().equals("no_group"))
				can = true;
			else if (!GroupsBaseActivity.currentUser.isOrganizationManager()) //非负责人不显示添加操作
			{
				String roleString = info.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true);
				if (roleString == null || !roleString.equals("2"))
					can = false;
			}
			
			return can;			
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;
			final GroupInfo group = (GroupInfo) getItem(position);
			final int row_count = rowCount(group);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listarray_organization_members,
						null);
				holder = new ViewHolder();
				holder.groupNameView = (TextView) convertView.findViewById(R.id.group_name);
				holder.memberRoot = (RelativeLayout) convertView.findViewById(R.id.group_root);
				holder.nameRoot = (RelativeLayout) convertView.findViewById(R.id.group_name_root);
				holder.expandIcon = (ImageView)convertView
						.findViewById(R.id.expand_icon);
				holder.expandIcon.setVisibility(View.VISIBLE);
				holder.rowCount = row_count;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (expandedGroupIds.contains(group.getGroup_id())) { // 展开的
				// Cells are built only into an empty root, as in a new row or one the
				// RecyclerListener emptied on its way to scrap.
				if (holder.memberRoot.getChildCount() == 0)
					fillMemberRows(holder.memberRoot, row_count);
				holder.expandIcon.setImageResource(R.drawable.ic_more_press);
			}
			else
				holder.expandIcon.setImageResource(R.drawable.ic_more_nol);

			holder.nameRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The click flips this group's membership in the expanded set and its icon,
					// then notifies the adapter so every row is bound again with the new layout.
					if (expandedGroupIds.contains(group.getGroup_id())) {
						expandedGroupIds.remove(group.getGroup_id());
						holder.expandIcon.setImageResource(R.drawable.ic_more_nol);
					}
					else
					{
						expandedGroupIds.add(group.getGroup_id());
						holder.expandIcon.setImageResource(R.drawable.ic_more_press);
					}
					adapter.notifyDataSetChanged();
				}
			});

			// Collapsed groups and groups with zero rows hide the member area entirely.
			if (!expandedGroupIds.contains(group.getGroup_id()) || row_count == 0)
				holder.memberRoot.setVisibility(View.GONE);
			else
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.memberRoot.getLayoutParams();
				lp.bottomMargin = groupBottomMargin;
				holder.memberRoot.setLayoutParams(lp);
				holder.memberRoot.setVisibility(View.VISIBLE);
				// Walks every cell of every row: with 7 users, the add cell and 2 rows, cells 0 to
				// 6 show users, cell 7 shows the plus and cells 8 and 9 are hidden. It expects the
				// root to hold at least row_count times five children.
				for (int row_idx = 0; row_idx < row_count * MEMBERS_PER_ROW; row_idx ++)
				{
					final RelativeLayout section = (RelativeLayout) holder.memberRoot.getChildAt(row_idx);
					final ImageView avatarView = (CircleAvatar) section.findViewById(R.id.member_avatar);
					final TextView nameView = (TextView) section.findViewById(R.id.member_name);
					final TextView taskCountView = (TextView) section.findViewById(R.id.member_task_count);
					if (row_idx < group.getGroup_users().size())
					{
						final GroupUser user = group.getGroup_users().get(row_idx);
						section.setVisibility(View.VISIBLE);
						if(user != null)
						{
							// A null user gets the placeholder avatar, yet still receives the
							// click listener below with a null user.
							ImageLoader.getInstance().displayDisk(user.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull() , activity.imageCache);
							nameView.setText(user.getNickname());
						}
						else
							avatarView.setImageResource(R.drawable.avatar_null);
						
						avatarView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								ActivityLauncher.openUserInfo(activity, user);
							}
						});
						taskCountView.setVisibility(View.INVISIBLE);
					}
					else if (row_idx == group.getGroup_users().size() && canAddMember(group)) // 可以添加人的时候才显示加号
					{
						section.setVisibility(View.VISIBLE);
						taskCountView.setVisibility(View.INVISIBLE);
						avatarView.setImageResource(R.drawable.avatar_new);
						avatarView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								ActivityLauncher.openAddContactOrMember(activity, group.getGroup_id());
							}
						});
						nameView.setText("");
					}
					else
						section.setVisibility(View.INVISIBLE);
				}
			}
			
			// The title always shows the member count, like "name (7)", whether or not the row is
			// expanded.
			String groupName = group.getGroup_name()+" ("+group.getGroup_users().size()+")";
			holder.groupNameView.setText(groupName);

			return convertView;
		}
		
		public void fillMemberRows(RelativeLayout root, int rowCount)
		{
			// Each cell is one fifth of the width from GroupsHelper.getScreenWidth(activity, 60),
			// and a row is that square plus 30dp for the name below it.
			int sectionSize = GroupsHelper.getScreenWidth(activity, 60)/MEMBERS_PER_ROW;
			int rowHeight = sectionSize + GroupsHelper.dpToPx(30.0F);
			root.removeAllViews();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)root.getLayoutParams();
			lp.height = rowHeight * rowCount;
			root.setLayoutParams(lp);
			for (int row_idx = 0; row_idx < rowCount; row_idx ++)
			{
				for (int section_idx = 0; section_idx < MEMBERS_PER_ROW; section_idx ++)
				{
					RelativeLayout convertView = null;
					// Reuses the most recently pooled cell first and inflates only when the pool
					// is empty.
					if (recycledViews.size() != 0)
						convertView = (RelativeLayout) recycledViews.remove(recycledViews.size()-1);
					if (convertView == null)
						convertView = (RelativeLayout) inflater.inflate(R.layout.listarray_organization_member_item,
								null, false);
					
					CircleAvatar memberAvatar = (CircleAvatar) convertView
							.findViewById(R.id.member_avatar);
					
					ViewGroup.LayoutParams params = memberAvatar.getLayoutParams();
					params.width = sectionSize;
					params.height = sectionSize;
					memberAvatar.setLayoutParams(params);
					
					RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(sectionSize, rowHeight);
					// Cells are spaced by their size plus 10dp gaps: cell 2 sits at 2 sizes plus
					// 30dp, and row 1 sits one size plus 30dp down, matching rowHeight.
					rlParams.leftMargin = section_idx*sectionSize + GroupsHelper.dpToPx(10.0F) * (section_idx+1);
					rlParams.topMargin = row_idx*sectionSize + GroupsHelper.dpToPx(30.0F) * row_idx;
					
					convertView.setLayoutParams(rlParams);
					
					root.addView(convertView);
				}
			}
		}
		
		public class ViewHolder
		{
			TextView groupNameView;
			RelativeLayout nameRoot;
			RelativeLayout memberRoot;
			ImageView expandIcon;
			int rowCount;
		}
	}
	
	private void showAddGroupFailDialog()
	{
		// The button listener is empty; the positive button only closes the dialog.
		Resources res = activity.getResources();
			
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
		builder.setPositiveButton(res.getString(R.string.user_has_known), listener);
		builder.setTitle(res.getString(R.string.alarm_notification)).setMessage(res.getString(R.string.add_new_group_fail_prompt))
			.create().show();
		
		return ;
	}
}
