/*
 * Shows the organization screen: a two-tab pager with a member list and an organization tree, plus
 * a search overlay that filters users, groups and departments by name. initViews builds the tabs,
 * the pager, the search bar and the result list. Tab clicks and page swipes keep IndicateTabView
 * and the ViewPager in step through selectTab and onPageSelected. Each edit to the search box
 * stores the text in searchKeyword and calls filterByKeyword. That call reloads snapshots via
 * loadSearchSources, fills three filtered lists and shows the result list in place of the tabs.
 * Intent extras read in onCreate set CRM mode, the source of first-tab members and the Back
 * behaviour.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.GroupMemberFragment;
import com.jalvenix.activity.fragment.OrganizationTreeFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrganizationActivity extends GroupsBaseActivity
{
    private static final String TAB_TITLE_FIRST = "成员";
    private static final String TAB_TITLE_SECOND = "组织架构";
    public static final String TAG = "OrganizationActivity";
    /**
     * Presents the three filtered lists as one flat list in the order groups, users, departments.
     * A position is an offset into that joined sequence.
     */
    public class OrganizationListAdapter extends BaseAdapter
    {
        public class ViewHolder
        {
            RelativeLayout avatarRoot;
            ImageView avatar;
            ImageView adminIcon;
            TextView nameText;
            TextView operateHint;
            RelativeLayout clickIcon;
            ImageView selectIcon;
            ImageView collectionImage;
            RelativeLayout collectionRoot;
            RelativeLayout itemRoot;
            ImageView treeImage;
            RelativeLayout operateRoot;
        }

        /**
         * Must agree with getItem: it counts the same three lists that getItem walks.
         */
        public int getCount() {
            return OrganizationActivity.this.filteredGroups.size() + OrganizationActivity.this.filteredUsers.size() + OrganizationActivity.this
                    .filteredDepartments.size();
        }

        /**
         * Walks the lists in getCount order, subtracting each list's size as it passes it. For
         * example, with 2 groups and 3 users, position 4 drops to 2 after the groups and returns
         * filteredUsers.get(2). A position past all three lists returns null.
         */
        public Object getItem(int position) {
            if (position < OrganizationActivity.this.filteredGroups.size()) return OrganizationActivity.this.filteredGroups.get(position);

            position -= OrganizationActivity.this.filteredGroups.size();

            if (position < OrganizationActivity.this.filteredUsers.size()) return
                    OrganizationActivity.this.filteredUsers.get(position);

            position -= OrganizationActivity.this.filteredUsers.size();
            if (position < OrganizationActivity.this.filteredDepartments
                    .size()) {
                return OrganizationActivity.this.filteredDepartments.get(position);
            }

            return null;
        }

        public long getItemId(int position)
        {
            return 0L;
        }

        /**
         * Reuses rows through the ViewHolder kept in the view tag. Optional widgets are hidden and
         * the background is set only when a row is first inflated; no branch below changes them,
         * so recycled rows keep that state. Department entries are also GroupInfo, so they take
         * the group branch.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = OrganizationActivity.this.getLayoutInflater().inflate(R.layout.organization_listarray, null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = ((ImageView)convertView.findViewById(R.id.organization_avatar));
                viewHolder.avatarRoot = ((RelativeLayout)convertView.findViewById(R.id.organization_avatar_root));
                viewHolder.adminIcon = ((ImageView)convertView.findViewById(R.id.organization_avatar_admin_icon));
                viewHolder.nameText = ((TextView)convertView.findViewById(R.id.organization_name));
                viewHolder.clickIcon = ((RelativeLayout)convertView.findViewById(R.id.organization_click_icon));
                viewHolder.selectIcon = ((ImageView)convertView.findViewById(R.id.organization_select_icon));
                viewHolder.operateHint = ((TextView)convertView.findViewById(R.id.organization_operate_hint));
                viewHolder.collectionRoot = ((RelativeLayout)convertView.findViewById(R.id.organization_collection_root));
                viewHolder.collectionImage = ((ImageView)convertView.findViewById(R.id.organization_collection_image));
                viewHolder.itemRoot = ((RelativeLayout)convertView.findViewById(R.id.organization_root));
                viewHolder.treeImage = ((ImageView)convertView.findViewById(R.id.treeview_list_item_image));
                viewHolder.operateRoot = ((RelativeLayout)convertView.findViewById(R.id.organization_operate_root));
                convertView.setTag(viewHolder);

                // treeImage is made invisible rather than gone, so it still keeps its layout space.
                viewHolder.adminIcon.setVisibility(View.GONE);
                viewHolder.clickIcon.setVisibility(View.GONE);
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.operateHint.setVisibility(View.GONE);
                viewHolder.collectionRoot.setVisibility(View.GONE);
                viewHolder.collectionImage.setVisibility(View.GONE);
                viewHolder.collectionRoot.setVisibility(View.GONE);
                viewHolder.treeImage.setVisibility(View.INVISIBLE);
                viewHolder.operateRoot.setVisibility(View.GONE);
                viewHolder.nameText.setMaxWidth(1000);

                viewHolder.itemRoot.setBackgroundResource(R.drawable.groups_item_btn_bg);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // getItem is the only path to the row's data, so the row follows the same group, user,
            // department order.
            Object obj = getItem(position);

            if ((obj instanceof GroupInfoContent.GroupInfo))
            {
                final GroupInfoContent.GroupInfo tmpGroup = (GroupInfoContent.GroupInfo)obj;
                viewHolder.nameText.setText(tmpGroup.getGroup_name());
                // The listener is set anew on every bind, so a recycled row opens the item now at
                // its position rather than the one it first showed.
                viewHolder.itemRoot.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ActivityLauncher.openGroupSettingsByType(OrganizationActivity.this, tmpGroup.getGroup_id());
                    }
                });
                ImageLoader.getInstance().displayDisk(tmpGroup.getGroup_pic(), viewHolder.avatar,
                        DefaultBitmaps.getGroupDefaultHead(), imageCache);
            }
            else if ((obj instanceof GroupInfoContent.GroupUser))
            {
                final GroupInfoContent.GroupUser tmpUser = (GroupInfoContent.GroupUser)obj;
                viewHolder.nameText.setText(tmpUser.getNickname());
                ImageLoader.getInstance().displayDisk(tmpUser.getAvatar(), viewHolder.avatar,
                        DefaultBitmaps.getAvatarNull(), imageCache);

                // Captures tmpUser for the click, so the profile opened is this row's user even
                // after the list changes.
                viewHolder.itemRoot.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ActivityLauncher.openUserInfo(OrganizationActivity.this, tmpUser);
                    }
                });
            }
            return convertView;
        }
    }
    /**
     * User list handed to the first tab fragment. It is replaced by loadAllMembers in CRM mode and
     * by loadOrganizationMembers otherwise.
     */
    private ArrayList<GroupInfoContent.GroupUser> memberList = null;
    /**
     * Set in onCreate from two GroupsHelper.getScreenWidth results and passed to every
     * animateCoverSlide call.
     */
    private float coverRatio = 0.0F;
    /**
     * Read from the intent. It shows the back button, picks the CRM member source and is passed to
     * the fragments as PAGE_CRM_KEY.
     */
    private boolean isCrmOrganization = false;
    /**
     * When false, Back with the search bar hidden logs out through AppExitHelper instead of
     * finishing normally.
     */
    private boolean isCrmOrganizationActivity = false;
    /**
     * Read from the intent in onCreate; exitSearch branches on it.
     */
    private boolean showMarginButton = true;
    private OrganizationListAdapter _listAdapter;
    /**
     * The three filtered lists are outputs of filterByKeyword and the only data the adapter reads.
     * They are cleared at the start of every filter.
     */
    private ArrayList<GroupInfoContent.GroupUser> filteredUsers = new ArrayList();
    private ArrayList<GroupInfoContent.GroupInfo> filteredGroups = new ArrayList();
    private ArrayList<GroupInfoContent.GroupInfo> filteredDepartments = new ArrayList();
    private EditText searchEdit;
    private LinearLayout searchCancelButton;
    private LinearLayout searchClearButton;
    private ListView searchList;
    /**
     * Holds the latest text from onTextChanged, which afterTextChanged then filters on.
     */
    private CharSequence searchKeyword = "";
    private RelativeLayout searchTitleBar;
    /**
     * The three all* lists are snapshots rebuilt by loadSearchSources before each non-empty
     * filter.
     */
    private ArrayList<GroupInfoContent.GroupUser> allUsers = new ArrayList();
    private ArrayList<GroupInfoContent.GroupInfo> allDepartments = new ArrayList();
    private ArrayList<GroupInfoContent.GroupInfo> allGroups = new ArrayList();
    private ImageView rightImage;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private RelativeLayout titleLayout;
    private RelativeLayout rootLayout;
    private IndicateTabView tabView;
    private ViewPager viewPager;
    private View searchButton;
    private TabPagerAdapter pagerAdapter;
    /**
     * tabTitles and fragmentClasses are aligned by index: position 0 is the member tab, position 1
     * the tree tab.
     */
    private ArrayList<String> tabTitles = new ArrayList();
    private ArrayList<Object> fragmentClasses = new ArrayList();
    /**
     * Packed color ints passed to setTabTextColors for the selected tab and for the others.
     */
    private int selectedTabColor = -12352011;
    private int unselectedTabColor = -13421773;

    /**
     * Opens the create-department screen for an organization manager, or for a user who manages at
     * least one group. Anyone else gets the failure dialog.
     */
    private void checkCanCreateDepartment() {
        if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
            ActivityLauncher.openCreateDepartment(this, "");
        } else {
            if (GroupDataService.getInstance().getOrganization()
                    .getManagerGroups(GroupsBaseActivity.currentUser.getId()).size() > 0)
                ActivityLauncher.openCreateDepartment(this, "");
            else {
                showCreateFailDialog();
            }
        }
    }

    /**
     * Used for the first tab in CRM mode. memberList ends up as the list returned by
     * GroupDataService.getCrmUsers.
     */
    private void loadAllMembers() {
        if (this.memberList == null) {
            this.memberList = new ArrayList();
        } else {
            this.memberList.clear();
        }
        this.memberList = GroupDataService.getInstance().getCrmUsers();
    }

    /**
     * Used for the first tab outside CRM mode. memberList ends up as the list returned by
     * GroupDataService.getAllGroupUsers.
     */
    private void loadOrganizationMembers() {
        if (this.memberList == null) {
            this.memberList = new ArrayList();
        } else {
            this.memberList.clear();
        }
        this.memberList = GroupDataService.getInstance().getAllGroupUsers();
    }

    /**
     * The search button slides the cover over the title bar and opens the search bar only when the
     * animation confirms.
     */
    private void setupSearchButton() {
        this.searchButton = findViewById(R.id.search_button);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GroupsHelper.animateCoverSlide(OrganizationActivity.this.titleLayout.getHeight(),
                        OrganizationActivity.this.rootLayout,
                        OrganizationActivity.this.searchButton,
                        OrganizationActivity.this.coverRatio, true, false,
                        OrganizationActivity.this, new SmartCoverTabActivity.TabActionListener() {
                            public void onConfirm() {
                                OrganizationActivity.this.enterSearch();
                            }

                            public void onDismiss() {
                            }
                        });
            }
        });
    }

    /**
     * Slides the cover back and calls resetSearch in onDismiss, so the search state is cleared
     * only once the animation ends. Used by the cancel button and by Back.
     */
    private void exitSearch() {
        if (this.showMarginButton)
            GroupsHelper.animateCoverSlide(this.titleLayout.getHeight(),
                    this.rootLayout, this.searchButton,
                    this.coverRatio, false, false, this,
                    new SmartCoverTabActivity.TabActionListener() {
                        public void onConfirm() {
                        }

                        public void onDismiss() {
                            OrganizationActivity.this.resetSearch();
                        }
                    });
        else
            GroupsHelper.animateCoverSlide(this.titleLayout.getHeight(),
                    this.rootLayout, this.searchButton,
                    this.coverRatio, false, false, this,
                    new SmartCoverTabActivity.TabActionListener() {
                        public void onConfirm() {
                        }

                        public void onDismiss() {
                            OrganizationActivity.this.resetSearch();
                        }
                    });
    }

    /**
     * onClick matches the chosen entry by its text, so the strings added to items and the literals
     * compared there must stay identical.
     */
    private void showAddOptionsDialog() {
        final ArrayList<String> items = new ArrayList();
        String string_add_user = "添加成员";
        String string_add_depart = "新建部门";

        items.add(string_add_user);
        items.add(string_add_depart);
        String[] itemArray = items.toArray(new String[items.size()]);

        DialogHelper.createTitledDialog(OrganizationActivity.this, "").setItems(itemArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped index into items, in the order the entries were added.
                String choice = items.get(which);
                if (choice.equals("添加成员")) {
                    ActivityLauncher.openAddContactOrMember(OrganizationActivity.this, "");
                } else if (choice.equals("新建部门")) {
                    OrganizationActivity.this.checkCanCreateDepartment();
                }

            }
        }).setTitle("请选择").create().show();
    }

    /**
     * Informational only: the single button has an empty handler, and the dialog closes itself.
     */
    private void showCreateFailDialog() {
        Resources res = getResources();
        DialogHelper.createTitledDialog(this, "").setPositiveButton(
                res.getString(R.string.user_has_known),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setTitle(res.getString(R.string.alarm_notification))
                .setMessage(res.getString(R.string.add_new_group_fail_prompt))
                .create().show();
    }

    /**
     * Swaps the search results with the tab strip and pager. Hidden views are made invisible,
     * not gone, so they keep their layout space.
     */
    private void setSearchMode(boolean searching) {
        if (searching) {
            this.searchList.setVisibility(View.VISIBLE);
            this.tabView.setVisibility(View.INVISIBLE);
            this.viewPager.setVisibility(View.INVISIBLE);
        } else {
            this.searchList.setVisibility(View.INVISIBLE);
            this.tabView.setVisibility(View.VISIBLE);
            this.viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring match on group names, user nicknames and department names. For
     * example, the keyword "An" matches the nickname "anna" because both sides are lowercased. An
     * empty keyword restores the tabs without loading anything. The adapter is notified in both
     * cases, so clearing the keyword also empties the result list.
     */
    private void filterByKeyword(String contentStr) {
        this.filteredUsers.clear();
        this.filteredGroups.clear();
        this.filteredDepartments.clear();

        if (contentStr.equals("")) {
            setSearchMode(false);
        } else {
            setSearchMode(true);
            // Snapshots are reloaded on every keystroke, so results follow the latest data in
            // GroupDataService.
            loadSearchSources();
            for (GroupInfoContent.GroupInfo l : this.allGroups) {
                if (l.getGroup_name().toLowerCase().contains(contentStr.toLowerCase())) {
                    this.filteredGroups.add(l);
                    continue;
                }
            }
            for (GroupInfoContent.GroupUser l : this.allUsers) {
                if (l.getNickname().toLowerCase().contains(contentStr.toLowerCase())) {
                    this.filteredUsers.add(l);
                }

            }
            for (GroupInfoContent.GroupInfo l : this.allDepartments) {
                if (l.getGroup_name().toLowerCase().contains(contentStr.toLowerCase())) {
                    this.filteredDepartments.add(l);
                }
            }
        }
        this._listAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters here. tabView must exist before initTabPager, which colours tab 0 through it.
     * searchTitleBar must be found before the cancel button is looked up inside it.
     */
    public void initViews()
    {
        this.titleLayout = ((RelativeLayout)findViewById(R.id.chat_title));
        this.rootLayout = ((RelativeLayout)findViewById(R.id.root));
        this.leftButton = ((LinearLayout)findViewById(R.id.groups_titlebar_left_btn));
        LinearLayout bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
        bottomDivider.setVisibility(View.GONE);
        // The back button is only shown in CRM mode.
        if (this.isCrmOrganization) {
            this.leftButton.setVisibility(View.VISIBLE);
        } else {
            this.leftButton.setVisibility(View.GONE);
        }
        this.leftButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OrganizationActivity.this.finish();
            }
        });
        this.rightButton = ((LinearLayout)findViewById(R.id.groups_titlebar_right_btn));
        this.rightButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OrganizationActivity.this.showAddOptionsDialog();
            }

        });
        // This order fixes the page index: onTabChanged maps a title to a page with indexOf, and
        // onPageSelected maps a page to a title with get.
        this.tabTitles.add("成员");
        this.tabTitles.add("组织架构");
        this.tabView = ((IndicateTabView)findViewById(R.id.organization_indicate_tab));
        this.tabView.setPadding(IndicateTabView.tabPadding);
        this.tabView.addTabs(this.tabTitles);
        this.tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener()
        {
            public void onTabChanged(String tabTag)
            {
                OrganizationActivity.this.selectTab(OrganizationActivity.this.tabTitles.indexOf(tabTag));
                OrganizationActivity.this.tabView.setTabTextColors(OrganizationActivity.this.tabTitles.indexOf(tabTag), OrganizationActivity.this.selectedTabColor, OrganizationActivity.this.unselectedTabColor);
            }
        });
        this.tabView.setSliderVisiable(true);
        this.tabView.setBackgroudColor(Color.WHITE);
        this.viewPager = ((ViewPager)findViewById(R.id.organization_page));
        initTabPager();
        this.searchTitleBar = ((RelativeLayout)findViewById(R.id.search_title));
        this.searchEdit = ((EditText)findViewById(R.id.search_title_bar_search_edit));
        // onTextChanged stores the text before afterTextChanged runs, so the filter always sees
        // the current contents.
        this.searchEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                OrganizationActivity.this.filterByKeyword(OrganizationActivity.this.searchKeyword.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                OrganizationActivity.this.searchKeyword = s;
            }
        });
        this.searchCancelButton = ((LinearLayout)this.searchTitleBar.findViewById(R.id.search_titlebar_cancel_btn));
        this.searchCancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OrganizationActivity.this.exitSearch();
            }
        });
        this.searchClearButton = ((LinearLayout)findViewById(R.id.search_title_bar_clear_btn));
        this.searchClearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // setText also fires the TextWatcher, so the filter runs with an empty keyword and
                // the tabs come back.
                OrganizationActivity.this.searchEdit.setText("");
                OrganizationActivity.this.filterByKeyword("");
            }
        });
        this.searchList = ((ListView)findViewById(R.id.search_list));
        // Any touch on the results hides the keyboard. Returning false leaves scrolling and clicks
        // to the list.
        this.searchList.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                GroupsHelper.hideKeyboard(OrganizationActivity.this, OrganizationActivity.this.searchEdit);
                return false;
            }
        });
        this._listAdapter = new OrganizationListAdapter();
        this.searchList.setAdapter(this._listAdapter);
        setupSearchButton();
        rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
        rightImage.setImageResource(R.drawable.workmate_add_btn);
    }

    /**
     * Clears the keyword, restores the tabs, hides the keyboard and removes the search bar.
     */
    public void resetSearch() {
        this.searchEdit.setText("");
        filterByKeyword("");
        GroupsHelper.hideKeyboard(this, this.searchEdit);
        this.searchTitleBar.setVisibility(View.GONE);
    }

    /**
     * Registers the member and tree fragments in tab order and binds each one when the adapter
     * instantiates it. The pager then starts on page 0, with tab 0 coloured as selected.
     */
    @SuppressWarnings("unchecked")
    public void initTabPager() {
        this.fragmentClasses.add(GroupMemberFragment.class);
        this.fragmentClasses.add(OrganizationTreeFragment.class);
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.viewPager);
        this.pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
            public TabBaseFragment createFragment(int position) {
                return null;
            }

            // Every page gets PAGE_FLAG_KEY false and the CRM flag. Only page 0 also gets a user
            // list, loaded at the moment the fragment is created.
            public void onFragmentInstantiated(TabBaseFragment tabBaseFragment, int position) {
                HashMap params = new HashMap();
                params.put(GlobalDefine.PAGE_FLAG_KEY, Boolean.valueOf(false));
                if (OrganizationActivity.this.isCrmOrganization)
                    params.put(GlobalDefine.PAGE_CRM_KEY, Boolean.valueOf(true));
                else {
                    params.put(GlobalDefine.PAGE_CRM_KEY, Boolean.valueOf(false));
                }
                if (position == 0) {
                    if (OrganizationActivity.this.isCrmOrganization) {
                        OrganizationActivity.this.loadAllMembers();
                    } else {
                        OrganizationActivity.this.loadOrganizationMembers();
                    }
                    params.put(GlobalDefine.PAGE_USER_LIST_KEY, OrganizationActivity.this.memberList);
                    tabBaseFragment.bind(OrganizationActivity.this, params,
                            position, OrganizationActivity.this.pagerAdapter);
                } else {
                    tabBaseFragment.bind(OrganizationActivity.this, params,
                            position, OrganizationActivity.this.pagerAdapter);
                }
            }

            // Keeps the tab strip in step after a swipe by selecting and colouring the tab at the
            // new position.
            public void onPageSelected(int position) {
                OrganizationActivity.this.tabView.selectTab(OrganizationActivity.this.tabTitles.get(position));
                OrganizationActivity.this.tabView.setTabTextColors(position, OrganizationActivity.this.selectedTabColor, OrganizationActivity.this.unselectedTabColor);
            }
        });
        this.pagerAdapter.setPageItems(this.fragmentClasses);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pagerAdapter.selectPage(0);
        this.tabView.setTitleColorIndex(0);
    }

    /**
     * Rebuilds the search snapshots from GroupDataService on each call. The fixed user id below is
     * added through getUserById only when it is missing from the organization users, so it
     * is never added twice.
     */
    public void loadSearchSources() {
        this.allUsers.clear();
        this.allDepartments.clear();
        this.allGroups.clear();
        // Users are copied into allUsers, so adding an entry below does not alter the list
        // GroupDataService returned.
        this.allUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
        boolean hasMyself = false;
        for (GroupInfoContent.GroupUser user : allUsers) {
            if (user.getUser_id().equals("52396ae0f5b787a72000000c")) {
                hasMyself = true;
                break;
            }
        }
        if (!hasMyself) {
            GroupInfoContent.GroupUser me = GroupDataService.getInstance().getUserById("52396ae0f5b787a72000000c");
            if (me != null) {
                allUsers.add(me);
            }
        }
        this.allGroups.addAll(GroupDataService.getInstance().getAllGroups());
        this.allDepartments.addAll(GroupDataService.getInstance().getDepartmentList());
    }

    /**
     * Returns when the index already equals the tab view's current tab, so only a real change
     * scrolls the pager.
     */
    public void selectTab(int index) {
        if (index == this.tabView.getCurSelectTab()) {
            return;
        }
        this.viewPager.setCurrentItem(index, true);
    }

    /**
     * Shows the search bar and puts focus and the keyboard on the search box. It runs after the
     * slide animation confirms.
     */
    public void enterSearch() {
        this.searchTitleBar.setVisibility(View.VISIBLE);
        this.searchEdit.requestFocus();
        GroupsHelper.focusAndShowKeyboard(this, this.searchEdit);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_organization);
        // The extras are read before initViews, because initViews and the fragment binding both
        // read these flags.
        this.isCrmOrganization = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION", false);
        this.isCrmOrganizationActivity = getIntent().getBooleanExtra("INTENT_IS_CRM_ORGATION_ACTIVITY",
                false);
        this.showMarginButton = getIntent().getBooleanExtra("INTENT_ORGATION_MARGIN_BUTTON_KEY", true);
        // The float cast makes the division floating-point; integer division would turn any ratio
        // below one into 0.
        this.coverRatio = ((float) GroupsHelper.getScreenWidth(this,
                40) / GroupsHelper.getScreenWidth(this,
                0));
        initViews();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                // A value of 0 is View.VISIBLE. While searching, Back closes the search instead of
                // leaving the screen.
                if (this.searchTitleBar.getVisibility() == 0) {
                    exitSearch();
                    return true;
                }
                if (!this.isCrmOrganizationActivity) {
                    // Outside the CRM activity, Back logs out through the hosting parent activity
                    // and consumes the key. In the CRM activity it falls through to the default
                    // handling.
                    AppExitHelper.logout(getParent());
                    return true;
                }
                break;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCurrentUserChanged(boolean isLogout) {
    }
}
