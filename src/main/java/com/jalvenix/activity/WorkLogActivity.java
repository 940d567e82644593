/*
 * Daily log screen with two tabs, personal and department, kept in step with a ViewPager. Tapping
 * a tab moves the pager, and a page change highlights the matching tab. Pages come from the
 * fragment classes in fragmentClasses, in order. Each instantiated fragment is bound to this
 * activity with its position. Activity results are passed to the current fragment. The activity
 * also exposes selectedDate and a filter of groups in which the current user holds a role or a
 * parent role.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.UserLogFragment;
import com.jalvenix.activity.fragment.UserLogFragment2;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TabPagerAdapter.TabFragmentFactory;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ScoreListContent.ScoreItem;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.IndicateTabView.OnTabChangedListener;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkLogActivity extends GroupsBaseActivity
{
	public final static String TAB_PERSONAL = "个人";
	public final static String TAB_DEPARTMENT = "部门";
	private LinearLayout titleLeftBtn;
	private TextView titleText;
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * Position matters: index 0 (UserLogFragment2) sits under TAB_PERSONAL and index 1
	 * (UserLogFragment) under TAB_DEPARTMENT, because tabNames uses the same indices.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	/**
	 * Starts null, and getSelectedDate returns it as is.
	 */
	private DateTime selectedDate = null;
	private HashMap<String, ScoreItem> scoreItems = new HashMap<String, ScoreItem>();
	private IndicateTabView tabIndicator;
	private ArrayList<String> tabNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_work_log);
		this.clearPendingRequest();
		this.initViews();
		// The default result is cancelled unless something sets another before finishing.
		this.setResult(RESULT_CANCELED);
	}
	
	public void initViews()
	{
		LinearLayout divider = (LinearLayout) this.findViewById(R.id.groups_titlebar_bottom_divider);
		if(divider!=null)
		{
			divider.setVisibility(View.INVISIBLE);
		}
        this.titleText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        this.titleText.setText("日报");
		titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WorkLogActivity.this.finish();
			}
		});

		this.tabNames.add(TAB_PERSONAL);
		this.tabNames.add(TAB_DEPARTMENT);
		this.tabIndicator = (IndicateTabView) this.findViewById(R.id.log_indicate_tab);
		this.tabIndicator.addTabs(this.tabNames);
		this.tabIndicator.setOnTabChangedListener(new OnTabChangedListener()
		{

			@Override
			public void onTabChanged(String tabTitle)
			{
				// indexOf returns -1 for a title not in tabNames, and that value goes to selectTab
				// unchanged.
				selectTab(tabNames.indexOf(tabTitle));
			}
			
		});
        this.pager = (ViewPager) this.findViewById(R.id.log_page);
		this.initPager();
	}
	
	private void initPager()
	{
		this.fragmentClasses.add(UserLogFragment2.class);
		this.fragmentClasses.add(UserLogFragment.class);

		this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.pager);
		this.pagerAdapter.setFragmentFactory(new TabFragmentFactory() 
		{
			@Override
			public TabBaseFragment createFragment(int position)
			{
				return null;
			}
			
			@Override
			public void onPageSelected(int position) 
			{
				tabIndicator.selectTab(tabNames.get(position));
			}
			@Override
			public void onFragmentInstantiated(final TabBaseFragment fragment, int position) 
			{
				// Both log pages are bound with a null second argument; only the position tells
				// them apart.
				fragment.bind(WorkLogActivity.this, null, position, pagerAdapter);
			}
		});
		this.pagerAdapter.setPageItems(this.fragmentClasses);
        pager.setAdapter(pagerAdapter);
        // The personal page is selected first.
        this.pagerAdapter.selectPage(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode,data);
		// The result goes only to the fragment currently shown. If there is none, nothing else
		// receives it here.
		Fragment fragment = this.pagerAdapter.getCurrentFragment();
		if(fragment!=null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public DateTime getSelectedDate()
	{
		return this.selectedDate;
	}

	/**
	 * Keeps, in the original order, each group where the current user has a direct role, or
	 * otherwise a parent role. currentUser must be non-null.
	 */
	public ArrayList<GroupInfo> getJoinedGroups()
	{
		ArrayList<GroupInfo> allGroups = GroupDataService.getInstance().getAllGroups();
		ArrayList<GroupInfo> results = new ArrayList<GroupInfo>();
		for(GroupInfo group:allGroups)
		{
			String user = group.getUserRole(GroupsBaseActivity.currentUser.getId());
			if(user!=null)
			{
				results.add(group);
			}
			else if(this.hasParentRole(group))
			{
				results.add(group);
			}
		}
		
		return results;
	}
	
	private boolean hasParentRole(GroupInfo group)
	{
		// A non-null role string from the parent lookup, called with false, counts as having a
		// parent role.
		String user = group.getParentUserRole(GroupsBaseActivity.currentUser.getId(),false);
		if(user!=null)
		{
			return true;
		}
		
		return false;
	}
	public void selectTab(int index)
	{
		// Leaves the pager alone when the index already equals the indicator's current tab, which
		// avoids a redundant scroll.
		if(index == this.tabIndicator.getCurSelectTab())
		{
			return;
		}
		
		this.pager.setCurrentItem(index, true);
	}

	@Override
	public void onCurrentUserChanged(boolean loggedIn) 
	{
	}
}
