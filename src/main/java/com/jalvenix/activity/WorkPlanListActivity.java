/*
 * Work plan list with four tabs (ongoing, done, undone and followed), each backed by its own
 * PlanListFragment page. Each fragment is bound with its tab name, so the same fragment class
 * serves four different lists. Tabs and pager follow each other both ways, and the selected tab's
 * text is recoloured on every page change. A title button opens plan creation, and activity
 * results are passed to the current fragment.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.PlanListFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TabPagerAdapter.TabFragmentFactory;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.custom.IndicateTabView.OnTabChangedListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class WorkPlanListActivity extends GroupsBaseActivity
{
	private TextView titleText;
	private LinearLayout titleLeftBtn;
	private ViewPager pager;
	private IndicateTabView tabIndicator;
	/**
	 * ARGB colours for the selected and unselected tab text.
	 */
	private int selectedColor = 0xff4488ff;	
	private int normalColor = 0xff999999;
	private TabPagerAdapter pagerAdapter;
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>(); 
    private ArrayList<String> tabNames = new ArrayList<String>();
    private ImageView createPlanBtn;
    private LinearLayout titleDivider;
    private static final String STATUS_ONGOING = "进行中";
    private static final String STATUS_DONE = "已完成";
    private static final String STATUS_UNDONE = "未完成";
    private static final String STATUS_FOLLOWED = "关注";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_work_plan_list);

		// This order sets both the tab order and the page order. Each name is also passed to its
		// fragment in bind, so renaming a tab changes what that page is given.
		this.tabNames.add(STATUS_ONGOING);
		this.tabNames.add(STATUS_DONE);
		this.tabNames.add(STATUS_UNDONE);
		this.tabNames.add(STATUS_FOLLOWED);

		this.initViews();
	}
	
	private void initViews()
	{
		this.titleText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		this.titleText.setText("工作计划列表");
		this.titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WorkPlanListActivity.this.finish();
			}
		});
		this.createPlanBtn = (ImageView)this.findViewById(R.id.create_plan_btn);
		this.createPlanBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ActivityLauncher.openCreateWorkplan(topActivity);
			}
		});
		
		this.titleDivider = (LinearLayout)this.findViewById(R.id.groups_titlebar_bottom_divider);
		this.titleDivider.setVisibility(View.GONE);
		this.tabIndicator = (IndicateTabView) this.findViewById(R.id.plan_indicate_tab);
		this.tabIndicator.addTabs(this.tabNames);
		this.tabIndicator.setOnTabChangedListener(new OnTabChangedListener()
		{
			@Override
			public void onTabChanged(String tabTitle)
			{
				selectTab(tabNames.indexOf(tabTitle));
			}
			
		});
		this.tabIndicator.setSliderVisiable(false);
        this.pager = (ViewPager) this.findViewById(R.id.plan_page);
		this.initPager();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode,data);
		Fragment fragment = this.pagerAdapter.getCurrentFragment();
		if(fragment!=null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void initPager()
	{
		// One entry per tab; the count must match tabNames, because onPageSelected and
		// onFragmentInstantiated index tabNames by page position.
		this.fragmentClasses.add(PlanListFragment.class);
		this.fragmentClasses.add(PlanListFragment.class);
		this.fragmentClasses.add(PlanListFragment.class);
		this.fragmentClasses.add(PlanListFragment.class);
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
				// Highlights the tab at position in selectedColor and gives the others
				// normalColor.
				tabIndicator.setTabTextColors(position, selectedColor, normalColor);
			}
			@Override
			public void onFragmentInstantiated(final TabBaseFragment fragment, int position) 
			{
				// The tab name is the only argument that differs between the four fragments of the
				// same class.
				fragment.bind(WorkPlanListActivity.this, WorkPlanListActivity.this.tabNames.get(position), position, WorkPlanListActivity.this.pagerAdapter);
			}
		});
		this.pagerAdapter.setPageItems(this.fragmentClasses);
        pager.setAdapter(pagerAdapter);
        // ViewPager keeps up to this many pages on each side of the current one, so with four
        // pages all of them stay alive once created.
        pager.setOffscreenPageLimit(3);
        this.pagerAdapter.selectPage(0);
        // The initial title colour is set to index 0 to match the first page selected above.
        this.tabIndicator.setTitleColorIndex(0);
	}

	public void selectTab(int index)
	{
		// Leaves the pager alone when the tapped tab is already current; an unknown title arrives
		// here as -1.
		if(index == this.tabIndicator.getCurSelectTab())
		{
			return;
		}

		this.pager.setCurrentItem(index,true);
	}

	@Override
	public void onCurrentUserChanged(boolean loggedIn) 
	{
	}
}
