/*
 * Lets the user choose who a task is assigned to: members of a group, the group's sub-groups, or
 * an outside friend reached through a WeChat or QQ share. onCreate reads the job, message, file
 * and owner extras from the intent and looks up the group and its sub-groups. initViews wires the
 * list, the token box and the title buttons, and loadData("") fills the list through refreshList,
 * which puts members into alphabetic sections inside MemberAdapter. Tapping a member adds or
 * removes them in selectedUsers and in the token box, and both must be changed together. The done
 * button then does one of three things: it creates a new task from a chat or discussion through
 * CreateAndModifyTask, it hands the owners back to the caller for a job that does not exist yet,
 * or it posts the new owners with AssignTask.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.CreateAndModifyTask.TaskCallback;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.AddMemberContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.EditTokenView.TokenItem;
import com.jalvenix.custom.EditTokenView.TokenListener;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;
import app.text.CharKind;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class JobAddMemberActivity extends GroupsBaseActivity {

	private String groupId;
	private UITableView memberList;
	private MemberAdapter adapter;
	private LinearLayout leftButton;
	private TextView titleText;
	private LinearLayout rightButton;
	private EditTokenView tokenView;

	/**
	 * Row view types used by MemberAdapter. TYPE_COUNT is the number of types for
	 * getViewTypeCount, and getItemViewType also returns it when a position falls outside every
	 * section.
	 */
	private static final int TYPE_TABLE = 0;
	private static final int TYPE_TRANSPARENT = 1;
	private static final int TYPE_USER = 2;
	private static final int TYPE_GROUP = 3;
	private static final int TYPE_THIRD_SITE = 4;
	private static final int TYPE_COUNT = 5;

	private GroupInfoContent.GroupInfo groupInfo = null;
	/**
	 * Rebuilt on every loadData from copies made by copyMembers, so the disable flag set there
	 * never touches the group objects held by GroupDataService.
	 */
	private ArrayList<GroupInfoContent.GroupUser> groupUsers = null; // 成员数据
	private ArrayList<GroupInfoContent.GroupInfo> groupInfos = null;

	private static final String OTHER_LABEL = "其他";
	/**
	 * The order of this array is the order of the member sections on screen, so names that start
	 * with a non-letter, filed under OTHER_LABEL, come after Z.
	 */
	private static String[] INDEX_LETTERS = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", OTHER_LABEL };
	/**
	 * Cleared at the start of each refreshList and refilled from the members that match the query.
	 */
	private HashMap<String, ArrayList<GroupInfoContent.GroupUser>> sectionMap = new HashMap<String, ArrayList<GroupInfoContent.GroupUser>>(); // 拼音与数据的Map
	/**
	 * Owners the job already has, taken from the intent and never null after onCreate. isOwner
	 * reads it, and it grows when owners are added locally, by AssignTask or by a share.
	 */
	private ArrayList<GroupInfoContent.GroupUser> ownerList = null;
	/**
	 * Current picks. Membership is tested by user_id, not by object identity, so a copy of a user
	 * counts as the same pick.
	 */
	private ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList<GroupInfoContent.GroupUser>();
	/**
	 * An empty jobId means the job has not been saved yet, so the done button returns owners to
	 * the caller instead of calling the server.
	 */
	private String jobId = "";
	private String jobContent = "";
	private boolean isP2P = false;
	/**
	 * A non-empty msgId means a new task is created from a message. The value TASK_FROM_DISCUSS
	 * selects the discussion path.
	 */
	private String msgId = "";
	private String fileUrl = "";
	private String fileLength = "";
	/**
	 * Only the value "1" triggers the scope dialog before owners are posted.
	 */
	private String cycleEnabled = "";
	private String fileId = "";
	private FileContent fileContent;
	/**
	 * Sent back to the caller and used for shares. AssignWeixinTask replaces it with the task id
	 * the server returns.
	 */
	private String jobShareId = "";

	/**
	 * Joins the ids with "|". For ids a and b the builder holds "a|b|" and deleteCharAt trims it
	 * to "a|b". A null or empty list returns "", and the size check keeps deleteCharAt off an
	 * empty builder, where index -1 would throw.
	 */
	private String joinUserIds(ArrayList<GroupInfoContent.GroupUser> users) {
		StringBuilder builder = new StringBuilder();
		if (users != null && users.size() != 0) {
			for (GroupUser user : users) {
				builder.append(user.getUser_id());
				builder.append("|");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * Makes fresh user objects from the group's users. Each copy gets the group name as group_hint
	 * and starts unselected. A null group or a null user list gives an empty list.
	 */
	private ArrayList<GroupInfoContent.GroupUser> copyMembers(GroupInfoContent.GroupInfo groupInfo) {
		ArrayList<GroupInfoContent.GroupUser> copies = new ArrayList<GroupInfoContent.GroupUser>();
		if (groupInfo != null && groupInfo.getGroup_users() != null) {
			for (GroupInfoContent.GroupUser user : groupInfo.getGroup_users()) {
				GroupInfoContent.GroupUser temp = new GroupInfoContent.GroupUser();
				temp.setUser_id(user.getUser_id());
				temp.setNickname(user.getNickname());
				temp.setAvatar(user.getAvatar());
				temp.setGroup_hint(groupInfo.getGroup_name());
				temp.setSelected(false);
				temp.setGroup_nickname(user.getGroup_nickname());
				copies.add(temp);
			}
		}
		return copies;
	}

	/**
	 * Linear scan that compares user_id with each entry of ownerList. It relies on ownerList being
	 * non-null, which onCreate guarantees.
	 */
	private boolean isOwner(GroupInfoContent.GroupUser user) {
		for (GroupInfoContent.GroupUser owner : ownerList) {
			if (user.getUser_id().equals(owner.getUser_id())) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelected(GroupInfoContent.GroupUser user) {
		for (GroupInfoContent.GroupUser selected : selectedUsers) {
			if (selected.getUser_id().equals(user.getUser_id())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first entry with a matching id. The break matters because removing from an
	 * ArrayList inside a for-each loop makes the next iteration throw
	 * ConcurrentModificationException.
	 */
	private void removeSelected(GroupUser user) {
		for (GroupInfoContent.GroupUser selected : selectedUsers) {
			if (selected.getUser_id().equals(user.getUser_id())) {
				selectedUsers.remove(selected);
				break;
			}
		}
	}

	/**
	 * Callers must clear the adapter first, because this method only appends sections. The share
	 * rows and the 群组 section appear only for an empty query. Members are matched on their group
	 * nickname, or on their nickname when the group nickname is empty, by a case-insensitive
	 * substring test. For example, the query "an" matches both "Anna" and "Joan".
	 */
	private void refreshList(String str) {
		sectionMap.clear();

		if (str.equals("")) {
			adapter.addThirdSiteSection(new ArrayList<String>(Arrays.asList("指派给微信好友", "指派给QQ好友")));
			if (groupInfos != null && !groupInfos.isEmpty()) {
				adapter.addGroupSection("群组", groupInfos);
			}
		}

		for (GroupInfoContent.GroupUser user : groupUsers) {
			String nickname;
			if (!user.getGroup_nickname().equals("")) {
				nickname = user.getGroup_nickname();
			} else {
				nickname = user.getNickname();
			}
			if (str.equals("") || nickname.toLowerCase().contains(str.toLowerCase())) {
				// The section key is the upper-cased pinyin of the first character of the name. If
				// its first character is not a letter, the key becomes OTHER_LABEL.
				String letter = PinyinUtils.toPinyin(nickname.substring(0, 1)).toUpperCase();
				if (!CharKind.isLetter(letter.charAt(0))) {
					letter = OTHER_LABEL;
					ArrayList<GroupInfoContent.GroupUser> list = sectionMap.get(letter);
					if (list == null) {
						list = new ArrayList<GroupInfoContent.GroupUser>();
						sectionMap.put(letter, list);
					}
					list.add(user);
				} else {
					ArrayList<GroupInfoContent.GroupUser> list = sectionMap.get(letter);
					if (list == null) {
						list = new ArrayList<GroupInfoContent.GroupUser>();
						sectionMap.put(letter, list);
					}
					list.add(user);
				}
			}
		}
		// Only buckets whose key equals an entry of INDEX_LETTERS reach the adapter, and they are
		// added in that array's order.
		for (int i = 0; i < INDEX_LETTERS.length; i++) {
			if (sectionMap.containsKey(INDEX_LETTERS[i])) {
				adapter.addUserSection(INDEX_LETTERS[i],
						sectionMap.get(INDEX_LETTERS[i]));
			}
		}
		memberList.clearCache();
		adapter.notifyDataSetChanged();
		// Each rebuild scrolls the list back to the top, so the view never sits past the end of a
		// shorter filtered list.
		memberList.setSelection(0);
	}

	/**
	 * Must run after setContentView, because every view is looked up by id. It also creates the
	 * adapter that loadData and refreshList depend on.
	 */
	public void initViews() {
		memberList = (UITableView) findViewById(R.id.member_list);
		adapter = new MemberAdapter();
		memberList.setAdapter(adapter);
		memberList.setSectionClass(MemberAdapter.Section.class);
		memberList.setOnItemClickListener(adapter);

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JobAddMemberActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("指派责任人");
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<TokenItem> parcelables = tokenView.getTokenData();
				// Refuses to continue when no token is present, so every path below has at least
				// one new owner.
				if (parcelables.size() == 0) {
					GroupsHelper.showToast("请指派责任人", 10);
					return;
				}
				// Creating a task from a message: the owner ids are the picked users followed by
				// the existing owners.
				if (msgId != null && !msgId.equals("")) {
					ArrayList<String> userIds = new ArrayList<String>();
					for (TokenItem item : parcelables) {
						GroupUser user = (GroupUser) item.getTag();
						userIds.add(user.getUser_id());
					}
					for (GroupUser user : ownerList) {
						userIds.add(user.getUser_id());
					}

					if (msgId.equals("TASK_FROM_DISCUSS")) {
						createDiscussTask(userIds);
					} else {
						createChatTask(userIds);
					}

				} else {

					final ArrayList<GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
					for (TokenItem item : parcelables) {
						GroupUser user = (GroupUser) item.getTag();
						users.add(user);
					}

					// The job is not on the server yet. The picked users are marked as not yet
					// accepted, added to ownerList, and returned to the caller with result code 3
					// and jobShareId, with no network call. These are the same objects held as
					// token tags.
					if (jobId.equals("")) {
						for (GroupUser user : users) {
							user.setStatu("4-not_accept"); // 默认增加的owner为未接收
							ownerList.add(user);
						}

						// 新增
						final Intent data = new Intent();
						data.putParcelableArrayListExtra(
								"INTENT_JOB_OWNERS_KEY", ownerList);
						data.putExtra("INTENT_JOB_ID_KEY", jobShareId);
						JobAddMemberActivity.this.setResult(3, data);
						JobAddMemberActivity.this.finish();
					} else {

						// 修改
						if (cycleEnabled.equals("1")) {
							TaskEditScopeDialog.create(JobAddMemberActivity.this, false, false,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dia,int which) {
											new AssignTask(users, which + "").executeOnExecutor(NetTask.executor);
										}
									}).show();
						} else {
							new AssignTask(users,"0").executeOnExecutor(NetTask.executor);
						}
					}
				}
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("完成");
		tokenView = (EditTokenView) findViewById(R.id.job_add_member_edit);
		tokenView.setHint("搜索成员名字");
		// Deleting or tapping a token both go through a confirmation dialog before the pick is
		// dropped. Only taps on GroupUser tags are handled. Each change to the typed text
		// refilters the list through onSearch.
		tokenView.setTokenListener(new TokenListener() {

			@Override
			public void onDefaultTokenClicked() {

			}

			@Override
			public void onTokenDeleted(Object tag) {
				final GroupUser user = (GroupUser) tag;
				confirmRemove(user);
			}

			@Override
			public void onTokenClicked(Object tag) {
				if ( tag instanceof GroupUser ) {
					confirmRemove((GroupUser)tag);
				}
			}

			@Override
			public void onTextChanged(String str) {
				onSearch(str);
			}
		});
	}

	/**
	 * The group's direct sub-groups fill the "群组" section; a tap opens that sub-group's picker.
	 */
	private void loadGroup(String groupId) {
		// groupInfos stays null when the group is not found, and refreshList then leaves out the
		// 群组 section.
		GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
		if (group != null) {
			groupInfos = group.getGroup_subs();
		}
	}

	/**
	 * Rebuilds the members from fresh copies and marks the existing owners disabled, so their rows
	 * show a hint and ignore taps. Then it fills the sections for keyWord.
	 */
	public void loadData(String keyWord) {
		adapter.clear();
		if (groupInfo != null) {
			groupUsers = copyMembers(groupInfo);
		} else {
			groupUsers = new ArrayList<GroupInfoContent.GroupUser>();
		}
		for (GroupUser user : groupUsers) {
			if (isOwner(user)) {
				user.setDisable(true);
			}
		}
		
		refreshList(keyWord);
	}

	/**
	 * Adds at most one token per user id. The token is labelled with the plain nickname, not the
	 * group nickname.
	 */
	public void addToken(GroupUser user) {
		if (!tokenView.hasToken(user.getUser_id())) {
			TokenItem item = new TokenItem();
			item.setName(user.getNickname());
			item.setTag(user);
			item.setId(user.getUser_id());
			tokenView.addToken(item);
		}
	}

	/**
	 * On confirm, removes the token and the pick, clears the user's selected flag and redraws the
	 * list so the row icon updates. Cancel changes nothing.
	 */
	public void confirmRemove(final GroupUser user) {
		DialogHelper.createTitledDialog(this, "确定移除\"" + user.getNickname() + "\"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tokenView.removeToken(user.getUser_id());
						removeSelected(user);
						user.setSelected(false);
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	/**
	 * Clears the sections and the list cache before the rebuild, because refreshList only appends.
	 */
	public void onSearch(String str) {
		adapter.clear();
		memberList.clearCache();
		refreshList(str);
	}

	/**
	 * Flattens the section list into list positions: each non-empty section takes one header row
	 * plus one row per item. For example, share rows (2), 群组 (3 groups) and A (4 users) give 3 + 4
	 * + 5 = 12 rows. Row 0 is the share header, rows 1-2 are the share texts, row 3 is the 群组
	 * header, rows 4-6 are groups, row 7 is the A header and rows 8-11 are users.
	 */
	public class MemberAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		public class ViewHolder {
			TextView name;
			TextView info;
			ImageView avatar;
			ImageView selectIcon;
			TextView selectHint;
		}

		/**
		 * Only one of users, groups or texts is set, depending on the constructor used. size and
		 * the adapter check them in that order.
		 */
		public class Section {

			private String title = "";
			private ArrayList<GroupInfoContent.GroupUser> users = null;
			private ArrayList<GroupInfoContent.GroupInfo> groups = null;
			private ArrayList<String> texts = null;

			Section(String title, ArrayList<GroupInfoContent.GroupUser> users,
					ArrayList<GroupInfoContent.GroupInfo> groups) {
				this.title = title;
				this.users = users;
				this.groups = groups;
			}

			public String getTitle() {
				return title;
			}

			public ArrayList<GroupInfoContent.GroupInfo> getGroups() {
				return groups;
			}

			public int size() {
				if (users != null) {
					return users.size();
				} else if (groups != null) {
					return groups.size();
				} else if ((texts != null)) {
					return texts.size();
				} else {
					return 0;
				}
			}

			public ArrayList<String> getTexts() {
				return texts;
			}

			public ArrayList<GroupInfoContent.GroupUser> getUsers() {
				return users;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setGroups(ArrayList<GroupInfoContent.GroupInfo> groups) {
				this.groups = groups;
			}

			public void setTexts(ArrayList<String> texts) {
				this.texts = texts;
			}

			public void setUsers(ArrayList<GroupInfoContent.GroupUser> users) {
				this.users = users;
			}

			/**
			 * Leaves the title empty, so this section's header is drawn with the transparent
			 * layout.
			 */
			Section(ArrayList<String> texts) {
				this.texts = texts;
			}

		}

		private ArrayList<Section> sections = new ArrayList<Section>();

		public void addGroupSection(String title,
				ArrayList<GroupInfoContent.GroupInfo> list) {
			sections.add(new Section(title, null, list));
		}

		public void addThirdSiteSection(ArrayList<String> list) {
			sections.add(new Section(list));
		}

		public void addUserSection(String title,
				ArrayList<GroupInfoContent.GroupUser> list) {
			sections.add(new Section(title, list, null));
		}

		public void clear() {
			sections.clear();
		}

		/**
		 * Adds one header row to each non-empty section's item count. Empty sections add nothing.
		 */
		@Override
		public int getCount() {
			int size = 0;
			if (sections != null && !sections.isEmpty()) {
				for (Section section : sections) {
					if (section.size() > 0) {
						size += section.size() + 1;
					}
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			if (sections == null || sections.size() == 0) {
				return null;
			}
			for (Section section : sections) {
				if (position == 0) {
					return section;
				}
				int size = 0;
				if (section.size() > 0) {
					size = section.size() + 1;
				}
				if (position < size) {
					if (section.getUsers() != null) {
						return section.getUsers().get(position - 1);
					} else if (section.getGroups() != null) {
						return section.getGroups().get(position - 1);
					} else if (section.getTexts() != null) {
						return section.getTexts().get(position - 1);
					} else {
						return null;
					}
				}
				position -= size;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		/**
		 * Uses the same walk as getItem. A header with an empty title maps to TYPE_TRANSPARENT,
		 * and an item maps by which list its section holds.
		 */
		@Override
		public int getItemViewType(int position) {
			if (sections == null || sections.size() == 0) {
				return TYPE_COUNT;
			}
			for (Section section : sections) {
				if (position == 0) {
					if (section.title.equals("")) {
						return TYPE_TRANSPARENT;
					} else {
						return TYPE_TABLE;
					}
				}
				int size = 0;
				if (section.size() > 0) {
					size = section.size() + 1;
				}
				if (position < size) {
					if (section.getUsers() != null) {
						return TYPE_USER;
					} else if (section.getGroups() != null) {
						return TYPE_GROUP;
					} else {
						return TYPE_THIRD_SITE;
					}
				}
				position -= size;
			}
			return TYPE_COUNT;
		}

		/**
		 * Dispatches on the view type. A position outside every section yields TYPE_COUNT, which
		 * matches no branch and returns null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			if (type == TYPE_TABLE) {
				return getSectionHeaderView(position, convertView);
			} else if (type == TYPE_TRANSPARENT) {
				return getTransparentView(position, convertView);
			} else if (type == TYPE_USER) {
				return getUserView(position, convertView);
			} else if (type == TYPE_GROUP) {
				return getGroupView(position, convertView);
			} else if (type == TYPE_THIRD_SITE) {
				return getThirdSiteView(position, convertView);
			}
			return null;
		}

		public View getSectionHeaderView(int position, View convertView) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.contact_list_table, null);
			}
			Section section = (Section) getItem(position);
			TextView labelView = (TextView) convertView.findViewById(R.id.contact_table_name);
			labelView.setText(section.getTitle());
			return convertView;
		}

		public View getTransparentView(int position, View convertView) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.contact_transparent_list_table, null);
			}
			return convertView;
		}

		/**
		 * Visibility is reset on every bind. Disabled users (existing owners) then show the hint
		 * and hide the icon. The icon image follows selectedUsers, not the user's own selected
		 * flag.
		 */
		public View getUserView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView != null && convertView.getTag() == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(
						R.layout.contact_listarry, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.info = (TextView) convertView.findViewById(R.id.contact_info);
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
				convertView.setTag(holder);
			}
			GroupInfoContent.GroupUser user = null;
			user = (GroupUser) getItem(position);
			holder.name.setText(user.getNickname());
			ImageLoader.getInstance().displayDisk(user.getAvatar(),
					holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
			holder.selectHint.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			if (user.isDisable()) {
				holder.selectHint.setVisibility(View.VISIBLE);
				holder.selectIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.selectIcon.setVisibility(View.VISIBLE);
			}
			if (isSelected(user)) {
				holder.selectIcon
						.setImageResource(R.drawable.icon_contact_select);
			} else {
				holder.selectIcon
						.setImageResource(R.drawable.icon_contact_unselect);
			}
			return convertView;
		}

		/**
		 * Group rows reuse the member layout but always hide the select icon, because a group
		 * opens a sub-picker rather than being picked.
		 */
		public View getGroupView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView != null && convertView.getTag() == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(
						R.layout.contact_listarry, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.info = (TextView) convertView.findViewById(R.id.contact_info);
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
				holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
				convertView.setTag(holder);
			}
			GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) getItem(position);
			holder.name.setText(group.getGroup_name());
			ImageLoader.getInstance().displayDisk(group.getGroup_pic(),
					holder.avatar, DefaultBitmaps.getGroupDefaultHead(),
					imageCache);
			holder.selectHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.INVISIBLE);
			holder.info.setVisibility(View.GONE);
			return convertView;
		}

		/**
		 * Chooses the icon by matching the label text. These strings must match the ones added in
		 * refreshList and tested in onItemClick.
		 */
		public View getThirdSiteView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView != null && convertView.getTag() == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(
						R.layout.contact_third_site_listarray, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				convertView.setTag(holder);
			}
			String name = (String) getItem(position);
			holder.name.setText(name);
			if (name.equals("指派给微信好友")) {
				holder.avatar
						.setImageResource(R.drawable.icon_weixin);
			} else if (name.equals("指派给QQ好友")) {
				holder.avatar
						.setImageResource(R.drawable.icon_qq_big);
			}
			return convertView;
		}

		/**
		 * Tapping an unselected member selects them. Tapping a selected member deselects them, and
		 * tapping an existing owner who is not selected does nothing. The row icon is changed
		 * through the tapped view's holder instead of notifying the adapter. The analytics event
		 * fires for every tap on a member who is not disabled.
		 */
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			Object object = getItem(position);
			if (object instanceof GroupInfoContent.GroupUser) {
				GroupInfoContent.GroupUser user = (GroupUser) object;
				if (user.isDisable()) {
					return;
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				if (isSelected(user) || isOwner(user)) {
					if (isSelected(user)) {
						tokenView.removeToken(user.getUser_id());
						removeSelected(user);
						holder.selectIcon
								.setImageResource(R.drawable.icon_contact_unselect);
					}
				} else {
					addToken(user);
					selectedUsers.add(user);
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_select);
				}
				AnalyticsEvents.onEvent(JobAddMemberActivity.this, "CHANGE_TASK_OWNER");
			} else if (object instanceof GroupInfoContent.GroupInfo) {
				GroupInfoContent.GroupInfo group = (GroupInfoContent.GroupInfo) object;
				// Opens the picker for the tapped sub-group and passes it the current owners and
				// picks. A result for request code 19 comes back through onActivityResult.
				ActivityLauncher.openGroupMemberAddJob(JobAddMemberActivity.this, group.getGroup_id(),
						ownerList, selectedUsers);
			} else if (object instanceof String) {
				String name = (String) object;
				if (name.equals("指派给微信好友")) {
					new AssignWeixinTask("微信好友", "weixin").executeOnExecutor(NetTask.executor);
				} else if (name.equals("指派给QQ好友")) {
					new AssignWeixinTask("QQ好友", "qq").executeOnExecutor(NetTask.executor);
				}
			}
		}

	}

	@Override
	public void onCurrentUserChanged(boolean login) {

	}

	/**
	 * Shares the task to WeChat or QQ. The server returns a task id and a placeholder owner. A
	 * non-cancelable progress dialog is shown in onPreExecute and dismissed when the result
	 * arrives.
	 */
	public class AssignWeixinTask extends AsyncTask<Void, Void, Void> {

		private AddMemberContent result = null;
		private ProgressDialog progressDialog;
		private String targetName = null;
		private String shareType;

		public AssignWeixinTask(String targetName, String type) {
			this.targetName = targetName;
			this.shareType = type;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.shareTaskToWeixin(currentUser.getId(),
					currentUser.getToken(), jobShareId, targetName, shareType);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On success, jobShareId becomes the server's task id and the placeholder owner,
			// marked not accepted, joins ownerList. The link to share is built from that id and
			// the owner's id. Result code 3 is set, but the activity stays open, so the user can
			// keep assigning.
			if (GroupsHelper.checkResponse(this.result, JobAddMemberActivity.this, false)) {
				jobShareId = this.result.getTask_id();
				GroupInfoContent.GroupUser owner = this.result.getData();
				owner.setStatu("4-not_accept");
				ownerList.add(owner);

				String content = "Hi," + currentUser.getNickname() + "需要你的帮助。";

				if (shareType.equals("weixin")) {
					WeChatShare share = new WeChatShare(JobAddMemberActivity.this);
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.share_task_icon);
					share.shareWebpageWithBitmap(bitmap, jobContent, content,
							GroupsHelper.buildWorkOrderUrl(jobShareId,owner.getUser_id()), false);
				} else {
					QqShareHelper share = new QqShareHelper(JobAddMemberActivity.this);
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.share_task_icon);
					share.shareBitmapWithLink(bitmap, jobContent, content,
							GroupsHelper.buildWorkOrderUrl(jobShareId,owner.getUser_id()));
				}

				final Intent data = new Intent();
				data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", ownerList);
				data.putExtra("INTENT_JOB_ID_KEY", jobShareId);
				JobAddMemberActivity.this.setResult(3, data);
			} else {
				GroupsHelper.showToast("指派微信用户失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(
					JobAddMemberActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Posts the picked user ids, joined with "|", as new owners of the saved job jobId, using
	 * cycleMode. The request is skipped when there is no current user.
	 */
	public class AssignTask extends AsyncTask<Void, Void, Void> {

		private BaseContent result = null;
		private ProgressDialog dialog = null;
		private ArrayList<GroupInfoContent.GroupUser> users = null;
		private String cycleMode;

		public AssignTask(ArrayList<GroupInfoContent.GroupUser> users,String cycleMode) {
			this.users = users;
			this.cycleMode = cycleMode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String userIds = joinUserIds(users);
			if (currentUser != null) {
				result = GroupApi.addOwners(currentUser.getId(),
						currentUser.getToken(), jobId, userIds,cycleMode);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			// On success, each picked user is copied into a new owner marked not accepted.
			// ownerList is returned with result code 3 and no job id extra, the activity finishes
			// after a delay, and GlobalDefine.jobOwnersChanged is set.
			if (GroupsHelper.checkResponse(this.result, JobAddMemberActivity.this, false)) {

				for (GroupUser user : users) {
					GroupInfoContent.GroupUser owner = new GroupInfoContent.GroupUser();
					owner.setUser_id(user.getUser_id());
					owner.setAvatar(user.getAvatar());
					owner.setNickname(user.getNickname());
					owner.setGroup_nickname(user.getGroup_nickname());
					owner.setStatu("4-not_accept");

					ownerList.add(owner);
				}

				final Intent data = new Intent();
				data.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", ownerList);
				JobAddMemberActivity.this.setResult(3, data);
				IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);

				GlobalDefine.jobOwnersChanged = true;
			} else {
				GroupsHelper.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(
					JobAddMemberActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * A list returned for request 19 replaces the whole selection. The token box is cleared first
	 * and rebuilt from that list, so the tokens and selectedUsers stay in step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 19) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					ArrayList<GroupUser> list = data.getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
					if (list != null) {
						selectedUsers.clear();
						selectedUsers.addAll(list);
						tokenView.clear();
						ArrayList<TokenItem> menList = new ArrayList<TokenItem>();
						for (GroupUser user : list) {
							addToken(user);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The progress dialog is created here but shown only in onPrepare and cancelled in onFinish.
	 * Once the task is created, the activity finishes after a delay and a toast shows the new
	 * task's id.
	 */
	public void createDiscussTask(ArrayList<String> ownerIds) {

		final ProgressDialog progressDialog = DialogUtils
				.createTitledProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		String type = "from_group_id";
		if (isP2P) {
			type = "another_user_id";
		}
		ArrayList<String> followers = new ArrayList<String>();
		followers.add(currentUser.getId());
		// The current user is the only follower. The type key tells the server whether groupId
		// is a group or, in a P2P chat, the other user.
		CreateAndModifyTask task = new CreateAndModifyTask(groupId, "", type,
				jobContent, fileContent, fileId, ownerIds, followers,
				new TaskCallback() {

					@Override
					public void onFinish() {
						if (progressDialog != null) {
							progressDialog.cancel();
						}
					}

					@Override
					public void onFileFailed(FileContent file) {

					}

					@Override
					public void onUploadListFailed(ArrayList<FileContent> files) {

					}

					@Override
					public void onFileUploaded(String oldUrl, String newUrl) {

					}

					@Override
					public void onPrepare() {
						if (progressDialog != null) {
							progressDialog.show();
						}
					}

					@Override
					public void onTaskCreated(JobItemContent content) {
						IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);
						GroupsHelper.showJobCreatedToast(content.getId());
					}
				});
		task.executeAsync();
	}

	public void createChatTask(ArrayList<String> ownerIds) {
		final ProgressDialog progressDialog = DialogUtils
				.createTitledProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		String type = "from_group_id";
		if (isP2P) {
			type = "another_user_id";
		} 
		// The end time is one hour from now in "yyyy-MM-dd HH:mm". For example, 14:30 gives 15:30,
		// and 23:30 rolls over to 00:30 on the next day because GregorianCalendar.add carries into
		// the date.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar gregorianCalendar=new GregorianCalendar();
		gregorianCalendar.add(Calendar.HOUR_OF_DAY, 1);
		String endTime = sdf.format(gregorianCalendar.getTime());
		ArrayList<String> followers = new ArrayList<String>();
		followers.add(currentUser.getId());
		// Unlike the discussion path, this passes jobShareId, the message id and the end time,
		// with the same owners and with the current user as the only follower.
		CreateAndModifyTask task = new CreateAndModifyTask(jobShareId, type,
				groupId, msgId, jobContent, endTime, fileContent, fileId,
				ownerIds, followers, null, new TaskCallback() {

					@Override
					public void onFinish() {
						if (progressDialog != null) {
							progressDialog.cancel();
						}
					}

					@Override
					public void onFileFailed(FileContent file) {
					}

					@Override
					public void onUploadListFailed(ArrayList<FileContent> files) {
					}

					@Override
					public void onFileUploaded(String oldUrl, String newUrl) {
					}

					@Override
					public void onPrepare() {
						if (progressDialog != null) {
							progressDialog.show();
						}
					}

					@Override
					public void onTaskCreated(JobItemContent content) {
						IKanApplication.finishActivityDelayed(JobAddMemberActivity.this);
						GroupsHelper.showJobCreatedToast(content.getId());
					}
				});
		task.executeAsync();
	}

	/**
	 * The steps run in a fixed order: extras, then ownerList defaulting, then the group lookup,
	 * then setContentView, then initViews, then loadData. Views need the layout, and loadData
	 * needs the adapter that initViews creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		jobShareId = getIntent().getStringExtra("INTENT_JOB_SHARE_ID_KEY");
		if (jobShareId == null) {
			jobShareId = "";
		}
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		fileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		fileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		fileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");
		cycleEnabled = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		// A file is attached only when a non-empty URL was passed. Otherwise fileContent stays
		// null for CreateAndModifyTask.
		if (fileUrl != null && !fileUrl.equals("")) {
			fileContent = new FileContent(fileUrl, fileLength);
		}
		isP2P = getIntent().getBooleanExtra("INTENT_CHAT_IS_P2P_KEY", false);

		ownerList = getIntent().getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
		if ( ownerList == null ) {
			ownerList = new ArrayList<GroupUser>();
		}
		// In a P2P chat, or without a group id, groupInfo and groupInfos stay null, so the list
		// shows only the share rows.
		if (groupId != null && !"".equals(groupId) && !isP2P) {
			groupInfo = GroupDataService.getInstance().findGroupInfo(
					groupId);
			loadGroup(groupId);
		}
		setContentView(R.layout.activity_job_add_member);
		initViews();
		loadData("");
	}

	/**
	 * Hides the soft keyboard opened by the token box's search field whenever the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GroupsHelper.hideKeyboard(this,tokenView);
	};

	@Override
	protected void onResume() {
		super.onResume();
		
	};
}
