/*
 * Shows the avatars and names of a set of users in a five-column grid, in one of two modes. In
 * flat mode the users come from a list of IDs. In group mode each group gets its own list item,
 * with a header that counts how many of its users are in that ID list. onCreate calls
 * loadIntentData, which fills members, groups and groupSelectedCounts from intent extras, and then
 * initViews, which builds the ListView and adapter; the adapter relies on that state, so the order
 * matters. Member cells are shared through recycledRows: the recycler listener fills it and
 * fillRows takes from it.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class MemberListActivity extends GroupsBaseActivity {

	private ListView memberList;
	private MemberAdapter memberAdapter;

	private TextView titleText;
	private LinearLayout titleLeftBtn;

	private String titleName;

	private ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<>();
	private ArrayList<String> memberIds;

	private ArrayList<GroupInfoContent.GroupInfo> groups = new ArrayList<>();
	/**
	 * Fixed in loadIntentData before the adapter exists; the adapter and the recycler listener
	 * both cast view tags to the holder type of this mode.
	 */
	private boolean showGroups = false;

	/**
	 * Holds one string count for each non-null group, appended in the order of groups, and read by
	 * position in getView's header title.
	 */
	private ArrayList<String> groupSelectedCounts = new ArrayList<>();

	/**
	 * Pool of detached member cells. Scrapped list items give up their cells here and fillRows
	 * pops from the end, so cells are reused instead of inflated for every bind.
	 */
	private ArrayList<View> recycledRows = new ArrayList<>();
	private int rowBottomMargin = GroupsHelper.dpToPx(10);

	/**
	 * Drives the row count, the cell width and the number of cells bound per list item.
	 */
	private static final int COLUMNS_PER_ROW = 5;

	private void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(titleName);

		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		memberList = (ListView) findViewById(R.id.member_list);
		if (showGroups) {
			memberList.setBackgroundColor(0xFFEEEEEE);
		}
		memberAdapter = new MemberAdapter();
		memberList.setAdapter(memberAdapter);

		// When a list item is scrapped, its cells move into the pool, so the next item built by
		// fillRows can reuse them, whatever its position.
		memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (showGroups) {
					MemberAdapter.GroupHeaderHolder holder = (MemberAdapter.GroupHeaderHolder) view.getTag();
					if (holder != null && holder.groupRoot != null) {
						for (int i = 0; i < holder.groupRoot.getChildCount(); i++) {
							recycledRows.add(holder.groupRoot.getChildAt(i));
						}
						// Cells are detached only after being collected, because a view with a
						// parent cannot be added to another container.
						holder.groupRoot.removeAllViews();
					}
				} else {
					MemberAdapter.MemberGroupHolder holder = (MemberAdapter.MemberGroupHolder) view.getTag();
					if (holder != null && holder.groupRoot != null) {
						for (int i = 0; i < holder.groupRoot.getChildCount(); i++) {
							recycledRows.add(holder.groupRoot.getChildAt(i));
						}
						holder.groupRoot.removeAllViews();
					}
				}
			}
		});
	}

	private void loadIntentData() {

		titleName = getIntent().getStringExtra("INTENT_MEMBER_LIST_TITLE_KEY");
		// Null or empty titles fall back to a default label.
		if (titleName == null || titleName.equals("")) {
			titleName = "返回";
		}

		memberIds = new ArrayList<>();
		memberIds = getIntent().getStringArrayListExtra("INTENT_MEMBER_LIST_DATA_KEY");
		// Every ID yields an entry; an unknown ID gets a placeholder GroupUser, so members stays
		// the same length as memberIds.
		for (String user : memberIds) {
			GroupInfoContent.GroupUser u = GroupDataService.getInstance().getUserById(user);
			if (u != null) {
				members.add(u);
			} else {
				// If the user has been delete, we should also show it
				GroupInfoContent.GroupUser u2 = new GroupInfoContent.GroupUser();
				members.add(u2);
			}
		}
		
		// The selected recipients become a built-in group. It is added before the groups from
		// INTENT_GROUP_LIST_KEY, so it is shown first.
		ArrayList<String> selectedPepos = getIntent().getStringArrayListExtra("INTENT_MEMBER_SELECT_DATA_KEY");
		if(selectedPepos != null && !selectedPepos.isEmpty()){
			ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<>();
			for (String user : selectedPepos) {
				GroupInfoContent.GroupUser u = GroupDataService.getInstance().getUserById(user);
				if (u != null) {
					users.add(u);
				} else {
					// If the user has been delete, we should also show it
					new GroupInfoContent.GroupUser();
					users.add(u);
				}
			}
			GroupInfoContent.GroupInfo info = new GroupInfoContent.GroupInfo();
			info.setGroup_name("指定接收人");
			info.setGroup_users(users);
			groups.add(info);
		}

		ArrayList<String> groupIDs = new ArrayList<String>();
		groupIDs = getIntent().getStringArrayListExtra("INTENT_GROUP_LIST_KEY");

		if (groupIDs != null && !groupIDs.isEmpty()) {
			for (String groupID : groupIDs) {
				// Group IDs that findGroupInfo cannot resolve are skipped.
				GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupID);
				if (groupInfo != null) {
					groups.add(groupInfo);
				}
			}
		}

		// Any group switches to group mode. For each group, users whose ID is in memberIds are
		// counted; for example, 3 of a group's 7 users being in memberIds gives "3" and a header
		// "name (3/7)".
		if (groups != null && !groups.isEmpty()) {
			showGroups = true;
			for (GroupInfoContent.GroupInfo group : groups) {
				if(group != null){
					ArrayList<GroupInfoContent.GroupUser> groupUsers = group.getGroup_users();
					int groupSeletedCount = 0;
					if(groupUsers != null){
						for (GroupInfoContent.GroupUser user : groupUsers) {
							if (user != null && memberIds != null && memberIds.contains(user.getUser_id())) {
								groupSeletedCount++;
							}
						}
					}
					groupSelectedCounts.add(groupSeletedCount + "");
				}
			}
		} else {
			showGroups = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_list);
		loadIntentData();
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean loggedIn) {
	}

	public class MemberAdapter extends BaseAdapter {

		public class GroupHeaderHolder {
			private ImageView selectIcon;
			private TextView groupName;
			private RelativeLayout groupRoot;
			private LinearLayout groupNameRoot;
		}

		public class MemberGroupHolder {
			RelativeLayout groupDivider;
			RelativeLayout groupNameRoot;
			TextView groupName;
			ImageView expandIcon;
			RelativeLayout groupRoot;
		}

		/**
		 * In group mode there is one item per group. In flat mode a single item holds all members,
		 * and there are no items when the list is empty.
		 */
		@Override
		public int getCount() {
			if (showGroups) {
				if (groups != null) {
					return groups.size();
				} else {
					return 0;
				}
			} else {
				if (members.isEmpty()) {
					return 0;
				} else {
					return 1;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			if (showGroups) {
				if(groups.get(position) != null && groups.get(position).getGroup_users() != null){
					return groups.get(position).getGroup_users();
				}else{
					return new ArrayList<>();
				}
			}
			return members;
		}

		private int getMemberCount(int position) {
			if (showGroups) {
				return ((ArrayList) getItem(position)).size();
			}
			return members.size();
		}

		/**
		 * Ceiling division by five. For example, 12 members give 12 % 5 = 2, so 1 + 12 / 5 = 3
		 * rows; 10 members give 2 rows; 0 members give 0 rows.
		 */
		private int getRowCount(int position) {
			int nMember = 0;
			if (showGroups) {
				nMember = ((ArrayList) getItem(position)).size();
			} else {
				nMember = members.size();
			}
			return 0 == nMember % COLUMNS_PER_ROW ? nMember / COLUMNS_PER_ROW : 1 + nMember / COLUMNS_PER_ROW;
		}

		/**
		 * Rebuilds the container with nRow * 5 cells, taking each cell from recycledRows when one
		 * is available and inflating otherwise. Cell width is the value of
		 * GroupsHelper.getScreenWidth for 2 * 30, divided by five. Cell height adds 30dp to that
		 * width, to make room for the name under the square avatar.
		 */
		public void fillRows(RelativeLayout view, int nRow) {
			int cellWidth = (GroupsHelper.getScreenWidth(MemberListActivity.this, (2 * 30))) / COLUMNS_PER_ROW;

			int cellHeight = cellWidth + GroupsHelper.dpToPx(30);

			view.removeAllViews();
			// The cast needs the container to sit inside a LinearLayout; any other parent would
			// throw ClassCastException.
			LinearLayout.LayoutParams groupRootLp = (LinearLayout.LayoutParams) view.getLayoutParams();
			// The container height is set to fit all rows, since the cells are placed by margins
			// and not by the layout itself.
			groupRootLp.height = nRow * cellHeight;
			groupRootLp.bottomMargin = rowBottomMargin;
			view.setLayoutParams(groupRootLp);

			for (int i = 0; i < nRow; i++) {
				for (int j = 0; j < COLUMNS_PER_ROW; j++) {
					RelativeLayout memberItem = null;
					if (recycledRows.size() != 0) {
						memberItem = (RelativeLayout) recycledRows.remove(recycledRows.size() - 1);
					}

					if (memberItem == null) {
						memberItem = (RelativeLayout) MemberListActivity.this.getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null, false);
					}

					CircleAvatar image = (CircleAvatar) memberItem.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams lp = image.getLayoutParams();
					lp.width = cellWidth;
					lp.height = cellWidth;
					image.setLayoutParams(lp);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
					// Column j starts after j cells plus j + 1 gaps of 10dp. For example, with
					// cellWidth 100px and 10dp = 20px, column 2 starts at 200 + 60 = 260px. Row i
					// starts at i * cellHeight.
					params.leftMargin = cellWidth * j + GroupsHelper.dpToPx(10) * (j + 1);
					params.topMargin = cellWidth * i + GroupsHelper.dpToPx(30) * i;
					memberItem.setLayoutParams(params);

					view.addView(memberItem);
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * fillRows leaves exactly nRow * 5 children, in row-major order, so child i is row i / 5
		 * and column i % 5. The loop below binds child i to user i.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// each row holds COLUMNS_PER_ROW members
			int nRow = getRowCount(position);

			MemberGroupHolder memberGroupHolder = null;
			GroupHeaderHolder headerHolder = null;
			if (convertView == null) {
				if (showGroups) {
					convertView = getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
					headerHolder = new GroupHeaderHolder();
					headerHolder.selectIcon = (ImageView) convertView.findViewById(R.id.group_select_icon);
					headerHolder.selectIcon.setVisibility(View.GONE);
					headerHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
					headerHolder.groupRoot = (RelativeLayout) convertView.findViewById(R.id.group_root);
					headerHolder.groupNameRoot = (LinearLayout) convertView.findViewById(R.id.group_name_root);
					convertView.setTag(headerHolder);
				} else {
					convertView = getLayoutInflater().inflate(R.layout.listarray_organization_members, null);
					memberGroupHolder = new MemberGroupHolder();
					memberGroupHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
					memberGroupHolder.groupRoot = (RelativeLayout) convertView.findViewById(R.id.group_root);
					memberGroupHolder.groupNameRoot = (RelativeLayout) convertView.findViewById(R.id.group_name_root);
					memberGroupHolder.groupDivider = (RelativeLayout) convertView.findViewById(R.id.group_divider);
					memberGroupHolder.expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
					convertView.setTag(memberGroupHolder);
				}
			} else {
				if (showGroups) {
					headerHolder = (GroupHeaderHolder) convertView.getTag();
				} else {
					memberGroupHolder = (MemberGroupHolder) convertView.getTag();
				}
			}

			// The tag was cast to the holder type of the current mode, so only that mode's holder
			// is non-null here.
			if (showGroups) {
				fillRows(headerHolder.groupRoot, nRow);

				headerHolder.groupRoot.setVisibility(View.VISIBLE);
				String title = groups.get(position).getGroup_name() + " (" + groupSelectedCounts.get(position) + "/" + getMemberCount(position) + ")";
				headerHolder.groupName.setText(title);
			} else {
				fillRows(memberGroupHolder.groupRoot, nRow);

				memberGroupHolder.groupDivider.setVisibility(View.GONE);
				memberGroupHolder.groupNameRoot.setVisibility(View.GONE);
				memberGroupHolder.groupRoot.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < nRow * COLUMNS_PER_ROW; i++) {
				RelativeLayout targetLayout = null;
				if (showGroups) {
					targetLayout = (RelativeLayout) headerHolder.groupRoot.getChildAt(i);
				} else {
					targetLayout = (RelativeLayout) memberGroupHolder.groupRoot.getChildAt(i);
				}

				final ImageView relatedImage = (CircleAvatar) targetLayout.findViewById(R.id.member_avatar);
				final TextView relatedTextView = (TextView) targetLayout.findViewById(R.id.member_name);
				final ImageView signImage = (ImageView) targetLayout.findViewById(R.id.member_select_icon);

				// Cells beyond the member count, which only occur in the last row, are made
				// INVISIBLE.
				if (i < getMemberCount(position)) {
					final GroupInfoContent.GroupUser user = ((ArrayList<GroupInfoContent.GroupUser>) getItem(position)).get(i);
					targetLayout.setVisibility(View.VISIBLE);
					// check user id
					if (user == null || user.getUser_id().equals("")) {
						relatedImage.setImageResource(R.drawable.avatar_null);
						relatedTextView.setText("已删除用户");
					} else {
						ImageLoader.getInstance().displayDisk(user.getAvatar(), relatedImage, DefaultBitmaps.getAvatarNull(), imageCache);
						relatedTextView.setText(user.getNickname());
						// Only in group mode does each user get a mark, showing whether their ID
						// is in memberIds; flat mode hides it.
						if (showGroups) {
							signImage.setVisibility(View.VISIBLE);
							if (memberIds != null && memberIds.contains(user.getUser_id())) {
								signImage.setImageResource(R.drawable.icon_selection_responsible);
							} else {
								signImage.setImageResource(R.drawable.icon_no_selection_responsible);
							}
						} else {
							signImage.setVisibility(View.GONE);
						}
					}

					// The listener is set again on every bind and captures this user, so a reused
					// cell never opens the profile of the user it showed before.
					relatedImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (user != null && !user.getUser_id().equals("")) {
								ActivityLauncher.openUserInfo(MemberListActivity.this, user);
							}
						}
					});
				} else {
					targetLayout.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}
}
