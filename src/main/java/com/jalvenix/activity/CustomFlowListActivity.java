/*
 * Lists the records of one flow app in a ViewPager whose pages are all FlowListPromotionFragment2
 * and differ only in their argument bundle. A "FLOW_APP_TYPE_SHOUWEN" app gets one "signing_done"
 * page with no tabs and no create button. Other types get "signing_done" and "creator" pages
 * behind two tabs, and the create button appears only if the user may create flows. Tab clicks
 * move the pager, and page changes select the matching tab. The pending tab's title carries a
 * count, which is refreshed on a user change and on event 22. Result 63 resets every page.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.FlowListPromotionFragment2;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowListActivity extends GroupsBaseActivity{
	public static final String TAG_LIST_ACTIVITY = "IflowListActivity";
	public static final String ACTION_NOTIFY_CUSTOM_FLOW_LIST = "action.notify.customflowlist";
	
	private LinearLayout bottomDivider = null;
	
	private TextView titleText = null;
	private TextView rightText = null;
	private IndicateTabView tabView = null;
	
	private LinearLayout leftBtn = null;
	private LinearLayout rightBtn = null;
	private String appId = "";
	
	ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	private ArrayList<String> tabTitles = new ArrayList<String>();
	
	public final static String TAB_PENDING = "待处理/记录";
	public final static String TAB_MINE = "我发起的";
	
	private ViewPager pager = null;
	private TabPagerAdapter pagerAdapter = null;
    private ArrayList<Object> pageClasses = new ArrayList<Object>();
    
	/**
	 * Overwritten in onCreate from the intent, where the default is false.
	 */
	private boolean startOnSecondTab = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_custom_flow_list);
		
		startOnSecondTab = getIntent().getBooleanExtra("INTENT_APPLICATION_TAB_KEY", false);
		
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		
		appConfig = AppSettingsStore.findIflowAppById(appId);
		// A missing config leaves the screen open with nothing built.
		if(appConfig == null)
			return;
		
		initTitleBar();		
	}
	
	private void initTitleBar()
	{

		bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if(bottomDivider != null)
		{
			bottomDivider.setVisibility(View.INVISIBLE);
		}
		
		bottomDivider = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		
		leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ActivityLauncher.openCreateCustomFlow(CustomFlowListActivity.this, appId, null);
			}
		});
		
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("发起");
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(appConfig.getName());
		
		
		tabView = (IndicateTabView)findViewById(R.id.flow_list_indicate_tab);
		
		if(appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN"))
		{
			bottomDivider.setVisibility(View.VISIBLE);
			
			tabView.setVisibility(View.GONE);
			rightBtn.setVisibility(View.GONE);
		}
		else
		{
			// Hides the create button unless the config lets the current user create flows.
			if(!appConfig.isUserCanCreateCustomFlow(currentUser.getId()))
			{
				rightBtn.setVisibility(View.GONE);
			}
			
			bottomDivider.setVisibility(View.GONE);
			
			tabTitles.add(TAB_PENDING);
			tabTitles.add(TAB_MINE);
			tabView.addTabs(tabTitles);
			tabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
				
				@Override
				public void onTabChanged(String TabId) {
					
					// Converts the tab title back to its index in tabTitles; selectTab ignores the
					// tab that is already current.
					selectTab(tabTitles.indexOf(TabId));
				}
			});
		}
		
		pager = (ViewPager) findViewById(R.id.flow_list_page);
		initPages();
	}
	
	private void initPages()
	{
        final ArrayList<Bundle> argsList = new ArrayList<Bundle>();
        if(appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN"))
        {
        	Bundle b1 = new Bundle();
	        b1.putString("INTENT_EXCEL_APP_ID", appId);
	        b1.putString("INTENT_EXCEL_LIST_TYPE", "signing_done");
	        argsList.add(b1);
        }
        else 
        {
        	Bundle b1 = new Bundle();
	        b1.putString("INTENT_EXCEL_APP_ID", appId);
	        b1.putString("INTENT_EXCEL_LIST_TYPE", "signing_done");
	        argsList.add(b1);
	        
	        Bundle b2 = new Bundle();
	        b2.putString("INTENT_EXCEL_APP_ID", appId);
	        b2.putString("INTENT_EXCEL_LIST_TYPE", "creator");
	        argsList.add(b2);
        }
        // One page class is added per argument bundle, so the page count equals argsList.size().
        for(int idx=0; idx < argsList.size(); idx++)
        {
        	pageClasses.add(FlowListPromotionFragment2.class);
        }
        
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			
			@Override
			public TabBaseFragment createFragment(int position) {
				
				return null;
			}
			
			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment, int position) {
				
				// Each page gets the bundle at its own position, which decides the list type it
				// shows.
				fragment.setArguments(argsList.get(position));
				fragment.bind(CustomFlowListActivity.this,  null, position, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				// tabTitles is empty for the tab-less type, so this step only runs for the two-tab
				// layout.
				if(tabTitles.size() > 1)
				{
					tabView.selectTab(tabTitles.get(position));
				}
			}
		});
        pagerAdapter.setPageItems(pageClasses);
        
        pager.setAdapter(pagerAdapter);
        
        if(startOnSecondTab)
        {
        	// Page 1 opens when the intent flag is set; otherwise page 0 opens.
        	pagerAdapter.selectPage(1);
        }
        else
        {
        	pagerAdapter.selectPage(0);
        }
	}

	@Override
	public void onCurrentUserChanged(boolean isSwitch) {
		refreshPendingCount();
	}
	
	@Override
	public void handleEvent(int what, Object data) {
		super.handleEvent(what, data);
		// Event 22 triggers a refresh of the pending count.
		if(what == 22)
        {
			refreshPendingCount();
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == 63)
		{
			// Every page returns to its initial state after child result 63.
			for(int i=0; i<pagerAdapter.getCount(); i++)
			{
				pagerAdapter.getFragment(i).onReset();
			}
		}
	}
	
	public void selectTab(int tabIdx)
	{
		System.out.println("tab = " + tabIdx);
		
		// Skips the pager move when the tab already matches. This keeps the tab and page callbacks
		// from repeating each other.
		if(tabIdx == tabView.getCurSelectTab())
			return;
		
		pager.setCurrentItem(tabIdx, true);
	}
	
	
	public void refreshPendingCount()
    {
    	// Only the two-tab layout has a pending tab to update.
    	if(tabTitles.contains(TAB_PENDING))
    	{
    		// The count is looked up by the app's show id.
    		int pendingNum = GroupDataService.getInstance().getPendingCount(appConfig.getShow_id());
	
			if(pendingNum == 0)
			{
				// A count of 0 restores the plain title.
				tabView.setTabTitle(tabTitles.indexOf(TAB_PENDING), TAB_PENDING);
			}
			else
			{
				// A count above 0 renders the title as HTML with the number in red, between black
				// parentheses. For example, 5 gives the title followed by " (5)".
				Spanned s = Html.fromHtml("<font color=#000000>"+ TAB_PENDING + " (</font><font color=#F24F53>" + pendingNum + "</font><font color=#000000>)</font>");
				tabView.setTabSpannedTitle(tabTitles.indexOf(TAB_PENDING), s);
			}
    	}
    }
}
