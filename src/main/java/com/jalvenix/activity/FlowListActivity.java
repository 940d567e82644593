/*
 * Hosts three tabbed pages of flow lists and keeps an IndicateTabView and a ViewPager in step.
 * onCreate reads two boolean extras, for opening the approval tab and for showing the upgrade
 * dialog, before initViews builds the title bar, tab titles, pager and bottom button. Tab taps
 * reach the pager through selectTab. Page changes come back to the indicator through the fragment
 * factory's onPageSelected, so tabTitles and fragmentClasses must keep the same order.
 * onActivityResult refreshes the first two pages on result code 53, and updateApprovalBadge
 * rewrites the second tab title with a count.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.FlowListApprovalFragment;
import com.jalvenix.activity.fragment.FlowListApprovalFragment2;
import com.jalvenix.activity.fragment.FlowListPromotionFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.IndicateTabView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 *  @description 审批流程列表页面
 */
public class FlowListActivity extends GroupsBaseActivity{
	public static final String TAG = "FlowListActivity";
	public static final int TAB_INDEX_APPROVAL = 1;
	public static final int TAB_INDEX_FOLLOWED = 2;
	public static final String TAB_INITIATED = "我发起的";
	public static final String TAB_TO_APPROVE = "我审批的";
	public static final String TAB_FOLLOWED = "我关注的";
	public static final String ACTION_NOTIFY_FLOWLIST = "action.notify.flowlist";
	private TextView titleText;
	private LinearLayout leftBtn;
	private LinearLayout rightBtn;
	private IndicateTabView tabIndicator;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * A title's position in this list is its tab index. selectTab and onPageSelected both map
	 * through it, so it must match the order of fragmentClasses.
	 */
	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Holds fragment classes, not instances; they are handed to the pager adapter through
	 * setPageItems.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private boolean openApprovalTab = false;
	private boolean showDialog = false;
	private void initViews() {

		LinearLayout bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if(bottomDivider!=null){
			bottomDivider.setVisibility(View.INVISIBLE);
		}
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlowListActivity.this.finish();
			}
		});
		rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openFlowListSettings(FlowListActivity.this);
			}
		});
		// The settings button shows only for organization managers.
		if(!currentUser.isOrganizationManager()){
			rightBtn.setVisibility(View.GONE);
		}else{
			rightBtn.setVisibility(View.VISIBLE);
		}

		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(R.string.flow);

		tabIndicator = (IndicateTabView) findViewById(R.id.flow_list_indicate_tab);
		tabTitles.add(TAB_INITIATED);
		tabTitles.add(TAB_TO_APPROVE);
		tabTitles.add(TAB_FOLLOWED);
		tabIndicator.addTabs(tabTitles);
		tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String tabString) {
				// indexOf turns the tapped title back into its page index.
				selectTab(tabTitles.indexOf(tabString));
			}
		});

		viewPager = (ViewPager) findViewById(R.id.flow_list_page);
		setupViewPager();

		// Moves the indicator to the second tab without animation, matching selectPage(1) in
		// setupViewPager.
		if (openApprovalTab) {
			tabIndicator.selectTabWithoutAnimation(TAB_TO_APPROVE);
		}

		final RelativeLayout iKanApplicationHorizontalScrollViewbutton = (RelativeLayout) findViewById(R.id.flow_list_bottom);
		iKanApplicationHorizontalScrollViewbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The template screen opens only when showProfessionalUpgradeDialog returns true.
				if(ResponseUtils.showProfessionalUpgradeDialog(FlowListActivity.this,"")){
					ActivityLauncher.openApplicationTemplate(FlowListActivity.this);
				}
			}
		});
		// With the dialog extra set, the bottom button is clicked in code after 300 ms. This runs
		// the same upgrade check as a real tap.
		if(showDialog){
			iKanApplicationHorizontalScrollViewbutton.postDelayed(new Runnable() {
				@Override
				public void run() {
					iKanApplicationHorizontalScrollViewbutton.performClick();
				}
			},300);
		}
	}

	private void setupViewPager() {
		fragmentClasses.add(FlowListPromotionFragment.class);
		fragmentClasses.add(FlowListApprovalFragment.class);
		fragmentClasses.add(FlowListApprovalFragment2.class);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			@Override
			public TabBaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment,int position) {
				// Each created fragment is bound to this activity and to its page position.
				fragment.bind(FlowListActivity.this, null, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the indicator in step when the user swipes between pages.
				tabIndicator.selectTab(tabTitles.get(position));
			}
		});
		pagerAdapter.setPageItems(fragmentClasses);
		viewPager.setAdapter(pagerAdapter);
		// Page 1 is the approval page, matching the TAB_TO_APPROVE selection in initViews.
		if (openApprovalTab) {
			pagerAdapter.selectPage(1);
		} else {
			pagerAdapter.selectPage(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On result code 53, the first page is reloaded and the second refreshed. Each happens
		// only if the fragment at that position exists and has the expected type.
		if (53 == resultCode) {
			TabBaseFragment fragment = pagerAdapter.getFragment(0);
			if (fragment instanceof FlowListPromotionFragment) {
				((FlowListPromotionFragment)fragment).reload();
			}

			fragment = pagerAdapter.getFragment(1);
			if (fragment instanceof FlowListApprovalFragment) {
				((FlowListApprovalFragment)fragment).refresh();
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_flowlist);
		openApprovalTab = getIntent().getBooleanExtra("INTENT_APPLICATION_TAB_KEY", false);
		showDialog = getIntent().getBooleanExtra("INTENT_APPLICATION_SHOW_DIALOG",false);
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean organizationChanged) {

	}

	public void selectTab(int index) {
		System.out.println("tab = " + index);
		// Returns early when the index is already the indicator's current tab, so the pager is not
		// moved again.
		if (index == tabIndicator.getCurSelectTab()) {
			return;
		}
		viewPager.setCurrentItem(index, true);
	}

	public void updateApprovalBadge(int count) {
		// A count of zero restores the plain title. Otherwise the title is drawn black with the
		// count in #F24F53, so a count of 3 shows the title followed by " (3)".
		if (count == 0) {
			tabIndicator.setTabTitle(tabTitles.indexOf(TAB_TO_APPROVE), TAB_TO_APPROVE);
		} else {
			Spanned title = Html.fromHtml("<font color=#000000>" + TAB_TO_APPROVE + " (</font>" +
					"<font color=#F24F53>" + count + "</font>" +
					"<font color=#000000>)</font>");
			tabIndicator.setTabSpannedTitle(tabTitles.indexOf(TAB_TO_APPROVE), title);
		}
	}
}
