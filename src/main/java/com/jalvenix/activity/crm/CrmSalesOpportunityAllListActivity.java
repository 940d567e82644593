/*
 * Lists sales opportunities in three status tabs, "in progress", "completed" and "lost", each a
 * list fragment on a ViewPager. The tab titles are also the filter value bound to each fragment.
 * initViews builds the title bar and tab strip, then shows a lock overlay when the current user is
 * in no group, or otherwise calls setupPager. Tab taps drive the pager through selectTab, and page
 * changes drive the strip back through onPageSelected. onActivityResult routes returning results
 * by request code: some go to the visible fragment, and others mark every page stale.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.crm.SalesOpportunityListFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmSalesOpportunityAllListActivity extends GroupsBaseActivity {

    public static final String STATUS_IN_PROGRESS = "进行中";
    public static final String STATUS_COMPLETED = "已完成";
    public static final String STATUS_LOST = "已流失";

    private TextView titleLeftText;
    private TextView titleRightText;
    private LinearLayout titleLeftButton;
    private LinearLayout titleRightButton;
    private IndicateTabView indicateTab;
    private CrmLockOverlay accessChecker;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Starts as "" but onCreate overwrites it with the intent extra, which is null when the extra
     * is absent.
     */
    private String targetId = "";
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ArrayList<Object> pageFragments = new ArrayList<>();

    private void initViews() {
        LinearLayout divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("销售机会");
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("新建");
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
                if (GroupsHelper.showCrmExpireDialog(CrmSalesOpportunityAllListActivity.this, "")) {
                    ActivityLauncher.createSalesOpportunityForCustomer(CrmSalesOpportunityAllListActivity.this, "");
                }
            }
        });
        // Titles are added in this order, so index 0 is in progress, 1 completed and 2 lost; both
        // the pager and the fragment binding use these indexes.
        indicateTab = (IndicateTabView) findViewById(R.id.sales_opportunity_indicate_tab);
        tabTitles.add(STATUS_IN_PROGRESS);
        tabTitles.add(STATUS_COMPLETED);
        tabTitles.add(STATUS_LOST);
        indicateTab.addTabs(tabTitles);
        indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
            @Override
            public void onTabChanged(String tabName) {
                selectTab(tabTitles.indexOf(tabName));
            }
        });
        viewPager = (ViewPager) findViewById(R.id.sales_opportunity_list_page);

        boolean hasCrmAccess = GroupDataService.getInstance().hasUserInAnyGroup(currentUser.getId());
        if (!hasCrmAccess) {
            accessChecker = new CrmLockOverlay(this);
            accessChecker.show();
            // Returns before setupPager, so pagerAdapter stays null and pageFragments stays empty
            // in the locked state.
            return;
        }

        setupPager();
    }

    private void setupPager() {
        // Three entries, one per status tab; the count has to match tabTitles.
        pageFragments.add(SalesOpportunityListFragment.class);
        pageFragments.add(SalesOpportunityListFragment.class);
        pageFragments.add(SalesOpportunityListFragment.class);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
            @Override
            public TabBaseFragment createFragment(int pageIndex) {
                return null;
            }

            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int pageIndex) {
                // Binds the tab title string itself as the fragment's filter, so changing a
                // title's text also changes the value each fragment receives.
                fragment.bind(CrmSalesOpportunityAllListActivity.this, tabTitles.get(pageIndex),
                        pageIndex, pagerAdapter);
            }

            @Override
            public void onPageSelected(int index) {
                // Mirrors swipes onto the tab strip by title.
                indicateTab.selectTab(tabTitles.get(index));
            }
        });
        pagerAdapter.setPageItems(pageFragments);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectPage(0);
        // A limit of 3 keeps pages within three positions of the current one alive; with only
        // three tabs, from page 0 both pages 1 and 2 stay, so no list is torn down while
        // switching.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onCurrentUserChanged(boolean isSwitchUser) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_all_list);
        Intent intent = getIntent();
        // Read before initViews; getStringExtra yields null if the caller did not set it.
        targetId = intent.getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for codes 68, 36, 67 and 65 are forwarded only to the fragment currently shown,
        // since that fragment started the request.
        if (requestCode == 68
                && resultCode == RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 69 &&
                resultCode == RESULT_OK) {
            SaleStepContent.SaleStep salePhase = (SaleStepContent.SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");

        } else if (requestCode == 71
                && resultCode == RESULT_OK) {
            // Codes 71 and 72 both mark every page stale rather than reloading now, so each list
            // can refresh itself on its own terms; each fragment is cast directly to
            // SalesOpportunityListFragment.
            for (int i = 0; i < pageFragments.size(); i++) {
                SalesOpportunityListFragment fragment =
                        (SalesOpportunityListFragment) pagerAdapter.getFragment(i);
                fragment.setStale(true);
            }
        } else if (requestCode == 72 &&
                resultCode == RESULT_OK) {
            for (int i = 0; i < pageFragments.size(); i++) {
                SalesOpportunityListFragment fragment =
                        (SalesOpportunityListFragment) pagerAdapter.getFragment(i);
                fragment.setStale(true);
            }
        } else if (requestCode == 36
                && resultCode == 54) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 67
                && resultCode == RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 65
                && resultCode == RESULT_OK) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void selectTab(int tabIndex) {
        // Does nothing when the strip already reports this index; otherwise it scrolls with
        // animation.
        if (tabIndex == indicateTab.getCurSelectTab()) {
            return;
        }
        viewPager.setCurrentItem(tabIndex, true);
    }
}
