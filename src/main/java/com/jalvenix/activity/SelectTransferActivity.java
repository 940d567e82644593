/*
 * Lets the user pick receivers from a list of owner user IDs passed in the launching intent, then
 * returns the chosen IDs to the caller. onCreate reads the intent extras, initViews wires the
 * title bar, token field, search cover and both list adapters, and initGroupList then builds one
 * group from the owner IDs, or shows a footer hint when there are none. Selection lives in
 * selectedUserMap, which both adapters read to draw their select icons; tokenEditView mirrors it
 * as tokens. Each select and deselect path updates the map and the tokens together, then refreshes
 * both adapters. initViews must run before initGroupList, because initGroupList uses
 * memberListView and the adapters it creates.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.EditTokenView.TokenItem;
import com.jalvenix.custom.EditTokenView.TokenListener;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectTransferActivity extends GroupsBaseActivity {

	/**
	 * Passed as the options argument to every ImageLoader.displayDisk call in both adapters.
	 */
	public ImageCache imageOptions = new ImageCache();
	/**
	 * Data of memberAdapter: it stays empty when there are no owners, otherwise initGroupList puts
	 * exactly one GroupInfo in it.
	 */
	private ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();
	/**
	 * Keyed by user id, so a user can be selected at most once; HashMap order is unspecified, so
	 * the order of the returned ID list is too.
	 */
	private HashMap<String, GroupUser> selectedUserMap = new HashMap<String, GroupUser>();
	
	/**
	 * Cells per grid row; fillRows also divides the usable screen width by it to size each cell.
	 */
	private static final int COLUMNS = 5;
	/**
	 * Read once in onCreate and never changed, so every row is bound under the same mode.
	 */
	private int chooseMode;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_ORGANIZATION = 1;
	
	//选择成员个数为1，多个，不限制
	public static final int MODE_LIMITED_COUNT = 6;
	//只能选择有电话号码的成员
	public static final int MODE_REQUIRE_PHONE = 7;
	private TextView memberInfoView;
	/**
	 * initViews and initGroupList call length() on it, so the launching intent is expected to
	 * supply it.
	 */
	private String targetUserName;
	/**
	 * Appended right after the highlighted target name in the member_info_show text.
	 */
	private String groupArrayName;

	// TitleBar
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;

	// User Manager
	private EditTokenView tokenEditView;
	private LinearLayout topLayout;
	private ListView memberListView;
	private GroupMemberAdapter memberAdapter = null;

	// Search
	private RelativeLayout searchCover;
	private LinearLayout searchLeftButton;
	private LinearLayout searchRightButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private ListView searchListView;
	private ContactAdapter contactAdapter = null;
	/**
	 * Owners resolved in initGroupList; the same list instance becomes the single group's user
	 * list, so the grid and the search results draw from one list.
	 */
	private ArrayList<GroupUser> allUsers = new ArrayList<GroupUser>();
	/**
	 * Rebuilt by filterContacts and shown by contactAdapter; it stays empty until the search cover
	 * first runs a filter.
	 */
	private ArrayList<GroupUser> filteredUsers = new ArrayList<GroupUser>();
	private ArrayList<String> groupUserIdList = null;
	/**
	 * Null or empty makes initGroupList show the hint footer instead of a member grid.
	 */
	private ArrayList<String> ownerIds = null;
	/**
	 * Pool of grid cell views: the RecyclerListener fills it from scrapped list rows, and fillRows
	 * takes from its end before inflating new cells.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	/**
	 * Besides capping selectUser in MODE_LIMITED_COUNT, -1 is the only value that makes a group
	 * header clickable for select-all in getView.
	 */
	private int maxCount = 1;//-1:不限制；可选最大数

	/**
	 * Applied by fillRows as the bottom margin of every group grid.
	 */
	private int rowBottomMargin = GroupsHelper.dpToPx(10);

	/**
	 * Intentionally empty: this screen does nothing when the current user changes.
	 */
	@Override
	public void onCurrentUserChanged(boolean freezed) {
	}

	/**
	 * In MODE_LIMITED_COUNT with maxCount 1, a new tap replaces the earlier pick, because map and
	 * tokens are cleared first. With maxCount 3 and three users already picked, a toast shows and
	 * nothing changes, even if the tapped user is one of the three. With maxCount -1 the size can
	 * never equal it, so there is no cap.
	 */
	private void selectUser(final GroupUser user) {
		// 最大可配置数
		if (chooseMode == MODE_LIMITED_COUNT) {
			if (maxCount == 1) {
				selectedUserMap.clear();
				tokenEditView.clear();
			} else if (maxCount == selectedUserMap.size()) {
				GroupsHelper.showToast("最多能选择" + maxCount + "位成员", 10);
				return;
			}
		}
		// An already selected user is not added again, but both adapters are still refreshed
		// below.
		if (!selectedUserMap.containsKey(user.getUser_id())) {
			// The phone check applies only in MODE_REQUIRE_PHONE; other modes accept users without
			// a phone number.
			if (chooseMode == MODE_REQUIRE_PHONE) {
				//是选择成员，没有手机号码不能选择
				if (TextUtils.isEmpty(user.getPhoneno())) {
					GroupsHelper.showToast("该联系人无可用电话号码", 10);
					return;
				}
			}
			// The map is updated before the token so that the map and tokenEditView stay in step.
			selectedUserMap.put(user.getUser_id(), user);
			addToken(user);
		}
		// Both lists are refreshed so the grid icon and the search-row icon agree with the map.
		memberAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list built from the map's values, so a caller can change it without touching
	 * the selection.
	 */
	private ArrayList<GroupUser> getSelectedUsers(){
        ArrayList<GroupUser> userList = new ArrayList<GroupUser>();
		GroupUser user;
		Iterator<String> iterator = selectedUserMap.keySet().iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			user = selectedUserMap.get(id);
			userList.add(user);
		}
		return userList;
	}

	/**
	 * Called once from onCreate. With no owners it only adds the hint footer, so the grid shows no
	 * group. Otherwise it resolves each ID, skips IDs for which GroupDataService returns null, and
	 * wraps the users in one GroupInfo.
	 */
	private void initGroupList() 
	{
		if(ownerIds == null || ownerIds.isEmpty())
		{
			// 友情提示
			View footView = View.inflate(GroupsBaseActivity.topActivity,
					R.layout.transfer_foot_view, null);
			// The footer is added once, since this method runs only from onCreate.
			memberListView.addFooterView(footView);//只有没有组织架构的时候 才提示
			TextView foot_view_option = (TextView) footView
					.findViewById(R.id.transfer_footview_option);
			String is_responsible_exit_option = "很抱歉，当前并未在组织架构中找到与" + targetUserName
					+ "具有相同部门的成员，请到“同事”中将承接人添加到以上部门";

			SpannableString csbuilder = new SpannableString(
					is_responsible_exit_option);
			// The highlight starts at 17 because the fixed prefix before targetUserName is 17
			// characters long; any change to that prefix text must change this offset too.
			csbuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 17,
					17 + targetUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			foot_view_option.setText(csbuilder);
			
		}
		else if(ownerIds != null)
		{
			// A duplicated ID in ownerIds adds the same user twice to allUsers, although the map
			// still lets it be selected only once.
			for(String userId : ownerIds)
			{
				GroupUser user  = GroupDataService.getInstance().getUserById(userId);
				if(user != null)
				{
					allUsers.add(user);
				}
			}			
			// Only the user list is set on this GroupInfo.
			GroupInfo info = new GroupInfo();
			// Shares the allUsers instance rather than a copy.
			info.setGroup_users(allUsers);
			groupList.add(info);
			
		}
		// filteredUsers is still empty here, so the search list shows nothing until filterContacts
		// runs.
		memberAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns true for a group with no users, because the loop never runs.
	 */
	private boolean isGroupAllSelected(GroupInfo groupInfo) {
		for (GroupUser user : groupInfo.getGroup_users()) {
			if (!selectedUserMap.containsKey(user.getUser_id())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the token before the map entry; for a user who is not selected it changes nothing
	 * but still refreshes both lists.
	 */
	private void deselectUser(final GroupUser user) {

		if (selectedUserMap.containsKey(user.getUser_id())) {
			tokenEditView.removeToken(user.getUser_id());
			selectedUserMap.remove(user.getUser_id());
		}
		memberAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Reached only from a header click, which getView wires only when maxCount is -1, so no count
	 * limit applies. In MODE_REQUIRE_PHONE, users without a phone number are skipped and gathered,
	 * and one toast names them all at the end.
	 */
	private void selectGroup(final GroupInfo group) {
		ArrayList<GroupUser> singleTaskNoPhones = null;
		for (GroupUser user : group.getGroup_users()) {
			if (!selectedUserMap.containsKey(user.getUser_id())) {
				if (chooseMode == MODE_REQUIRE_PHONE) {
					//是选择成员，没有手机号码不能选择
					if (TextUtils.isEmpty(user.getPhoneno())) {
						// Created lazily, so null afterwards means every unselected user had a
						// phone number.
						if (singleTaskNoPhones == null) {
							singleTaskNoPhones = new ArrayList<GroupUser>();
						}
						singleTaskNoPhones.add(user);
						continue;
					}
				}
				selectedUserMap.put(user.getUser_id(), user);
				addToken(user);
			}
		}
		memberAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
		// The toast comes after the refresh, so the newly picked users are already shown as
		// selected.
		if (chooseMode == MODE_REQUIRE_PHONE && singleTaskNoPhones != null) {
			GroupsHelper.showToast(
					GroupsHelper.joinNicknames(singleTaskNoPhones)
							+ "无可用电话号码", 10);
		}
	}

	/**
	 * Removes only the group members that are currently selected, leaving other selections alone.
	 */
	private void deselectGroup(final GroupInfo group)
	{
		for (GroupUser user : group.getGroup_users()) {
			if (selectedUserMap.containsKey(user.getUser_id())) {
				
				tokenEditView.removeToken(user.getUser_id());
				selectedUserMap.remove(user.getUser_id());
			}
		}
		memberAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Guarded by user id, so calling it for a user who already has a token adds no duplicate.
	 */
	public void addToken(GroupUser user) 
	{
		if (!tokenEditView.hasToken(user.getUser_id())) 
		{
			TokenItem token = new TokenItem();
			token.setName(user.getNickname());
			// The GroupUser is stored as the tag because the TokenListener callbacks cast the tag
			// back to GroupUser.
			token.setTag(user);
			token.setId(user.getUser_id());
			tokenEditView.addToken(token);
		}
	}

	public class HeaderHolder {
		TextView nameText;
		ImageView selectIcon;
		LinearLayout headerLayout;
		RelativeLayout rowLayout;
		int rowCount;
	}

	/**
	 * One list row per GroupInfo: a header, plus a RelativeLayout grid whose cells are placed
	 * absolutely by their margins.
	 */
	public class GroupMemberAdapter extends BaseAdapter {

		public class GroupHolder {
			TextView nameText;
			ImageView selectIcon;
			LinearLayout headerLayout;
			RelativeLayout rowLayout;
			int rowCount;
		}

		private int getRowCount(GroupInfo group) {
			int count = group.getGroup_users().size();
			// Always leaves at least one spare cell for the add tile. For example, 7 users give 2
			// rows, 10 users give 3 rows, and an empty group gives 1 row.
			return count / COLUMNS + 1;
		}

		/**
		 * True for a group whose special value is "no_group", for an organization manager, or when
		 * the current user's parent role in the group is "2"; a null role gives false.
		 */
		private boolean canAddMember(GroupInfo gi) {
			if (gi.getGroup_special().equals("no_group")) {
				return true;
			}
			if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
				return true;
			}
			String role = gi.getParentUserRole(GroupsBaseActivity.currentUser.getId(), true);
			if (role == null || !role.equals("2")) {
				return false;
			}
			return true;
		}

		/**
		 * Cell width is the usable screen width divided by COLUMNS, and cell height adds 30dp for
		 * the name. For example, if getScreenWidth returns 600 px, each cell is 120 px wide.
		 */
		public void fillRows(RelativeLayout grid, int rowCount) {
			int itemWidth = GroupsHelper.getScreenWidth(SelectTransferActivity.this, 60) / COLUMNS;
			int itemHeight = itemWidth + GroupsHelper.dpToPx(30);
			// Any children still present here are dropped rather than pooled; the RecyclerListener
			// normally empties the grid before a row is reused.
			grid.removeAllViews();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid
					.getLayoutParams();
			params.height = rowCount * itemHeight;
			params.bottomMargin = rowBottomMargin;
			grid.setLayoutParams(params);
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < COLUMNS; c++) {
					RelativeLayout row = null;
					// Takes the most recently pooled cell first and inflates a new one only when
					// the pool is empty.
					if (recycledViews.size() != 0) {
						row = (RelativeLayout) recycledViews.remove(recycledViews
								.size() - 1);
					}
					if (row == null) {
						row = (RelativeLayout) getLayoutInflater().inflate(
								R.layout.listarray_organization_member_item, null,
								false);
					}
					CircleAvatar avatarView = (CircleAvatar) row
							.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams avatarParams = avatarView
							.getLayoutParams();
					avatarParams.width = itemWidth;
					avatarParams.height = itemWidth;
					avatarView.setLayoutParams(avatarParams);

					// Each cell gets fresh params, since its position comes entirely from its
					// margins.
					RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
							itemWidth, itemHeight);
					// Column c sits after c cell widths and c+1 gaps of 10dp, so column 0 starts
					// 10dp from the left edge.
					rowParams.leftMargin = c * itemWidth + GroupsHelper.dpToPx(10) * (c + 1);//每个item 的左边距
					// This equals r times itemHeight, so rows stack with no gap and the whole grid
					// fits in the height of rowCount * itemHeight set above.
					rowParams.topMargin = r * itemWidth + GroupsHelper.dpToPx(30) * r;//每个item 的上边距
					row.setLayoutParams(rowParams);
					grid.addView(row);
				}
			}
		}

		public int getCount() 
		{
			return groupList == null ? 0 : groupList.size();
		}

		public Object getItem(int position) {
			return groupList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The grid is refilled on every call, both fresh and recycled, because groups differ in
		 * size. Cell i shows user i while i is below the user count. The cell at exactly the user
		 * count becomes an add tile in normal or organization mode when canAddMember allows it;
		 * all other cells are hidden.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			final GroupInfo group = (GroupInfo) getItem(position);
			GroupHolder holder;
			int rowCount = getRowCount(group);
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_select_group_user_head, null);
				holder = new GroupHolder();
				holder.nameText = (TextView) view.findViewById(R.id.group_name);
				holder.rowLayout = (RelativeLayout) view
						.findViewById(R.id.group_root);
				holder.headerLayout = (LinearLayout) view
						.findViewById(R.id.group_name_root);
				holder.selectIcon = (ImageView) view
						.findViewById(R.id.group_select_icon);

				fillRows(holder.rowLayout, rowCount);

				holder.rowCount = rowCount;

				view.setTag(holder);

			} else {
				holder = (GroupHolder) view.getTag();
				fillRows(holder.rowLayout, rowCount);
			}
			// getChildAt(i) relies on fillRows having added exactly rowCount * COLUMNS cells in
			// row order.
			for (int i = 0; i < rowCount * COLUMNS; i++) {
				final RelativeLayout item = (RelativeLayout) holder.rowLayout
						.getChildAt(i);
				CircleAvatar avatarView = (CircleAvatar) item
						.findViewById(R.id.member_avatar);
				TextView memberNameView = (TextView) item
						.findViewById(R.id.member_name);
				ImageView iconView = (ImageView) item
						.findViewById(R.id.member_select_icon);
				// Reset on each bind because a reused cell may last have been an add tile, which
				// hides this icon.
				iconView.setVisibility(View.VISIBLE);
				if (i < group.getGroup_users().size()) {
					final GroupUser user = group.getGroup_users().get(i);
					item.setVisibility(View.VISIBLE);
					if (user != null) {
						ImageLoader
								.getInstance()
								.displayDisk(user.getAvatar(),avatarView,
										DefaultBitmaps.getAvatarNull(),
										imageOptions);
						memberNameView.setText(user.getNickname());

						
					} else {
						avatarView.setImageResource(R.drawable.avatar_null);
					}
					
					// Tapping the avatar toggles the user's selection.
					avatarView.setOnClickListener(new OnClickListener() {

						public void onClick(View v) 
						{
							if (selectedUserMap.containsKey(user.getUser_id())) {
								deselectUser(user);
							} else {
								selectUser(user);
							}
						}
					});
					
					// The icon is drawn from the map, so it changes only when the adapter is
					// refreshed.
					if (selectedUserMap.containsKey(user.getUser_id()))
					{
							iconView.setImageResource(R.drawable.icon_selection_responsible);
					} else {
							iconView.setImageResource(R.drawable.icon_no_selection_responsible);
					}

				} else if (i == group.getGroup_users().size()
						&& (chooseMode == MODE_NORMAL || chooseMode == MODE_ORGANIZATION)
						&& canAddMember(group)) {
					// Shown as the add tile; tapping it opens the invite screen for this group's
					// id.
					item.setVisibility(View.VISIBLE);
					avatarView.setImageResource(R.drawable.avatar_new);
					iconView.setVisibility(View.INVISIBLE);
					avatarView.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							ActivityLauncher.openInviteContact(
									SelectTransferActivity.this, group.getGroup_id());
						}
					});
					memberNameView.setText("");
				}
				else {
					// INVISIBLE keeps the cell's space, so the grid keeps the height that fillRows
					// set.
					item.setVisibility(View.INVISIBLE);
				}
			}
			
			// The header row is hidden when the only group has an empty id.
			if(groupList.size() == 1 && groupList.get(0).getGroup_id().equals(""))
			{//设置不显示头
				holder.headerLayout.setVisibility(View.GONE);
			}
			else 
			{
				holder.headerLayout.setVisibility(View.VISIBLE);
			}

			if (group != null) {
				holder.nameText.setText(group.getGroup_name());

				if (isGroupAllSelected(group)) {
					holder.selectIcon
							.setImageResource(R.drawable.icon_all_selection_responsible);
					// The header's tag holds the all-selected state, which the click listener
					// reads to choose between deselecting and selecting the group.
					holder.headerLayout.setTag(true);
				} else {
					holder.selectIcon
							.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
					holder.headerLayout.setTag(false);
				}
				// maxCount is fixed in onCreate, so either every header gets this listener or none
				// does.
				if (maxCount == -1)//全选
				{
					holder.headerLayout.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if ((Boolean) v.getTag()) {
								deselectGroup(group);
							} else {
								selectGroup(group);
							}
							notifyDataSetChanged();			
						}
					});
					
				}
			}

			return view;
		}

	}

	/**
	 * Backs the search list over filteredUsers; tapping a row toggles that user's selection in the
	 * same map the grid uses.
	 */
	public class ContactAdapter extends BaseAdapter
	{

		public class ContactHolder {
			ImageView avatarView;
			TextView nameView;
			TextView infoView;
			ImageView selectIcon;
			RelativeLayout frontLayout;
			TextView selectHintView;
			TextView operateHintView;
		}

		public int getCount() {
			return filteredUsers == null ? 0 : filteredUsers.size();
		}

		public Object getItem(int position) {
			return filteredUsers == null ? null : filteredUsers.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup root) {
			ContactHolder holder;
			if (view == null) 
			{
				view = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ContactHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.contact_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.contact_name);
				holder.infoView = (TextView) view.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) view
						.findViewById(R.id.contact_select_icon);
				holder.frontLayout = (RelativeLayout) view.findViewById(R.id.front);
				holder.selectHintView = (TextView) view
						.findViewById(R.id.contact_select_hint);
				holder.operateHintView = (TextView) view
						.findViewById(R.id.contact_operate_hint);
				view.setTag(holder);
			} else {
				holder = (ContactHolder) view.getTag();
			}
			final GroupUser user = (GroupUser) getItem(position);
			holder.nameView.setText(user.getNickname());
			// The group hint is shown as the row's second line of text.
			holder.infoView.setText(user.getGroup_hint());

			ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatarView, DefaultBitmaps.getAvatarNull(), imageOptions);

			// operate hint:
			holder.selectHintView.setVisibility(View.GONE);
			// Neither hint view is used on this screen, so both are hidden on every bind.
			holder.operateHintView.setVisibility(View.GONE);

			holder.selectIcon.setVisibility(View.VISIBLE);
			if (selectedUserMap.containsKey(user.getUser_id())) {
				
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_select);
				
			} else {
				
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_unselect);
				
			}

			// The whole front layout is the tap target for toggling the row's user.
			holder.frontLayout.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if (selectedUserMap.containsKey(user.getUser_id())) 
					{
						deselectUser(user);
					}
					else 
					{
						selectUser(user);
					}
				}
			});

			return view;
		}
	}
	
	/**
	 * Only the positive button deselects; the negative button just closes the dialog and leaves
	 * the selection alone.
	 */
	public void confirmRemove(final GroupUser user){
		DialogHelper.createTitledDialog(this,  "确定移除\"" + user.getNickname()
				+ "\"?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialoginterface, int i) 
			{
				deselectUser(user);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialoginterface, int i) {
			}
		}).create().show();
	}

	/**
	 * Must run after setContentView and after the extras are read, since it uses targetUserName
	 * and groupArrayName.
	 */
	public void initViews() 
	{
		memberInfoView = (TextView)findViewById(R.id.member_info_show);
		
		SpannableString csbuilder = new SpannableString(
				targetUserName + groupArrayName);
		// Only the target name, indices 0 up to its length, is colored; groupArrayName keeps the
		// default color.
		csbuilder.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
				targetUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		memberInfoView.setText(csbuilder);
		// TitleBar
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				// With nothing selected, this still returns an empty ID list to the caller.
				ArrayList<GroupUser> userList = getSelectedUsers();
				ArrayList<String> userIdList = new ArrayList<String>();
				for(GroupUser user : userList)
				{
					userIdList.add(user.getUser_id());
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("INTENT_TRANFER_USER_ID_KEY", userIdList);
				// The caller has to look for result code 71, not RESULT_OK.
				setResult(71, data);
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("选择接收人");
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		tokenEditView = (EditTokenView) findViewById(R.id.token_root);
		topLayout = (LinearLayout) findViewById(R.id.top_root);
		memberListView = (ListView) findViewById(R.id.member_list);
		// The token field takes no typing; tapping it opens the search cover instead.
		tokenEditView.hideInput();
		tokenEditView.setRootClickListener(new OnClickListener() {

			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				// An empty filter puts every user from allUsers into the search list.
				filterContacts("");
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(SelectTransferActivity.this,
						searchEdit);
			}
		});
		tokenEditView.setTokenListener(new TokenListener() {

			@Override
			public void onTokenDeleted(Object tag) {
				if (tag instanceof GroupUser) {
					confirmRemove((GroupUser) tag);
					memberAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onTextChanged(String text) {
				filterContacts(text);
			}

			@Override
			public void onDefaultTokenClicked() {
			}

			@Override
			public void onTokenClicked(Object token) {
				// The cast relies on every token's tag being the GroupUser set in addToken.
				final GroupUser user = (GroupUser) token;
				confirmRemove(user);
			}
		});
		// Posted so it runs after the current message; it rebuilds tokens for any users already in
		// the map, and addToken skips those that already have one.
		tokenEditView.post(new Runnable(){
			public void run() 
			{
				if(!selectedUserMap.isEmpty())
				{
					ArrayList<GroupUser> selectedUserList = getSelectedUsers();
					GroupUser user;
					for(Object object:selectedUserList)
					{
						if (object instanceof GroupUser) {
							user = (GroupUser)object;
							addToken(user);
						}
					}
				}
			}
		});
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		// The search cover starts hidden and opens only through the token field's root click.
		searchCover.setVisibility(View.GONE);
		searchLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		// Hidden, so the right button is the visible way to close the search cover; both buttons
		// act the same way.
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(SelectTransferActivity.this,
						searchEdit);
			}
		});
		searchRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		searchRightButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(SelectTransferActivity.this,
						searchEdit);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				searchEdit.setText("");
				filterContacts("");
			}
		});
		searchListView = (ListView) findViewById(R.id.search_list);
		// The adapters are created here, and select, deselect and initGroupList all notify them,
		// so those must not run before this point.
		contactAdapter = new ContactAdapter();
		searchListView.setAdapter(contactAdapter);
		memberAdapter = new GroupMemberAdapter();
		memberListView.setAdapter(memberAdapter);

		// When a group row is scrapped, its cells move into recycledViews and the grid is emptied,
		// so the next fillRows reuses them instead of inflating new ones.
		memberListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				GroupMemberAdapter.GroupHolder holder = (GroupMemberAdapter.GroupHolder) view.getTag();
				if (holder.rowLayout != null) {
					for (int i = 0; i < holder.rowLayout.getChildCount(); i++) {
						recycledViews.add(holder.rowLayout.getChildAt(i));
					}
					holder.rowLayout.removeAllViews();
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Runs on every edit, including the setText("") calls that clear the search box.
				filterContacts(s.toString());
			}
		});
	}

	/**
	 * Empty text copies every user. Otherwise it does a case-insensitive substring match against
	 * nickname, then email, then phone; because of the else-if chain, each user is added at most
	 * once. For example, "li" matches a nickname "Lily" and stops there. Note that the match uses
	 * getPhone, while the phone requirement in selection uses getPhoneno.
	 */
	public void filterContacts(String text) {
		filteredUsers.clear();
		if (text.equals("")) {
			filteredUsers.addAll(allUsers);
		} else {
			for (GroupUser user : allUsers) {
				if (user.getNickname().toLowerCase()
						.contains(text.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getEmail().toLowerCase()
						.contains(text.toLowerCase())) {
					filteredUsers.add(user);
				} else if (user.getPhone().toLowerCase()
						.contains(text.toLowerCase())) {
					filteredUsers.add(user);
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the extras, defaulting to MODE_NORMAL and a maxCount of 1; it then calls initViews
	 * before initGroupList, the order those two need.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_transfer);
		Intent intent = getIntent();
		ownerIds = intent.getStringArrayListExtra("INTENT_JOB_OWNERS_KEY");
		groupUserIdList = intent.getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		targetUserName = intent.getStringExtra("INTENT_GROUP_USER_NAME");
		groupArrayName = intent.getStringExtra("INTENT_GROUP_ARRARY_NAME");
		chooseMode = intent.getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", MODE_NORMAL);
		maxCount = intent.getIntExtra("INTENT_GROUP_USER_COUNT_KEY", 1);
		initViews();
		initGroupList();
	}

}
