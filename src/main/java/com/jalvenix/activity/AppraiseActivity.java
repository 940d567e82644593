/*
 * Shows the user's appraise pages in a ViewPager, with dot indicators and a page counter that
 * follow the current page. onCreate reads the analysis object from the intent before initViews,
 * which needs it to decide whether the third page exists and to bind it into each fragment as
 * TabPagerAdapter instantiates them. Page changes arrive through the factory's onPageSelected,
 * which updates the dots, the counter and the page title.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.AppraiseCompleteFragment2;
import com.jalvenix.activity.fragment.AppraiseScoreFragment2;
import com.jalvenix.activity.fragment.AppraiseTotalFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.UserAnalysisContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.util.ArrayList;

public class AppraiseActivity extends GroupsBaseActivity
{
	private TextView pageTitleText;
	private TextView titleText;
	private ViewPager pager;
	private TextView progressText;
	private LinearLayout pointRoot;
	
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * Holds fragment classes, not instances, in page order; the list is handed to TabPagerAdapter
	 * as its page items.
	 */
	private ArrayList<Object> pages = new ArrayList<Object>();
	
	/**
	 * Number of indicator dots in the layout; pointIds needs this many entries, and at most this
	 * many pages get a dot.
	 */
	private static final int POINT_COUNT = 3;
	
	private static final int pointIds[] = new int[] { R.id.user_guide_point_1, R.id.user_guide_point_2, R.id.user_guide_point_3};
	private ImageView[] pointImages = new ImageView[POINT_COUNT];
	
	private UserAnalysisContent.UserAnalysis userAnalysis = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appraise);
        // initViews reads this object without a null check, so the extra must be present before it
        // runs.
        userAnalysis = (UserAnalysisContent.UserAnalysis) getIntent().getParcelableExtra("INTENT_USER_ANALYSIS_KEY");
        clearPendingRequest();
        initViews();
        AnalyticsEvents.onEvent(this, "TASK_APPRAISE");
    }
    
    
    private void initViews()
    {
    	pageTitleText = (TextView)findViewById(R.id.appraise_title);
    	titleText = (TextView)findViewById(R.id.appraise_finish_btn);
    	titleText.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
    	
    	pager = (ViewPager)findViewById(R.id.appraise_page);
    	progressText = (TextView)findViewById(R.id.point_progress);
    	pointRoot = (LinearLayout)findViewById(R.id.point_root);
    	pointRoot.setVisibility(View.INVISIBLE);

		for(int i = 0; i < POINT_COUNT; i++)
		{
			pointImages[i] = (ImageView)findViewById(pointIds[i]);
		}
		
		pages.add(AppraiseTotalFragment.class);
		pages.add(AppraiseCompleteFragment2.class);
		// The score page is added only when the self task count parses to a non-zero number; an
		// unparsable value counts as 0.
		if (GroupsHelper.parseIntOr(userAnalysis.getSelf_task_count(), 0) != 0)
		{
			pages.add(AppraiseScoreFragment2.class);
		}
		
		// Dots stay invisible for a single page; otherwise each page gets one dot and the rest are
		// removed from layout, e.g. 2 pages show dots 1 and 2 and hide dot 3.
		if(pages.size() > 1)
		{
			pointRoot.setVisibility(View.VISIBLE);
			for(int i = 0; i < POINT_COUNT; i++)
			{
				if(i < pages.size())
				{
					pointImages[i].setVisibility(View.VISIBLE);
				}
				else
				{
					pointImages[i].setVisibility(View.GONE);
				}
			}
		}
		
		pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), pager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory()
		{
			@Override
			public void onFragmentInstantiated(TabBaseFragment fragment, int position)
			{
				// Each instantiated fragment receives the activity, the analysis data, its
				// position and the adapter.
				fragment.bind(AppraiseActivity.this, userAnalysis, position, pagerAdapter);
				
			}

			@Override
			public TabBaseFragment createFragment(int position)
			{
				return null;
			}

			@Override
			public void onPageSelected(int position)
			{
				updatePoints(position);
				// The first two page types share one title, and any other page gets the second
				// title.
				if (pagerAdapter.getCurrentFragment() != null)
				{
					if (pagerAdapter.getCurrentFragment() instanceof AppraiseTotalFragment)
					{
						pageTitleText.setText("整体情况");
					}
					else if(pagerAdapter.getCurrentFragment() instanceof AppraiseCompleteFragment2)
					{
						pageTitleText.setText("整体情况");
					}
					else
					{
						pageTitleText.setText("最近七天执行力评估");
					}
				}
			}
		});
		pagerAdapter.setPageItems(pages);
		pager.setAdapter(pagerAdapter);
		pagerAdapter.selectPage(0);
    }
    
    public int getPageCount()
    {
    	return pages.size();
    }
    
    public ViewPager getPager()
    {
    	return pager;
    }

    /**
     * Highlights the dot at index, dims the others, then writes a one-based counter; e.g. index 1
     * with 3 pages lights dot 2 and shows "2/3".
     */
    public void updatePoints(int index)
	{
		for(int i = 0; i < POINT_COUNT; i++)
		{
			if(i == index)
			{
				pointImages[i].setImageResource(R.drawable.appraise_light_point);
			}
			else
			{
				pointImages[i].setImageResource(R.drawable.appraise_normal_point);
			}
		}
		
		progressText.setText((index+1)+"/"+pages.size());
	}

	@Override
	public void onCurrentUserChanged(boolean relogin)
	{
		
	}
}
