package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.CheckInFragment;
import com.jalvenix.activity.fragment.CheckinOrganizationFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.custom.IndicateTabView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Attendance: the user's own check-in page (CheckInFragment) and the team's records
 * (CheckinOrganizationFragment), one tab each; managers open the attendance rules from the title bar. Both pages and MyCheckInView read today and the
 * shown day from the static fields here.
 */
public class CompanyCheckInActivity extends GroupsBaseActivity {

	public static final String TAB_MINE = "我的";
	public static final String TAB_TEAM = "团队";

	public static DateTime today = DateTime.today(TimeZone.getDefault());
	public static DateTime selectedDate = today;

	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;
	private IndicateTabView tabIndicator;
	private final ArrayList<String> tabNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_check_in);
		today = DateTime.today(TimeZone.getDefault());
		selectedDate = today;

		findViewById(R.id.groups_titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("考勤");
		// The company's managers set the attendance rules.
		View rules = findViewById(R.id.groups_titlebar_right_btn);
		rules.setVisibility(UserSession.getCurrentUser().isOrganizationManager() ? View.VISIBLE : View.GONE);
		rules.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSelectCheckRule(CompanyCheckInActivity.this);
			}
		});

		tabNames.add(TAB_MINE);
		tabNames.add(TAB_TEAM);
		tabIndicator = (IndicateTabView) findViewById(R.id.checkin_indicate_tab);
		tabIndicator.addTabs(tabNames);
		tabIndicator.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String tabTitle) {
				pager.setCurrentItem(tabNames.indexOf(tabTitle), true);
			}
		});

		ArrayList<Object> pages = new ArrayList<Object>();
		pages.add(CheckInFragment.class);
		pages.add(CheckinOrganizationFragment.class);
		pager = (ViewPager) findViewById(R.id.checkin_page);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			@Override
			public TabBaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment, int position) {
				fragment.bind(CompanyCheckInActivity.this, null, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				tabIndicator.selectTab(tabNames.get(position));
			}
		});
		pagerAdapter.setPageItems(pages);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.selectPage(0);
	}

	/** A new check-in of the user's own also goes into the team table, if that page exists. */
	public void refreshCheckinList(CheckinListContent todayList) {
		TabBaseFragment team = pagerAdapter.getFragment(1);
		if (team != null) {
			((CheckinOrganizationFragment) team).saveUserCheckin(todayList);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean changed) {
	}
}
