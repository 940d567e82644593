/*
 * Shows the members of a group or department as an alphabetical list, with a name search, an A–Z
 * side bar that jumps to a section, and confirmed member operations (delete, grant or revoke
 * admin) that run against GroupApi. bind must run before onCreateView: it fills groupId,
 * groupInfo, groupUsers and the display flags from the params map, and initViews and onCreateView
 * read them. filterMembers is the single rebuild path. It clears the adapter, letterUsers and
 * presentLetters, regroups the matching users by the uppercased first letter of their nickname,
 * and adds sections in the fixed SECTION_LETTERS order. MemberAdapter then turns those sections
 * into one flat row list of a header followed by its users, and scrolling, hint display and the
 * operation task all work on that shared state.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.text.CharKind;

public class GroupMemberManageFragment extends TabBaseFragment {
    /**
     * Section key for nicknames whose converted first character is not a letter; as the last entry
     * of SECTION_LETTERS, that section always comes after Z.
     */
    private static final String OTHER_LABEL = "其他";
    /**
     * Action codes shared by showOperateDialog and MemberOperateTask; each picks the dialog text
     * and the GroupApi call.
     */
    private static final int ACTION_DELETE = 0;
    private static final int ACTION_REMOVE_ADMIN = 1;
    private static final int ACTION_SET_ADMIN = 2;
    /**
     * Row kinds returned by getItemViewType; VIEW_TYPE_EMPTY is returned for positions not covered
     * by any section.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_MEMBER = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    /**
     * Fixes the order in which filterMembers adds sections; a grouping key that is not listed here
     * is collected in letterUsers but never becomes a visible section.
     */
    private static String[] SECTION_LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", OTHER_LABEL
    };

    private View rootView;
    private RelativeLayout nameRoot;
    private RelativeLayout searchRoot;
    private View chatTitleView;
    private UITableView memberListView;
    private LinearLayout titleBarLeftButton;
    private TextView titleBarLeftText;
    private LinearLayout titleBarRightButton;
    private LinearLayout nameClearButton;
    private EditText nameSearchEdit;
    private AzSideBar sideBar;
    private TextView sectionHint;

    private LayoutInflater inflater;
    private MemberAdapter adapter;

    private GroupInfoContent.GroupInfo groupInfo = null;
    private ArrayList<GroupInfoContent.GroupUser> groupUsers = null;
    /**
     * Maps a section key to its matching users; addSection receives these same list objects, so
     * removing a user from a section's list also changes this map's list.
     */
    private HashMap<String, ArrayList<GroupInfoContent.GroupUser>> letterUsers = new HashMap<>();
    /**
     * Keys of the shown sections in the same order as the adapter's sections; getPositionForLetter
     * relies on index i here matching section i there, and removeUser keeps the two aligned.
     */
    private ArrayList<String> presentLetters = new ArrayList<>();

    private String groupId;
    private int memberCount = 0;
    /**
     * Set in onTextChanged and read in afterTextChanged, so each edit refilters with the full
     * current text.
     */
    private CharSequence searchKeyword = "";

    private boolean showOperateButtons = true;
    private boolean showAdminIcon = true;
    private boolean selectMode = false;

    private HashMap<String, Object> extras = new HashMap<>();
    /**
     * True when a plain user list was passed in with no group; filterMembers then uses groupUsers
     * as given, and bindUser hides the operation icons.
     */
    private boolean usesAllMembers = false;
    /**
     * When set, refreshData reloads the list from the service's CRM users instead of the
     * organization's users.
     */
    private boolean loadFromService = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for MemberAdapter, which inflates section and member rows with it.
        inflater = layoutInflater;
        this.rootView = layoutInflater.inflate(R.layout.activity_group_member_manage, container, false);
        initViews(rootView);
        searchRoot.setVisibility(View.GONE);
        sideBar.setVisibility(View.VISIBLE);
        // A user list with no group id, no group info and no select mode means every member is
        // shown as a read-only list, so the chat title bar is hidden.
        if (groupUsers != null && groupInfo == null && groupId == null && !selectMode) {
            chatTitleView.setVisibility(View.GONE);
            usesAllMembers = true;
        }
        // An empty keyword matches every nickname, so the first fill shows all members.
        filterMembers("");
        if (groupId != null) {
            // Passes the group id on to the host activity only when bind received one.
            activity.setGroupId(groupId);
        }
        return rootView;
    }

    @Override
    public void refreshData(boolean silent) {
        // The reloaded list is kept only if filterMembers does not replace it: group info
        // overrides it, and in an OrganizationActivity without usesAllMembers it is set back to
        // null.
        if (loadFromService) {
            groupUsers = GroupDataService.getInstance().getCrmUsers();
            filterMembers("");
        } else if (activity instanceof OrganizationActivity) {
            groupUsers = GroupDataService.getInstance().getAllGroupUsers();
            filterMembers("");
        }
    }

    @Override
    public void bind(GroupsBaseActivity activity, Object params, int tabId, TabPagerAdapter tabManager) {
        // Registers the host, tab id and tab manager before any parameters are read.
        super.attachHost(activity, tabId, tabManager);
        if (params != null) {
            // The unchecked cast requires params to be a HashMap; each Boolean value is unboxed,
            // so a key that is present but maps to null throws NullPointerException.
            extras = (HashMap<String, Object>) params;
            if (extras.containsKey(GlobalDefine.tongshiGroupIdKey)) {
                groupId = (String) extras.get(GlobalDefine.tongshiGroupIdKey);
            }
            if (extras.containsKey(GlobalDefine.tongshiGroupInfoKey)) {
                groupInfo = (GroupInfoContent.GroupInfo) extras.get(GlobalDefine.tongshiGroupInfoKey);
            }
            if (extras.containsKey("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY")) {
                showOperateButtons = (Boolean) extras.get("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY");
            }
            if (extras.containsKey(GlobalDefine.showManagerFlagKey)) {
                showAdminIcon = (Boolean) extras.get(GlobalDefine.showManagerFlagKey);
            }
            if (extras.containsKey("INTENT_GROUP_MEMBER_SELECT_MODE_KEY")) {
                selectMode = (Boolean) extras.get("INTENT_GROUP_MEMBER_SELECT_MODE_KEY");
            }
            if (extras.containsKey(GlobalDefine.tongshiMemberKey)) {
                groupUsers = (ArrayList<GroupInfoContent.GroupUser>) extras.get(GlobalDefine.tongshiMemberKey);
            }
            if (extras.containsKey(GlobalDefine.showCrmFlagKey)) {
                loadFromService = (Boolean) extras.get(GlobalDefine.showCrmFlagKey);
            }
        }
    }

    public void initViews(View rootView) {
        nameRoot = (RelativeLayout) rootView.findViewById(R.id.group_name_root);
        // The member count comes from the group's own user list when there is one, otherwise from
        // the passed list, and stays 0 if neither exists.
        if (groupInfo != null && groupInfo.getGroup_users() != null) {
            memberCount = groupInfo.getGroup_users().size();
        } else if (groupUsers != null) {
            memberCount = groupUsers.size();
        }
        chatTitleView = rootView.findViewById(R.id.chat_title);
        searchRoot = (RelativeLayout) rootView.findViewById(R.id.group_search_root);
        memberListView = (UITableView) rootView.findViewById(R.id.member_list);
        memberListView.setVerticalScrollBarEnabled(false);
        memberListView.setSectionClass(MemberAdapter.Section.class);
        adapter = new MemberAdapter();
        memberListView.setAdapter(adapter);
        // The adapter also handles row clicks, so clicks are resolved with the same position
        // mapping that draws the rows.
        memberListView.setOnItemClickListener(adapter);
        memberListView.setSectionClass(MemberAdapter.Section.class);
        titleBarLeftButton = (LinearLayout) rootView.findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        titleBarLeftText = (TextView) rootView.findViewById(R.id.groups_titlebar_left_text);
        titleBarRightButton = (LinearLayout) rootView.findViewById(R.id.groups_titlebar_right_btn);
        nameSearchEdit = (EditText) rootView.findViewById(R.id.group_name_edit);
        nameSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                searchKeyword = charSequence;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterMembers(searchKeyword.toString());
            }
        });
        nameClearButton = (LinearLayout) rootView.findViewById(R.id.group_name_clear_btn);
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text to empty fires the watcher, which refilters with an empty
                // keyword and so restores the full list.
                if (!nameSearchEdit.getText().toString().equals("")) {
                    nameSearchEdit.setText("");
                }
            }
        });
        nameRoot.setVisibility(View.VISIBLE);
        // The title text depends only on selectMode, which bind must have set before this runs.
        if (selectMode) {
            titleBarLeftText.setText("选择成员");
        } else {
            titleBarLeftText.setText("部门成员");
        }
        // The right title button is always hidden on this screen.
        titleBarRightButton.setVisibility(View.GONE);

        sideBar = (AzSideBar) rootView.findViewById(R.id.member_sidebar);
        // Each letter touched on the side bar jumps to that section and flashes the letter through
        // the handler.
        sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                scrollToSection(letter);
            }
        });
        sectionHint = (TextView) rootView.findViewById(R.id.member_sidebar_select);
    }

    /**
     * Acts only when the letter is a current key of letterUsers; touching a letter that has no
     * members leaves the list and hint unchanged.
     */
    private void scrollToSection(String letter) {
        if (letter != null && letterUsers.size() > 0) {
            for (String key : letterUsers.keySet()) {
                if (letter.equals(key)) {
                    // Selects the section's header row, whose position comes from presentLetters
                    // and the section sizes.
                    int position = adapter.getPositionForLetter(letter);
                    memberListView.setSelection(position);
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = letter;
                    handler.sendMessage(msg);
                    return;
                }
            }
        }
    }

    // Message 1 shows the touched letter for a second; message 0 hides it again.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    sectionHint.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    // Drops a pending hide so that each new letter gets a full second; touching B
                    // and then C 0.8 s later hides the hint at about 1.8 s.
                    handler.removeMessages(0);
                    String section = (String) msg.obj;
                    sectionHint.setText(section);
                    sectionHint.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
            }
        }
    };

    /**
     * Clears all grouping state before rebuilding so that sections from the previous keyword never
     * stay behind.
     */
    public void filterMembers(String keyword) {
        adapter.clearSections();
        memberListView.clearCache();
        letterUsers.clear();
        presentLetters.clear();
        if (!usesAllMembers) {
            if (groupInfo != null) {
                // The group's user list is read again on each call, so removals made on groupInfo
                // show up on the next filter.
                groupUsers = groupInfo.getGroup_users();
            } else if (activity instanceof OrganizationActivity) {
                groupUsers = null;
            }
        } else if (groupUsers == null) {
            // With usesAllMembers and no list, the method returns after clearing, and
            // notifyDataSetChanged is not called.
            return;
        }
        if (groupUsers != null) {
            Iterator<GroupInfoContent.GroupUser> iterator = groupUsers.iterator();
            while (iterator.hasNext()) {
                GroupInfoContent.GroupUser user = iterator.next();
                String name = user.getNickname();
                // Case-insensitive substring match on the nickname: keyword "al" keeps both "Alan"
                // and "Sal".
                if (name.toLowerCase().contains(keyword.toLowerCase())) {
                    // substring(0, 1) throws on an empty nickname.
                    String firstChar = name.substring(0, 1);
                    // The whole converted, uppercased string becomes the key, but only its first
                    // character is tested; only a key equal to an entry of SECTION_LETTERS later
                    // shows as a section.
                    firstChar = PinyinUtils.toPinyin(firstChar);
                    firstChar = firstChar.toUpperCase();
                    if (CharKind.isLetter(firstChar.charAt(0))) {
                        ArrayList<GroupInfoContent.GroupUser> users = letterUsers.get(firstChar);
                        if (users == null) {
                            users = new ArrayList<GroupInfoContent.GroupUser>();
                            letterUsers.put(firstChar, users);
                        }
                        users.add(user);
                    } else {
                        ArrayList<GroupInfoContent.GroupUser> users = letterUsers.get(OTHER_LABEL);
                        if (users == null) {
                            users = new ArrayList<GroupInfoContent.GroupUser>();
                            letterUsers.put(OTHER_LABEL, users);
                        }
                        users.add(user);
                    }
                }
            }
            // Walking the fixed array, not the map, gives the sections a stable A to Z then other
            // order and builds presentLetters in the same order as the adapter.
            for (int index = 0; index < SECTION_LETTERS.length; index++) {
                if (letterUsers.containsKey(SECTION_LETTERS[index])) {
                    adapter.addSection(SECTION_LETTERS[index], letterUsers.get(SECTION_LETTERS[index]));
                    presentLetters.add(SECTION_LETTERS[index]);
                }
            }
            adapter.notifyDataSetChanged();
            // Each refilter scrolls back to the first row.
            memberListView.setSelection(0);
        }
    }

    /**
     * Flattens the sections into one row list: each non-empty section gives a header row followed
     * by its users, and every position method walks the sections in order to find a row.
     */
    public class MemberAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<Section> sections = new ArrayList<>();

        public void addSection(String letter, ArrayList<GroupInfoContent.GroupUser> users) {
            sections.add(new Section(letter, users));
        }

        public void clearSections() {
            sections.clear();
        }

        // Each non-empty section takes one header row followed by one row per user.
        @Override
        public int getCount() {
            // Example: sections A with 2 users and C with 1 give (2+1)+(1+1) = 5 rows; a section
            // with a null or empty list adds nothing.
            int count = 0;
            if (sections == null || sections.isEmpty()) {
                return count;
            }
            Iterator<Section> iterator = sections.iterator();
            while (iterator.hasNext()) {
                Section section = iterator.next();
                if (section.getUsers() != null && !section.getUsers().isEmpty()) {
                    count += section.getUsers().size() + 1;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Subtracts each section's row count until the position falls inside a section; with
            // A(2) and C(1), position 0 is A's header, 1 and 2 are A's users, 3 is C's header, 4
            // is C's user, and 5 gives null.
            int index = position;
            if (sections != null && sections.size() != 0) {
                Iterator<Section> iterator = sections.iterator();
                while (iterator.hasNext()) {
                    Section section = iterator.next();
                    if (index == 0) {
                        return section;
                    }
                    int size = 0;
                    if (section.getUsers() != null && !section.getUsers().isEmpty()) {
                        size = section.getUsers().size() + 1;
                    }
                    if (index < size) {
                        return section.getUsers().get(index - 1);
                    }
                    index -= size;
                }
                return null;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row identity comes only from the position.
            return 0L;
        }

        /**
         * Uses the same walk as getItem, so the view type and the item at a position always agree.
         */
        @Override
        public int getItemViewType(int position) {
            if (sections == null || sections.size() == 0) {
                return VIEW_TYPE_EMPTY;
            }
            for (Section section : sections) {
                int size = 0;
                if (position == 0) {
                    return VIEW_TYPE_SECTION;
                }
                if (section.getUsers() != null && !section.getUsers().isEmpty()) {
                    size = section.getUsers().size() + 1;
                }
                if (position < size) {
                    return VIEW_TYPE_MEMBER;
                }
                position -= size;
            }
            return VIEW_TYPE_EMPTY;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header rows and member rows use separate builders; positions outside all sections
            // get null.
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_SECTION) {
                return getSectionView(position, convertView);
            } else if (viewType == VIEW_TYPE_MEMBER) {
                return getUserView(position, convertView);
            } else {
                return null;
            }
        }

        public View getSectionView(int position, View convertView) {
            // Header rows carry the string tag "title" and member rows carry a ViewHolder; a
            // recycled view with no tag is inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.listarray_member_section, null);
                convertView.setTag("title");
            }
            Section section = (Section) getItem(position);
            TextView sectionText = (TextView) convertView.findViewById(R.id.section_text);
            sectionText.setText(section.getTitle());
            return convertView;
        }

        public View getUserView(int index, View convertView) {
            ViewHolder holder;
            // The holder is built once per inflated row and reused through the tag, which avoids
            // repeating findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_member_listarry, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                holder.avatar = (CircleAvatar) convertView.findViewById(R.id.contact_avatar);
                holder.adminIcon = (ImageView) convertView.findViewById(R.id.contact_icon_is_admin);
                holder.removeIcon = (ImageView) convertView.findViewById(R.id.contact_icon_remove);
                holder.setAdminIcon = (ImageView) convertView.findViewById(R.id.contact_icon_set_admin);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.contact_select_icon);
                holder.selectHint = (TextView) convertView.findViewById(R.id.contact_select_hint);
                holder.inviteButton = (Button) convertView.findViewById(R.id.contact_invite_btn);
                holder.iconRoot = (LinearLayout) convertView.findViewById(R.id.contact_icon_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) getItem(index);
            // The select, hint and invite controls are hidden on every row this adapter draws.
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectHint.setVisibility(View.GONE);
            holder.inviteButton.setVisibility(View.GONE);
            // Any role above 0 shows the admin badge; INVISIBLE rather than GONE keeps the row
            // layout the same for every member.
            if (user.getUser_role() > 0 && showAdminIcon) {
                holder.adminIcon.setVisibility(View.VISIBLE);
            } else {
                holder.adminIcon.setVisibility(View.INVISIBLE);
            }
            bindUser(holder, user);
            // Loads the avatar from disk cache through the host's imageCache, with the default
            // avatar in place until it loads.
            ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
            return convertView;
        }

        /**
         * Matches by user id, not by object identity, and stops at the first match.
         */
        public void removeUser(GroupInfoContent.GroupUser user) {
            for (Section section : sections) {
                Iterator<GroupInfoContent.GroupUser> iterator = section.getUsers().iterator();
                while (iterator.hasNext()) {
                    GroupInfoContent.GroupUser match = iterator.next();
                    if (user.getUser_id().equals(match.getUser_id())) {
                        // The collections are changed inside the for-each loops, but the method
                        // returns straight away, so neither iterator advances again afterwards.
                        section.getUsers().remove(match);
                        // An emptied section is removed together with its key in presentLetters
                        // and letterUsers, keeping all three aligned for getPositionForLetter.
                        if (section.getUsers().size() == 0) {
                            sections.remove(section);
                            presentLetters.remove(section.getTitle());
                            letterUsers.remove(section.getTitle());
                        }
                        // Only the list cache is cleared here; the caller calls
                        // notifyDataSetChanged afterwards.
                        memberListView.clearCache();
                        return;
                    }
                }
            }
        }

        private void bindUser(final ViewHolder holder, final GroupInfoContent.GroupUser user) {
            holder.nameText.setText(user.getNickname());
            // Operation icons appear only for a group list with showOperateButtons on; role 0 gets
            // the set-admin icon, and role 2 gets the remove-admin icon plus a suffix on the name.
            if (usesAllMembers || !showOperateButtons) {
                holder.iconRoot.setVisibility(View.GONE);
            } else {
                holder.removeIcon.setVisibility(View.GONE);
                holder.setAdminIcon.setVisibility(View.VISIBLE);
                if (user.getUser_role() == 0) {
                    holder.setAdminIcon.setImageResource(R.drawable.icon_set_admin);
                } else if (user.getUser_role() == 2) {
                    holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
                    holder.nameText.setText(user.getNickname() + "(负责人)");
                }
            }
            // Listeners are set again on every bind, so a recycled row always acts on the user it
            // currently shows.
            holder.removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOperateDialog(ACTION_DELETE, user);
                }
            });
            holder.setAdminIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The role is read at click time, so after a task changes it the same icon
                    // offers the opposite action; role 0 leads to set-admin, and any other role
                    // leads to remove-admin.
                    if (user.getUser_role() == 0) {
                        showOperateDialog(ACTION_SET_ADMIN, user);
                    } else {
                        showOperateDialog(ACTION_REMOVE_ADMIN, user);
                    }
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Only member rows react; header rows resolve to a Section and are ignored.
            Object item = getItem(i);
            if (item instanceof GroupInfoContent.GroupUser) {
                GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) item;
                if (selectMode) {
                    Intent resultIntent = new Intent();
                    // The cast requires GroupUser to be Parcelable.
                    resultIntent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) user);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    IKanApplication.finishActivityDelayed(activity);
                } else {
                    // Outside select mode a tap opens the member's profile.
                    ActivityLauncher.openUserInfo(activity, user);
                }
            }
        }

        /**
         * A section key paired with the same user list that letterUsers holds for that key.
         */
        public class Section {
            String title = "";
            ArrayList<GroupInfoContent.GroupUser> users = null;

            Section(String title, ArrayList<GroupInfoContent.GroupUser> users) {
                this.title = title;
                this.users = users;
            }

            public String getTitle() {
                return title;
            }

            public ArrayList<GroupInfoContent.GroupUser> getUsers() {
                return users;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setUsers(ArrayList<GroupInfoContent.GroupUser> users) {
                this.users = users;
            }
        }

        public class ViewHolder {
            TextView nameText;
            TextView roleText;
            CircleAvatar avatar;
            ImageView adminIcon;
            ImageView removeIcon;
            ImageView setAdminIcon;
            ImageView selectIcon;
            TextView selectHint;
            Button inviteButton;
            LinearLayout iconRoot;
        }

        // Row index of the header of the given letter's section, or 0 if the letter is not present.
        public int getPositionForLetter(String letter) {
            // Example: with presentLetters [A, C, F] and sections A(2) and C(1), F maps to
            // (2+1)+(1+1) = 5; a letter not found keeps index 0 and returns 0.
            int offset = 0;
            int index = 0;
            for (int i = 0; i < presentLetters.size(); i++) {
                if (presentLetters.get(i) != null && presentLetters.get(i).equals(letter)) {
                    index = i;
                    break;
                }
            }
            // Adds up the row counts of every section before the found index.
            if (sections != null && index < sections.size()) {
                for (int i = 0; i < index; i++) {
                    if (sections.get(i).getUsers() != null) {
                        offset += sections.get(i).getUsers().size() + 1;
                    }
                }
            }
            return offset;
        }
    }

    /**
     * Builds the confirmation text from the action and starts the network task only when the
     * positive button is pressed; an unknown action gives an empty message, and cancelling simply
     * closes the dialog.
     */
    public void showOperateDialog(final int action, final GroupInfoContent.GroupUser user) {
        String message = "";
        if (action == ACTION_DELETE) {
            message = "确定删除成员" + user.getNickname() + "?";
        } else if (action == ACTION_REMOVE_ADMIN) {
            message = "确定移除" + user.getNickname() + "的管理员身份?";
        } else if (action == ACTION_SET_ADMIN) {
            message = "确定提升" + user.getNickname() + "为管理员?";
        }
        DialogHelper.createTitledDialog(activity, message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs on NetTask's executor rather than AsyncTask's default serial
                        // executor.
                        new MemberOperateTask(action, user).executeOnExecutor(NetTask.executor);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
    }

    /**
     * Runs one member operation: it shows a progress dialog on the UI thread, calls GroupApi in
     * the background with the current user's id and token and the bound groupId, then updates
     * local state on the UI thread only if the response passes checkResponse.
     */
    public class MemberOperateTask extends AsyncTask<Void, Void, Void> {
        private int action;
        private BaseContent result = null;
        private GroupInfoContent.GroupUser targetUser = null;
        private ProgressDialog progressDialog = null;

        MemberOperateTask(int action, GroupInfoContent.GroupUser user) {
            this.action = action;
            targetUser = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
            // Not cancelable, so the user cannot start another action while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (action == ACTION_DELETE) {
                // result stays null for an action code that matches none of the branches.
                result = GroupApi.delGroupMember(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, targetUser.getUser_id());
            } else if (action == ACTION_REMOVE_ADMIN) {
                result = GroupApi.cancelGroupManagers(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, targetUser.getUser_id());
            } else if (action == ACTION_SET_ADMIN) {
                result = GroupApi.addGroupManagers(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, targetUser.getUser_id());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.cancel();
            if (GroupsHelper.checkResponse(result, activity, false)) {
                if (action == ACTION_DELETE) {
                    // The delete branch dereferences groupInfo, so it assumes group info was
                    // passed in bind. It removes the user from the group's list, from the
                    // service's department data and from the adapter's sections, which are
                    // separate lists.
                    groupInfo.getGroup_users().remove(targetUser);
                    GroupDataService.getInstance().removeUserFromDepartment(targetUser.getUser_id(), groupInfo.getGroup_id());
                    adapter.removeUser(targetUser);
                } else if (action == ACTION_REMOVE_ADMIN) {
                    // Role 0 and role 2 are the values bindUser checks when choosing the set-admin
                    // or remove-admin icon.
                    targetUser.setUser_role(0);
                } else if (action == ACTION_SET_ADMIN) {
                    targetUser.setUser_role(2);
                }
                // Redraws the rows so new roles, badges and removals appear.
                adapter.notifyDataSetChanged();
                // Writes the service's company group info back into the service after each
                // successful operation.
                GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getCompanyGroupInfo());
            }
        }
    }
}
