/*
 * Shows sales targets in three swipeable tabs, with one list fragment per tab bound by page index
 * to a role filter ("owner", "creator", "follower"). initViews builds the title bar and the tab
 * strip. It then either covers the screen with a lock overlay, when the current user is in no
 * group, or calls setupPager to wire the ViewPager. Tab taps go through selectTab to the pager,
 * and page changes come back through the adapter's onPageSelected to the strip, so both track one
 * index. A successful result for request code 73 refreshes each list fragment the adapter returns.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.crm.SaleTargetListFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmSaleTargetListActivity extends GroupsBaseActivity {

    public static final String TAB_OWNER = "我负责的";
    public static final String TAB_ASSIGNED = "我分配的";
    public static final String TAB_FOLLOWED = "我关注的";

    /**
     * Indexed by page position, so its order must match the order tabTitles is filled in
     * initViews: page 0 gets "owner", page 1 "creator", page 2 "follower".
     */
    private static final String[] ROLE_FILTERS = {"owner", "creator", "follower"};

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private IndicateTabView indicateTab;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private CrmLockOverlay accessChecker;

    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Stays empty unless setupPager runs, which onActivityResult relies on to skip its loop when
     * access was denied.
     */
    private ArrayList<Object> pageFragments = new ArrayList<>();

    private void initViews() {
        LinearLayout divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creation opens only when showCrmExpireDialog returns true; otherwise nothing is
                // launched.
                if (GroupsHelper.showCrmExpireDialog(CrmSaleTargetListActivity.this, "")) {
                    ActivityLauncher.openCrmCreateSaleTarget(CrmSaleTargetListActivity.this, null);
                }
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("销售目标");
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建");

        indicateTab = (IndicateTabView) findViewById(R.id.target_list_indicate_tab);
        // This add order defines the tab index used by selectTab, by ROLE_FILTERS and by
        // onPageSelected, so reordering it changes which filter each tab shows.
        tabTitles.add(TAB_OWNER);
        tabTitles.add(TAB_ASSIGNED);
        tabTitles.add(TAB_FOLLOWED);
        indicateTab.addTabs(tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tabName) {
                // Converts the tapped tab name back to its position, because the pager works with
                // indexes and the strip with names.
                selectTab(tabTitles.indexOf(tabName));
            }
        });

        viewPager = (ViewPager) findViewById(R.id.target_list_page);

        // Without group membership the pager is never set up, so pagerAdapter stays null and
        // pageFragments stays empty.
        boolean hasCrmAccess = GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId());
        if (!hasCrmAccess) {
            accessChecker = new CrmLockOverlay(this);
            accessChecker.show();
        } else {
            setupPager();
        }
    }

    private void setupPager() {
        // One entry per tab, so the list size (3) must equal the number of titles and role
        // filters.
        pageFragments.add(SaleTargetListFragment.class);
        pageFragments.add(SaleTargetListFragment.class);
        pageFragments.add(SaleTargetListFragment.class);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
            @Override
            public TabBaseFragment createFragment(int pageIndex) {
                return null;
            }

            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int pageIndex) {
                // Gives each fragment its role filter and position as the adapter instantiates it,
                // e.g. page 2 is bound with "follower".
                fragment.bind(CrmSaleTargetListActivity.this, ROLE_FILTERS[pageIndex],
                        pageIndex, pagerAdapter);
            }

            @Override
            public void onPageSelected(int index) {
                // Keeps the strip in step when the user swipes instead of tapping.
                indicateTab.selectTab(tabTitles.get(index));
            }
        });
        pagerAdapter.setPageItems(pageFragments);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectPage(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 73
                && resultCode == Activity.RESULT_OK) {
            // When access was denied pageFragments is empty, so the loop never touches the null
            // pagerAdapter.
            for (int i = 0; i < pageFragments.size(); i++) {
                TabBaseFragment fragment = pagerAdapter.getFragment(i);
                // A page not yet instantiated comes back null and is skipped.
                if (fragment != null && fragment instanceof SaleTargetListFragment) {
                    ((SaleTargetListFragment) fragment).refresh();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sale_target_list);
        initViews();
    }

    @Override
    public void onCurrentUserChanged(boolean isSwitchUser) {
    }

    public void selectTab(int tabIndex) {
        System.out.println("tab = " + tabIndex);
        // Skips the pager move when the strip already reports this index.
        if (tabIndex == indicateTab.getCurSelectTab()) {
            return;
        }
        viewPager.setCurrentItem(tabIndex, true);
    }
}
