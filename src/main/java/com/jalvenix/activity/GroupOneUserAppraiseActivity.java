/*
 * Shows a one-member appraisal screen with three fragment pages in a pager. onCreate resolves the
 * member from the group id and the other user's id, and closes with a toast when no such member
 * exists. initViews fills the avatar and name, builds a dot indicator, and binds the same member
 * to every page. The factory's onPageSelected drives updatePoints, which keeps the dots and the
 * "n/3" progress text in step with the current page.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.AppraiseCompleteFragment;
import com.jalvenix.activity.fragment.AppraiseScoreFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.activity.fragment.UserAppraisePercentFragment;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.util.ArrayList;

/**
 * 单人单次评议
 */
public class GroupOneUserAppraiseActivity extends GroupsBaseActivity {

    /**
     * The number of dot views and the progress denominator. It must match the length of pointIds,
     * because both are indexed up to this count.
     */
    private static final int PAGE_COUNT = 3;

    private CircleAvatar avatarView = null;

    private TextView nameText = null;

    private TextView finishButton = null;
    private TextView progressText = null;
    private ViewPager viewPager = null;
    private TabPagerAdapter pagerAdapter = null;

    private String anotherUserId = null;
    private String groupId = null;
    private GroupUser groupUser = null;

    private LinearLayout pointRoot = null;

    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    /**
     * One indicator dot view id per page, in page order.
     */
    private static final int[] pointIds = new int[]{R.id.user_guide_point_1, R.id.user_guide_point_2, R.id.user_guide_point_3};
    private ImageView[] pointViews = new ImageView[PAGE_COUNT];

    private void initViews() {
        avatarView = (CircleAvatar) findViewById(R.id.user_avatar);
        ImageLoader.getInstance().displayDisk(groupUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);

        nameText = (TextView) findViewById(R.id.user_name);
        nameText.setText(groupUser.getNickname() + "的贡献");

        finishButton = (TextView) findViewById(R.id.appraise_finish_btn);
        finishButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressText = (TextView) findViewById(R.id.point_progress);
        viewPager = (ViewPager) findViewById(R.id.appraise_page);
        pointRoot = (LinearLayout) findViewById(R.id.point_root);
        // Dots stay hidden unless more than one page is added below.
        pointRoot.setVisibility(View.INVISIBLE);

        for (int i = 0; i < PAGE_COUNT; i++) {
            pointViews[i] = (ImageView) findViewById(pointIds[i]);
        }

        fragmentClasses.add(AppraiseCompleteFragment.class);
        fragmentClasses.add(UserAppraisePercentFragment.class);
        fragmentClasses.add(AppraiseScoreFragment.class);

        // With three classes and PAGE_COUNT 3, all dots show. Any dot without a matching class
        // would be set to GONE.
        if (fragmentClasses.size()> 1) {
            pointRoot.setVisibility(View.VISIBLE);
            for (int i = 0; i < PAGE_COUNT; i++) {
                if (i < fragmentClasses.size()) {
                    pointViews[i].setVisibility(View.VISIBLE);
                } else {
                    pointViews[i].setVisibility(View.GONE);
                }
            }
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {

            @Override
            public TabBaseFragment createFragment(int index) {
                return null;
            }

            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int index) {
                // Every page receives the same resolved member.
                fragment.bind(GroupOneUserAppraiseActivity.this, groupUser, index, pagerAdapter);
            }

            @Override
            public void onPageSelected(int index) {
                updatePoints(index);
            }
        });
        pagerAdapter.setPageItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.selectPage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_user_appraise);
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");

        // Returning right after finish keeps initViews from running with a null groupUser.
        groupUser = GroupDataService.getInstance().findGroupUser(groupId, anotherUserId);
        if (groupUser == null) {
            GroupsHelper.showToast("该成员不存在", 10);
            finish();
            return;
        }

        clearPendingRequest();
        initViews();

        AnalyticsEvents.onEvent(this, "TASK_APPRAISE");

    }

    @Override
    public void onCurrentUserChanged(boolean _changed) {

    }

    public String getGroupId() {
        return groupId;
    }

    public int getPageCount() {
        return fragmentClasses.size();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Highlights the dot at _index and resets the others. The progress text is 1-based over
     * PAGE_COUNT, so index 0 shows "1/3".
     */
    public void updatePoints(int _index) {
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i == _index) {
                pointViews[i].setImageResource(R.drawable.appraise_light_point);
            } else {
                pointViews[i].setImageResource(R.drawable.appraise_normal_point);
            }
        }
        progressText.setText((_index + 1) + "/" + PAGE_COUNT);
    }


}
