/*
 * Shows a three-page ViewPager of appraisal fragments about another group member, whose ID comes
 * from an intent extra, with a row of page dots and an "n/3" label. The fragment classes sit in a
 * list, and the inner adapter creates each page by reflection, binds it to this activity, the user
 * and its position, and caches it by position. Each page selection updates the shared currentPage,
 * clears any pending request, redraws the dots, and then either stops the cached fragment's
 * refresh or records the page with setPendingRequest. The first page's selection is triggered by
 * hand in a posted runnable, since setting the adapter does not report the starting page.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.DataFragment;
import com.jalvenix.activity.fragment.UserAppraiseCompleteFragment;
import com.jalvenix.activity.fragment.UserAppraiseFragment;
import com.jalvenix.activity.fragment.UserScoreFragment;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.BaseTabPagerAdapter;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class UserCompanyAppraiseActivity extends GroupsBaseActivity {

    /**
     * Fixed at 3 to match GUIDE_POINT_IDS; pointViews is sized from it, and updatePoints always
     * shows "/3" whatever the list size.
     */
    private static final int PAGE_COUNT = 3;
    private static final int[] GUIDE_POINT_IDS = new int[] { R.id.user_guide_point_1, R.id.user_guide_point_2,
            R.id.user_guide_point_3 };

    private ViewPager viewPager;
    private TextView pointProgress;
    private LinearLayout pointRoot;

    private TextView finishButton;
    private String anotherUserId;
    private GroupInfoContent.GroupUser anotherUser;
    private AppraisePagerAdapter pagerAdapter = null;

    /**
     * Holds Class objects typed as Object; getItem casts each to Class and instantiates it.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

    /**
     * Shared by the activity and the adapter; onPageSelected writes it and getCurrentItem and
     * getCurrentFragment read it.
     */
    private int currentPage = 0;

    private ImageView[] pointViews = new ImageView[PAGE_COUNT];

    private CircleAvatar avatarView = null;
    private TextView nameView = null;

    @Override
    public void onCurrentUserChanged(boolean isValidChange) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_appraise);
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        anotherUser = GroupDataService.getInstance().getUserById(anotherUserId);
        // An unknown ID shows a toast and finishes, and the return keeps initViews from
        // dereferencing a null user.
        if (anotherUser == null) {
            GroupsHelper.showToast("该成员不存在", 10);
            finish();
            return;
        }
        clearPendingRequest();

        initViews();
        AnalyticsEvents.onEvent(this, "TASK_APPRAISE");
    }

    private void initViews() {
        avatarView = (CircleAvatar) findViewById(R.id.user_avatar);
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayDisk(anotherUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);

        nameView = (TextView) findViewById(R.id.user_name);
        nameView.setText(anotherUser.getNickname() + "的贡献");

        pointProgress = (TextView) findViewById(R.id.point_progress);
        finishButton = (TextView) findViewById(R.id.appraise_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.appraise_page);
        pointRoot = (LinearLayout) findViewById(R.id.point_root);

        // The dots stay hidden unless the list below has more than one page.
        pointRoot.setVisibility(View.INVISIBLE);
        for (int i = 0; i < PAGE_COUNT; i++) {
            pointViews[i] = (ImageView) findViewById(GUIDE_POINT_IDS[i]);
        }

        fragmentClasses.add(UserAppraiseFragment.class);
        fragmentClasses.add(UserAppraiseCompleteFragment.class);
        fragmentClasses.add(UserScoreFragment.class);

        // With the three classes added above, every dot is shown; a shorter list would set the
        // extra dots to GONE.
        if (fragmentClasses.size() > 1) {
            pointRoot.setVisibility(View.VISIBLE);
            for (int i = 0; i < PAGE_COUNT; i++) {
                if (i < fragmentClasses.size()) {
                    pointViews[i].setVisibility(View.VISIBLE);
                } else {
                    pointViews[i].setVisibility(View.GONE);
                }
            }
        }

        // The current time is passed to the base adapter as its session ID.
        pagerAdapter = new AppraisePagerAdapter(getSupportFragmentManager(), System.currentTimeMillis());
        // The adapter also serves as the page-change listener, so it sees every selection after
        // the first.
        viewPager.setOnPageChangeListener(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        viewPager.post(new Runnable() {

            @Override
            public void run() {
                // A nonzero currentPage jumps there without animation, which fires onPageSelected;
                // page 0 would fire nothing, so onPageSelected(0) is called directly.
                if (currentPage != 0) {
                    viewPager.setCurrentItem(currentPage, false);
                } else {
                    pagerAdapter.onPageSelected(0);
                }
            }
        });
    }

    public int getPageCount() {
        return fragmentClasses.size();
    }

    public ViewPager getViewPager() {

        return this.viewPager;
    }

    public class AppraisePagerAdapter extends BaseTabPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Maps position to fragment, and is filled only when getItem creates a fragment. A missing
         * entry makes onPageSelected fall back to setPendingRequest.
         */
        private HashMap<Integer, DataFragment> fragmentCache = new HashMap<Integer, DataFragment>();

        public AppraisePagerAdapter(FragmentManager fm, long sessionId) {
            super(fm, sessionId);
            fragmentCache.clear();
        }

        /**
         * Returns the Class object for the current page, not a fragment instance.
         */
        public Object getCurrentItem() {
            return fragmentClasses.get(currentPage);
        }

        public DataFragment getCurrentFragment() {
            // Null until getItem has created the fragment for the current page.
            return fragmentCache.get(currentPage);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // For example, swiping to page 1 sets currentPage to 1 and shows "2/3". If page 1's
            // fragment is cached it gets setRefreshing(false); otherwise setPendingRequest(1) is
            // called.
            currentPage = position;
            clearPendingRequest();
            updatePoints(position);

            DataFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.setRefreshing(false);
            } else {
                setPendingRequest(currentPage);
            }

        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        @Override
        public Fragment getItem(int position) {
            DataFragment fragment = null;
            try {
                // Needs a public no-argument constructor on each class; if any listed reflection
                // exception occurs, it is printed and null is returned.
                fragment = (DataFragment) ((Class<?>) fragmentClasses.get(position)).getConstructor().newInstance();
                fragment.bindData(UserCompanyAppraiseActivity.this, anotherUser, position);
                // The cache is filled only when creation and binding succeed.
                fragmentCache.put(position, fragment);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return fragment;
        }
    }

    /**
     * The parameter hides the currentPage field; for page 2 the third dot is lit and the label
     * reads "3/3".
     */
    public void updatePoints(int currentPage) {
        // 设置所有点的状态
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i == currentPage) {

                pointViews[i].setImageResource(R.drawable.appraise_light_point);
            } else {
                pointViews[i].setImageResource(R.drawable.appraise_normal_point);
            }
        }
        pointProgress.setText((currentPage + 1) + "/" + PAGE_COUNT);
    }

}
