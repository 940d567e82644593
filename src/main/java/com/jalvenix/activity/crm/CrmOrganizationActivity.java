/*
 * Shows the sales team's organization as two pager tabs, members and structure, plus a search mode
 * that filters groups, users and cached other groups by name. The tab strip and the ViewPager
 * drive each other: a tab change moves the pager, and a page change reselects the tab. Each edit
 * in the search box reloads all three source lists from GroupDataService and rebuilds the filtered
 * lists, which one adapter joins in a fixed order. Once the views are built, a lock overlay
 * appears if the current user has no access. Managers and other users are checked in different
 * ways.
 */
package com.jalvenix.activity.crm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.crm.OrganizationMemberFragment;
import com.jalvenix.activity.fragment.crm.OrganizationStructureFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CrmOrganizationActivity extends GroupsBaseActivity {
    public static final String TAG = "CrmOrganizationActivity";

    private static final String TAB_TITLE_1 = "成员";
    private static final String TAB_TITLE_2 = "组织架构";

    private LinearLayout titleLeftButton;
    private TextView titleText;
    private LinearLayout titleRightButton;

    private RelativeLayout searchLayout;
    private EditText searchEdit;
    private LinearLayout searchClearButton;
    private LinearLayout searchCancelButton;
    private ListView searchList;
    private OrganizationAdapter organizationAdapter;
    /**
     * These are the adapter's backing lists, cleared and refilled only by doSearch. Their order
     * (groups, then users, then other groups) sets the row positions that getItem decodes.
     */
    private ArrayList<GroupUser> filteredUsers = new ArrayList<>();
    private ArrayList<GroupInfo> filteredGroups = new ArrayList<>();
    private ArrayList<GroupInfo> filteredOtherGroups = new ArrayList<>();
    /**
     * Holds the latest text from onTextChanged. afterTextChanged runs the search from this value
     * rather than from the Editable it receives.
     */
    private CharSequence searchText = "";
    /**
     * Swaps between the result list and the tab strip plus pager. INVISIBLE keeps each view's
     * layout space, so hiding one side never resizes the other.
     */
    private void showSearchResults(boolean show) {
        if (show) {
            searchList.setVisibility(View.VISIBLE);
            indicateTab.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            searchList.setVisibility(View.INVISIBLE);
            indicateTab.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Full snapshots are refilled by loadData before each non-empty search. Only doSearch reads
     * them.
     */
    private ArrayList<GroupUser> allUsers = new ArrayList<>();
    private ArrayList<GroupInfo> allOtherGroups = new ArrayList<>();
    private ArrayList<GroupInfo> allGroups= new ArrayList<>();
    /**
     * Clears the three filtered lists before branching, so an empty query leaves the result list
     * empty as well as hidden. Any other query is a case-insensitive substring match: "sa" keeps
     * the group "Sales East" and the user "Sam", but not "Team A".
     */
    private void doSearch(String content) {
        filteredUsers.clear();
        filteredGroups.clear();
        filteredOtherGroups.clear();
        // The query is not trimmed here. A single space counts as non-empty and shows results for
        // every name that contains a space.
        if(content.equals("")) {
            showSearchResults(false);
        } else {
            showSearchResults(true);
            // Data is reloaded on every non-empty change, so the results follow the service's
            // current contents rather than a copy taken when the screen opened.
            loadData();
            for(GroupInfo g : allGroups) {
                if(g.getGroup_name().toLowerCase().contains(content.toLowerCase())) {
                    filteredGroups.add(g);
                }
            }
            for(GroupUser user : allUsers) {
                if(user.getNickname().toLowerCase().contains(content.toLowerCase())) {
                    filteredUsers.add(user);
                }
            }
            for(GroupInfo g : allOtherGroups) {
                if(g.getGroup_name().toLowerCase().contains(content.toLowerCase())) {
                    filteredOtherGroups.add(g);
                }
            }
        }
        // Runs on both branches, so the list also refreshes when the query becomes empty.
        organizationAdapter.notifyDataSetChanged();
    }
    private IndicateTabView indicateTab;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Stays null unless initViews decides the user lacks access and shows the overlay.
     */
    private CrmLockOverlay permissionTask;

    /**
     * tabTitles and pageClasses are index-aligned: index 0 is the member page and index 1 is the
     * structure page. The tab callbacks map between titles and pages through these indexes.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ArrayList<Object> pageClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_organization);

        initViews();
    }

    @Override
    public void onCurrentUserChanged(boolean currentUserChanged) {
    }

    public void initViews() {
        this.titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView leftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("销售团队");
        LinearLayout dividerLayout = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
        if(dividerLayout != null) {
            dividerLayout.setVisibility(View.INVISIBLE);
        }
        this.titleText = (TextView)findViewById(R.id.groups_titlebar_title);
        this.titleText.setVisibility(View.INVISIBLE);
        titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar starts out of view. This button reveals it, focuses the edit box
                // and raises the keyboard.
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                GroupsHelper.focusAndShowKeyboard(CrmOrganizationActivity.this, searchEdit);
            }
        });
        // 初始化tab
        this.tabTitles.add(TAB_TITLE_1);
        this.tabTitles.add(TAB_TITLE_2);

        indicateTab = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
        // The titles must be added to tabTitles before addTabs, because the tab listener and the
        // pager callback both look them up in this list.
        indicateTab.addTabs(this.tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {

            @Override
            public void onTabChanged(String title) {
                // The title comes from the strip built from tabTitles, so indexOf yields that
                // title's page position.
                selectTab(tabTitles.indexOf(title));
            }
        });
        viewPager = (ViewPager) findViewById(R.id.organization_page);
        // Must run after indicateTab is assigned, since the pager's page callback calls
        // indicateTab.selectTab.
        initViewPager();
        //初始化ListView
        searchLayout = (RelativeLayout)findViewById(R.id.search_title);
        searchEdit = (EditText)findViewById(R.id.search_title_bar_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs once per edit, after the text has settled, using the value stored by
                // onTextChanged.
                doSearch(searchText.toString());
            }
        });
        searchCancelButton = (LinearLayout) searchLayout.findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, and doSearch("") then makes sure the
                // results are hidden. The bar collapses with GONE, unlike the INVISIBLE used for
                // the results.
                searchEdit.setText("");
                doSearch("");
                GroupsHelper.hideKeyboard(CrmOrganizationActivity.this, searchEdit);
                searchLayout.setVisibility(View.GONE);
            }
        });
        searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                doSearch("");
            }
        });
        searchList = (ListView)findViewById(R.id.search_list);
        // A touch on the results only hides the keyboard. Returning false lets the list still
        // scroll and handle the touch.
        searchList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GroupsHelper.hideKeyboard(CrmOrganizationActivity.this, searchEdit);
                return false;
            }
        });
        organizationAdapter = new OrganizationAdapter();
        searchList.setAdapter(organizationAdapter);

        // Managers are locked out when GroupsHelper reports the paid CRM state as not valid. Other
        // users are locked out when GroupDataService finds them in no group.
        if (currentUser.isOrganizationManager()) {
            if (!GroupsHelper.isCrmPaidValid()) {
                permissionTask = new CrmLockOverlay(this);
                permissionTask.show();
            }
        } else {
            if (!GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId())) {
                permissionTask = new CrmLockOverlay(this);
                permissionTask.show();
            }
        }
    }

    // 初始化viewpager
    public void initViewPager() {
        this.pageClasses.add(OrganizationMemberFragment.class);
        this.pageClasses.add(OrganizationStructureFragment.class);
        // The factory links the pager to the activity. Page changes reselect the matching tab
        // title, and each created fragment is bound with this activity, its position and the
        // adapter.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {

            @Override
            public void onPageSelected(int position) {
                indicateTab.selectTab(tabTitles.get(position));
            }

            @Override
            public TabBaseFragment createFragment(int position) {
                return null;
            }

            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int position) {
                fragment.bind(CrmOrganizationActivity.this, null, position, pagerAdapter);
            }
        });
        // Pages come from the class list in tab order. Page 0, the member list, is selected first.
        pagerAdapter.setPageItems(this.pageClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectPage(0);
    }

    public void selectTab(int index) {
        // Returns early when the index matches what getCurSelectTab reports. This stops the loop
        // in which the pager's page callback reselects the tab, and the tab callback would then
        // move the pager again.
        if (index == indicateTab.getCurSelectTab()) {
            return;
        } else {
            viewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Clears before refilling, so repeated calls from doSearch never pile up duplicates.
     */
    public void loadData() {
        this.allUsers.clear();
        this.allOtherGroups.clear();
        this.allGroups.clear();
        allUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
        // this fixed account is always listed, even when it is not among the group users
        boolean hasFind = false;
        // A linear scan by user id. The extra lookup runs only when no loaded user has this id,
        // and the result is added only if the lookup returns a user.
        for (GroupUser unUser : allUsers) {
            if (unUser.getUser_id().equals("52396ae0f5b787a72000000c")) {
                hasFind = true;
                break;
            }
        }
        if (hasFind == false) {
            GroupUser unUserAdmin = GroupDataService.getInstance().getUserById("52396ae0f5b787a72000000c");
            if (unUserAdmin != null) {
                allUsers.add(unUserAdmin);
            }
        }
        // CRM groups fill the first section of search results and cached groups fill the last.
        allGroups.addAll(GroupDataService.getInstance().getCrmGroups());
        allOtherGroups.addAll(GroupDataService.getInstance().getCachedGroupList());
    }

    /**
     * Presents the three filtered lists as one flat list.
     */
    public class OrganizationAdapter extends BaseAdapter{
        public class OrganizationViewHolder {
            RelativeLayout avatarRoot;
            ImageView avatar;
            ImageView adminIcon;
            TextView nameText;
            RelativeLayout clickIcon;
            ImageView selectIcon;
            TextView operateHint;

            RelativeLayout collectionRoot;
            ImageView collectionImage;

            RelativeLayout rootLayout;
            ImageView treeImage;

            RelativeLayout operateRoot;
        }

        @Override
        public int getCount() {
            return (filteredGroups.size() + filteredUsers.size() + filteredOtherGroups.size());
        }

        @Override
        public Object getItem(int position) {
            // Positions run through groups, then users, then other groups. With 2 groups, 3 users
            // and 1 other group: positions 0–1 are groups, position 4 gives nUserCount 2 (the
            // third user), position 5 gives nOtherGroupCount 0, and position 6 returns null.
            if (position < filteredGroups.size()) {
                return filteredGroups.get(position);
            } else {
                int nUserCount = position - filteredGroups.size();
                if (nUserCount < filteredUsers.size()) {
                    return filteredUsers.get(nUserCount);
                } else {
                    int nOtherGroupCount = nUserCount - filteredUsers.size();
                    if (nOtherGroupCount < filteredOtherGroups.size()) {
                        return filteredOtherGroups.get(nOtherGroupCount);
                    } else {
                        return null;
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            final OrganizationViewHolder holder;
            if(null == convertView)
            {
                // Controls that search rows never use are hidden once, when the row is created.
                // Binding never touches them, so recycled rows keep them hidden.
                view = getLayoutInflater().inflate(R.layout.organization_listarray, null);
                holder = new OrganizationViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.organization_avatar);
                holder.avatarRoot = (RelativeLayout)view.findViewById(R.id.organization_avatar_root);
                holder.adminIcon = (ImageView)view.findViewById(R.id.organization_avatar_admin_icon);
                holder.nameText = (TextView) view.findViewById(R.id.organization_name);
                holder.clickIcon = (RelativeLayout) view.findViewById(R.id.organization_click_icon);
                holder.selectIcon = (ImageView) view.findViewById(R.id.organization_select_icon);
                holder.operateHint = (TextView) view.findViewById(R.id.organization_operate_hint);

                holder.collectionRoot = (RelativeLayout) view.findViewById(R.id.organization_collection_root);
                holder.collectionImage = (ImageView) view.findViewById(R.id.organization_collection_image);

                holder.rootLayout = (RelativeLayout) view.findViewById(R.id.organization_root);
                holder.treeImage = (ImageView) view.findViewById(R.id.treeview_list_item_image);

                holder.operateRoot = (RelativeLayout) view.findViewById(R.id.organization_operate_root);

                view.setTag(holder);
                holder.adminIcon.setVisibility(View.GONE);
                holder.clickIcon.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);
                holder.operateHint.setVisibility(View.GONE);

                holder.collectionRoot.setVisibility(View.GONE);
                holder.collectionImage.setVisibility(View.GONE);

                holder.collectionRoot.setVisibility(View.GONE);
                holder.treeImage.setVisibility(View.INVISIBLE);

                holder.operateRoot.setVisibility(View.GONE);

                // setMaxWidth takes pixels, so 1000 leaves room for long names on most screens.
                holder.nameText.setMaxWidth(1000);

                holder.rootLayout.setBackgroundResource(R.drawable.groups_item_btn_bg);
            }
            else
            {
                view = convertView;
                holder = (OrganizationViewHolder) view.getTag();
            }

            // The item's type decides the name, the default avatar and the click target. Other
            // groups are also GroupInfo, so they open group settings too. The click listener is
            // set again on every bind because rows are recycled.
            final Object item = getItem(position);
            if (item instanceof GroupInfo) {
                final GroupInfo group = (GroupInfo)item;

                holder.nameText.setText(group.getGroup_name());
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    ActivityLauncher.openGroupSettingsByType(CrmOrganizationActivity.this, group.getGroup_id());
                    }
                });

                ImageLoader.getInstance().displayDisk(group.getGroup_pic(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(), imageCache);
            } else if (item instanceof GroupUser) {
                final GroupUser user = (GroupUser)item;

                holder.nameText.setText(user.getNickname());
                ImageLoader.getInstance().displayDisk(user.getAvatar(),holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
                holder.rootLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openUserInfo(CrmOrganizationActivity.this, user);
                    }
                });
            }
            return view;
        }

    }
}
