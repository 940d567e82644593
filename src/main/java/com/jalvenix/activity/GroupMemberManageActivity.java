/*
 * Hosts a single-page pager that shows GroupMemberManageFragment for one group. onCreate reads the
 * group id, looks up that department in the company info, and reads the operate flag, the
 * select-mode flag and an optional list of user ids from the intent. initPager then hands all of
 * these to the fragment through a map once the adapter reports the fragment instantiated.
 */
package com.jalvenix.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.GroupMemberManageFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 部门成员管理
 *
 */
public class GroupMemberManageActivity extends GroupsBaseActivity {

    private GroupMemberManageFragment memberFragment;

    private GroupInfo department = null;

    private ViewPager memberPager;
    private TabPagerAdapter pagerAdapter;

    /**
     * Holds fragment classes rather than instances as the adapter's page items.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    private boolean showOperate = true;
    private boolean selectMode = false;

    private String groupId;
    private ArrayList<String> userIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupmember_manage_root);

        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        department = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(groupId);

        // By default operations are shown and selection mode is off.
        showOperate = getIntent().getBooleanExtra("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", true);
        selectMode = getIntent().getBooleanExtra("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", false);
        userIds = getIntent().getStringArrayListExtra("INTENT_GROUP_USER_LIST_KEY");

        memberPager = (ViewPager) findViewById(R.id.member_page);

        initPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initPager() {
        fragmentClasses.add(GroupMemberManageFragment.class); 

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), memberPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {

            @Override
            public TabBaseFragment createFragment(int index) {
                return null;
            }

            @Override
            public void onFragmentInstantiated(TabBaseFragment fragment, int index) {
                // Options travel as a map keyed partly by GlobalDefine constants and partly by the
                // same intent key strings.
                HashMap<String, Object> bundle = new HashMap<String, Object>();
                bundle.put(GlobalDefine.KEY_GROUP_ID, groupId);
                bundle.put(GlobalDefine.KEY_GROUP_INFO, department);
                bundle.put("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY", showOperate);
                bundle.put("INTENT_GROUP_MEMBER_SELECT_MODE_KEY", selectMode);
                // Select mode also turns the member filter option off.
                if (selectMode) {
                    bundle.put(GlobalDefine.KEY_MEMBER_FILTER, false);
                }

                bundle.put("INTENT_GROUP_USER_LIST_KEY", userIds);

                // Each id is resolved through the data service, and unknown ids are skipped.
                // Keying by id drops duplicates, so ids [a, a, b] with b unknown yield a single
                // user.
                if (userIds != null && !userIds.isEmpty()) {
                    HashMap<String, GroupUser> users = new HashMap<String, GroupUser>();
                    for (String userId : userIds) {
                        GroupUser gUser = GroupDataService.getInstance().getUserById(userId);
                        if (gUser == null) continue;
                        users.put(userId, gUser);
                    }
                    bundle.put(GlobalDefine.KEY_GROUP_USERS, new ArrayList<GroupUser>(users.values()));
                }
                fragment.bind(GroupMemberManageActivity.this, bundle, index, pagerAdapter);
            }

            @Override
            public void onPageSelected(int index) {

            }
        });
        pagerAdapter.setPageItems(fragmentClasses);
        memberPager.setAdapter(pagerAdapter);
        // Selects the first and only page.
        pagerAdapter.selectPage(0);
    }

    @Override
    public void onCurrentUserChanged(boolean _changed) {

    }

}
