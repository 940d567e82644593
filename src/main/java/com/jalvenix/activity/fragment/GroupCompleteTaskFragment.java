/*
 * Lists the completed tasks of one tab, with the source chosen by the prefix of the listType
 * string passed to bind: customer_, project_, workplan_ or anything else for group or peer chats.
 * Loading runs in LoadJobListTask on NetTask.executor in pages of 20. The loadTask field doubles
 * as an in-flight guard, so at most one load runs at a time. onPostExecute replaces or appends to
 * jobItems, hands them to the adapter, and updates the load-more footer and the empty hint. For
 * project lists it also updates a footer section that counts tasks the user cannot see. The first
 * load is started from onResume through refreshData, and later pages come from the footer's click.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TaskListAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class GroupCompleteTaskFragment extends TabBaseFragment {

    private BottomAlignPullToRefreshUISwipeTableView taskList;

    private ArrayList<JobListContent.JobItemContent> jobItems = null;

    private TaskListAdapter adapter = null;

    private LoadJobListTask loadTask = null;

    private TextView emptyHint;

    private String listType;

    private String tabKey;

    private LoadMoreFooter loadMoreHelper = null;

    /**
     * replaceFirst takes a regular expression and removes the first match wherever it occurs.
     * "customer_42" gives "42", and a string without the prefix comes back unchanged.
     */
    private String getCustomerId() {
        String customerId = listType.replaceFirst("customer_", "");
        return customerId;
    }

    private String getP2pId() {
        String p2pId = listType.replaceFirst("p2p_", "");
        return p2pId;
    }

    private String getProjectId() {
        String projectId = listType.replaceFirst("project_", "");
        return projectId;
    }

    private boolean isCustomerList() {
        if (listType.startsWith("customer_")) {
            return true;
        }

        return false;
    }


    /**
     * True for every type except p2p_ and project_, including customer_ and workplan_. It is only
     * read in the final fallback branch of doInBackground.
     */
    private boolean isOtherList() {

        if (listType.startsWith("p2p_")) {
            return false;
        }

        if (listType.startsWith("project_")) {
            return false;
        }

        return true;
    }

    private boolean isWorkplanList() {
        if (listType.startsWith("workplan_")) {
            return true;
        }

        return false;
    }

    private boolean isProjectList() {

        if (listType.startsWith("project_")) {
            return true;
        }

        return false;
    }

    private RelativeLayout sectionRoot;
    private TextView sectionText;

    /**
     * Only acts on project lists, the only ones that add the section footer, so sectionRoot is
     * non-null whenever it is used. False hides the section. True shows it only when the host's
     * count exceeds the loaded count: a count of 25 with 20 loaded shows 5. Otherwise visibility
     * is left unchanged. An unparsable count falls back to 0 and never shows the section.
     */
    private void updateNoPermissionHint(boolean showSection) {

        if (isProjectList()) {
            if (!showSection) {
                sectionRoot.setVisibility(View.GONE);
            } else {
                int nNowCount = jobItems.size();
                int remoteCount = GroupsHelper.parseIntOr(((GroupTaskListActivity) activity).getCompleteCount(), 0);
                if (remoteCount > nNowCount) {
                    sectionRoot.setVisibility(View.VISIBLE);
                    sectionText.setText((remoteCount - nNowCount) + "条无权限查看任务");
                }

            }
        }
    }

    private void updateEmptyHint() {
        // Before the first successful load the hint is left as onPreExecute set it.
        if (jobItems == null) {
            return;
        }

        if (jobItems.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A refresh always starts at page 1. Otherwise the page is 1 plus the number of full pages
     * held: 40 items ask for page 3. Needs jobItems to be non-null when refresh is false. The call
     * is dropped while another load is still running.
     */
    public void loadTasks(boolean refresh) {
        if (loadTask == null) {
            int pageIndex = 1;
            if (!refresh) {
                pageIndex += jobItems.size() / 20;
            }
            loadTask = new LoadJobListTask(pageIndex);

            loadTask.executeOnExecutor(NetTask.executor);
        }
    }

    public class LoadJobListTask extends AsyncTask<Void, Void, Void> {

        private JobListContent jobList = null;

        private int pageIndex = 1;

        LoadJobListTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * The branches are checked in this order, so a listType is matched by the first prefix
         * that fits. The work-plan request ignores pageIndex and asks for page "1" with a size of
         * "1000".
         */
        @Override
        protected Void doInBackground(Void... params) {

            UserProfile profile = UserSession.getCurrentUser();
            if (isCustomerList()) {
                jobList = GroupApi.listCustomerTasks(profile.getId(), profile.getToken(), getCustomerId(), "2", pageIndex, 20);
            } else if (isProjectList()) {
                jobList = GroupApi.fetchProjectTasks(profile.getId(), profile.getToken(), getProjectId(), pageIndex, 20, true, false, false);
            } else if (isWorkplanList()) {
                jobList = GroupApi.getTask4WorkPlan(tabKey, "completed", "1", "1000");
            } else {
                jobList = GroupApi.fetchTasksByGroupOrP2P(profile.getId(), profile.getToken(), getP2pId(), pageIndex, 20, isOtherList(), true, false, false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            // The guard is cleared before the error check, so a failed load does not block the
            // next one.
            loadTask = null;

            // error, show reload
            if (!GroupsHelper.checkResponse(jobList, activity, false) || jobList.getData() == null) {
                // A failed first page shows the tab's failure image. A failed later page offers
                // the load-more footer again so the user can retry.
                if (pageIndex == 1) {
                    ((GroupTaskListActivity) activity).showFailImage(tabId);
                } else {
                    loadMoreHelper.showLoadMore();
                }
                super.onPostExecute(result);
                return;
            }

            if (jobItems == null) {
                jobItems = new ArrayList<JobListContent.JobItemContent>();
            }
            // Page 1 replaces any earlier list and scrolls back to the top. Later pages are
            // appended.
            if (pageIndex == 1) {
                jobItems.clear();
                ((GroupTaskListActivity) activity).hideRotateImage(tabId);
                taskList.setSelection(0);

            }
            jobItems.addAll(jobList.getData());

            adapter.setTasks(jobItems);

            int nCount = jobList.getData().size();
            // A page shorter than 20 items, or any work-plan load, marks the end, so the footer
            // goes idle and the no-permission section is evaluated.
            if (nCount < 20 || isWorkplanList()) {

                ((GroupTaskListActivity) activity).setCompleteCount(nCount);

                loadMoreHelper.showIdle();
                updateNoPermissionHint(true);
            } else {
                // Exactly 20 items means more may follow, so the footer offers another load.
                loadMoreHelper.showLoadMore();
            }
            updateEmptyHint();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the request. The first page shows the tab's spinner and
            // hides the section, and later pages show the footer's loading state.
            if (pageIndex > 1) {
                loadMoreHelper.showLoading();
            } else {
                ((GroupTaskListActivity) activity).showRotateImage(tabId);
                updateNoPermissionHint(false);
            }
            emptyHint.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }


    @Override
    public void bind(GroupsBaseActivity activity, Object args, int tabId, TabPagerAdapter adapter) {

        // listType must be a String in args. tabKey is the host's work-plan id and is only used by
        // work-plan lists.
        super.attachHost(activity, tabId, adapter);

        listType = (String) args;
        GroupTaskListActivity taskListActivity = (GroupTaskListActivity) activity;
        this.activity = taskListActivity;

        tabKey = taskListActivity.getWorkPlanId();

        Log.v("GroupCompleteTask", listType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.page_group_task_list, null);

        taskList = (BottomAlignPullToRefreshUISwipeTableView) rootView.findViewById(R.id.task_list);
        // Swiping of rows is turned off, so the list is only scrolled, pulled and tapped.
        taskList.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
        taskList.setBottomView(((GroupTaskListActivity)activity).getBottomRoot());
        taskList.setSectionClass(SectionedAdapter.Section.class);

        // Pulling this list opens task creation instead of reloading. It only does so when
        // showProfessionalUpgradeDialog returns true, and finishRefreshing() runs either way.
        taskList.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (GroupsHelper.showProfessionalUpgradeDialog(activity, "")) {

                    if (isCustomerList()) {
                        ActivityLauncher.openCreateTaskWithIds(activity, "", "", getCustomerId(), false);
                    } else if (isWorkplanList()) {

                        ActivityLauncher.openCreateTaskWithPlan(activity, GroupsHelper.getDefaultTaskStartTime(), GroupsHelper.getDefaultTaskEndTime(), tabKey);

                    } else if (isProjectList()) {
                        ActivityLauncher.openCreateTaskWithIds(activity, ((GroupTaskListActivity) activity).getGroupId(), getProjectId(), "", false);

                    } else {
                        ActivityLauncher.openCreateTaskWithIds(activity, listType, "", "", false);
                    }

                }

                taskList.finishRefreshing();
            }
        });

        loadMoreHelper = new LoadMoreFooter(activity, taskList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTasks(false);
            }
        });

        // The adapter starts with no tasks; onPostExecute fills it after each load.
        adapter = new TaskListAdapter(activity, null);

        // The section footer is added before setAdapter and only for project lists.
        if (isProjectList()) {
            View sectionView = inflater.inflate(R.layout.listarray_crm_sale_target_section, null);
            taskList.addFooterView(sectionView);

            sectionRoot = (RelativeLayout) sectionView.findViewById(R.id.section_root);
            sectionText = (TextView) sectionView.findViewById(R.id.section_text);
            sectionRoot.setVisibility(View.GONE);
        }
        taskList.setAdapter(adapter);

        emptyHint = (TextView) rootView.findViewById(R.id.empty_hint);
        emptyHint.setText("没有已完成的任务");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when the host marks this tab as pending or as its current depth, and clears
        // the pending mark so the reload is not repeated on the next resume.
        if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
            activity.clearPendingRequest();
            refreshData(false);
        }
    }

    @Override
    public void refreshData(boolean bScrollTop) {

        // Only starts the first load. Once jobItems exists, or when bScrollTop is true, nothing is
        // fetched here.
        if (!bScrollTop && jobItems == null) {
            loadTasks(true);
        }
    }
}
