/*
 * Hosts a group evaluation flow as five fragment pages in a ViewPager, with a row of indicator
 * dots and a position label. onCreate reads the group id from the intent and looks it up through
 * GroupDataService. If the group is unknown it shows a toast and finishes at once, so initViews
 * only runs with a non-null groupInfo. initViews registers the fragment classes with
 * TabPagerAdapter, whose factory callbacks bind each new fragment to this activity, the group and
 * its position, and send page changes to updatePointIndicator.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.AppraiseCompleteFragment3;
import com.jalvenix.activity.fragment.AppraiseFragment;
import com.jalvenix.activity.fragment.GroupAppraiseChartFragment;
import com.jalvenix.activity.fragment.GroupAppraiseRankFragment;
import com.jalvenix.activity.fragment.GroupScoreFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.util.ArrayList;

/**
 * 群组评价主界面
 */
public class GroupAppraiseActivity extends GroupsBaseActivity {
	private ViewPager appraisePager;

	/**
	 * PAGE_COUNT bounds every loop over POINT_IDS and pointViews, so all three must keep the same
	 * length.
	 */
	private static final int PAGE_COUNT = 5;
	private static final int POINT_IDS[] = { R.id.user_guide_point_1,
			R.id.user_guide_point_2, R.id.user_guide_point_3,
			R.id.user_guide_point_4, R.id.user_guide_point_5 };
	private LinearLayout pointRoot;
	private ImageView[] pointViews = new ImageView[PAGE_COUNT];
	private TextView finishBtn;
	private TextView pointProgress;
	private GroupInfoContent.GroupInfo groupInfo;
	private String groupId;
	private TabPagerAdapter pagerAdapter = null;
	/**
	 * Holds Class objects, not instances; TabPagerAdapter receives this list through setPageItems
	 * and instantiates the pages from it.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

	/**
	 * Counts the registered page classes; this is zero until initViews has run.
	 */
	public int getFragmentCount() {
		return fragmentClasses.size();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_appraise);

		groupId = getIntent().getStringExtra(
				"INTENT_GROUP_ID_KEY");
		groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
		if (groupInfo == null) {
			GroupsHelper.showToast("该群组不存在", 10);
			finish();
			return;
		}
		// Runs only after the group check passes, so an activity that finishes for a missing group
		// skips it along with view setup and the analytics event.
		clearPendingRequest();
		initViews();
		AnalyticsEvents.onEvent(this, "TASK_APPRAISE");
	}

	private void initViews() {
		finishBtn = (TextView) this.findViewById(R.id.appraise_finish_btn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		appraisePager = (ViewPager) findViewById(R.id.appraise_page);

		pointRoot = (LinearLayout) findViewById(R.id.point_root);
		// Hidden by default; it is made visible below only when more than one page is registered.
		pointRoot.setVisibility(View.INVISIBLE);

		pointProgress = (TextView) findViewById(R.id.point_progress);
		for (int i = 0; i < PAGE_COUNT; i++) {
			pointViews[i] = (ImageView) findViewById(POINT_IDS[i]);
		}

		fragmentClasses.add(GroupAppraiseChartFragment.class);// 群组评价图表界面;
		fragmentClasses.add(GroupScoreFragment.class);// 综合评分界面;
		fragmentClasses.add(AppraiseFragment.class);//团队评价;
		fragmentClasses.add(AppraiseCompleteFragment3.class);//评价完成界面
		fragmentClasses.add(GroupAppraiseRankFragment.class);// 综合评价排列界面;

		// With more than one page, the dot row shows and only the first size() dots stay visible;
		// the rest are removed with GONE. With five classes, all five dots show.
		if (fragmentClasses.size() > 1) {
			pointRoot.setVisibility(View.VISIBLE);
			for (int i = 0; i < PAGE_COUNT; i++) {
				if (i < fragmentClasses.size()){
					pointViews[i].setVisibility(View.VISIBLE);
				}
				else{
					pointViews[i].setVisibility(View.GONE);
				}
			}
		}
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), appraisePager);
		pagerAdapter
				.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
					@Override
					public void onFragmentInstantiated(TabBaseFragment fragment,
							int position) {
						// Called for each fragment the adapter instantiates, handing it this
						// activity, the looked-up group, its page position and the adapter.
						fragment.bind(GroupAppraiseActivity.this, groupInfo,
								position, pagerAdapter);
					}

					@Override
					public TabBaseFragment createFragment(int position) {
						return null;
					}

					@Override
					public void onPageSelected(int position) {
						updatePointIndicator(position);
					}
				});
		pagerAdapter.setPageItems(fragmentClasses);
		appraisePager.setAdapter(pagerAdapter);
		// Page 0 is selected only after setAdapter, so the pager already has items to select.
		pagerAdapter.selectPage(0);
	}

	public ViewPager getAppraisePager() {
		return appraisePager;
	}

	/**
	 * Lights the dot at position and dims all others, then shows a 1-based label; for example,
	 * position 2 lights the third dot and shows "3/5".
	 */
	public void updatePointIndicator(int position) {
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (i == position) {
				pointViews[i].setImageResource(R.drawable.appraise_light_point);
			} else {
				pointViews[i].setImageResource(R.drawable.appraise_normal_point);
			}
		}
		pointProgress.setText((position + 1) + "/" + 5);
	}

	@Override
	public void onCurrentUserChanged(boolean isRefresh) {

	}
}
