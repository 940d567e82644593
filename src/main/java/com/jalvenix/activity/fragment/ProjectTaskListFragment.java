/*
 * Lists one project's tasks, 20 per page, in a table with a blank header and a load-more footer.
 * It reports scroll and drag movement to the host ProjectTaskListActivity through a
 * ScrollListener. bind stores the project. onResume calls refreshData when the host's pending
 * request or depth equals this tab, and refreshData starts page 1 only if nothing has loaded.
 * TaskLoadTask fetches a page off the main thread. Back on the main thread it rebuilds or extends
 * taskList, passes it to TaskListAdapter, sets the footer and the host's loading or fail icons,
 * and copies the server's counts into the cached project.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalvenix.activity.ProjectTaskListActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TaskListAdapter;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ProjectTaskListFragment extends TabBaseFragment {

    private ProjectListContent.ProjectItemContent project;
    private ArrayList<JobListContent.JobItemContent> taskList = null;
    private UITableView taskTable;
    private TextView emptyHint;
    private LoadMoreFooter loadMoreController;
    private TaskLoadTask loadTask = null;

    private ProjectTaskListActivity.ScrollListener scrollCallback = null;

    private TaskListAdapter adapter;

    /**
     * Unit for drag detection: a vertical move of half of it, 25dp, toggles the host's bottom bar.
     */
    private int headerHeight = GroupsHelper.dpToPx(50);
    private int touchStartY;
    private boolean isTouching = false;
    /**
     * Largest upward header offset reported while the first row is visible; a first row at top
     * -300px is reported as -scrollLimit.
     */
    private int scrollLimit = GroupsHelper.dpToPx(180);
    /**
     * Last first-visible index seen by onScroll; updateHeaderPosition uses it to choose between
     * offset and collapse.
     */
    private int scrollFirstVisible = 0;

    /**
     * Does nothing before the first successful load, so the hint stays as onPreExecute left it,
     * GONE.
     */
    private void updateEmptyHint() {
        if (taskList != null) {

            if (taskList.isEmpty()) {
                emptyHint.setVisibility(View.VISIBLE);
            } else {
                emptyHint.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Offsets 0 and 1 get a today or tomorrow prefix before the same date label; any other offset
     * gets the bare label.
     */
    public String formatDateLabel(int diff) {
        if (diff == 0) {
            return "今天 " + GroupsHelper.getDateLabel(0);
        } else if (diff == 1) {
            return "明天 " + GroupsHelper.getDateLabel(1);
        } else {
            return GroupsHelper.getDateLabel(diff);
        }
    }

    /**
     * Allows one load at a time. A non-forced call needs taskList, which exists after any
     * successful load, and derives the page from it: 45 tasks gives 45/20+1, page 3.
     */
    public void loadTasks(boolean forceReload) {

        if (loadTask == null) {
            int page;
            if (!forceReload) {
                page = (taskList.size() / 20) + 1;
            } else {
                page = 1;
            }

            loadTask = new TaskLoadTask(page);
            loadTask.executeOnExecutor(NetTask.executor);
        }

    }

    public void updateHeaderPosition(int offset) {
        //未滚动到列表末尾时同步头部偏移，否则回到顶部
        int lastVisible = taskTable.getLastVisiblePosition();
        // With no tasks bottomPos is -1, so any visible position counts as past the end.
        int bottomPos = (taskList != null ? taskList.size() : 0) - 1;
        // lastVisible counts the header row, hence the offset: with 10 tasks bottomPos is 9, and
        // lastVisible 11 gives 9, which is not below 9, so the list jumps to the top.
        if (lastVisible - 2 < bottomPos) {
            View firstView = taskTable.getChildAt(0);
            if (firstView == null) {
                return;
            }
            // Unlike onScroll, this reports the first row's top without the scrollLimit clamp.
            if (scrollFirstVisible == 0) {

                int topOffset = firstView.getTop();
                scrollCallback.onOffsetChanged(topOffset);
            }
            else {
                scrollCallback.onHeaderCollapse();
            }

        }
        else {
            taskTable.setSelection(0);
        }
    }

    public void setTasks(ArrayList<JobListContent.JobItemContent> tasks) {
        // The adapter receives the same list object on each load, so later changes to taskList
        // show on the next redraw.
        adapter.setTasks(tasks);
        updateEmptyHint();
    }

    public void setScrollCallback(ProjectTaskListActivity.ScrollListener callback) {
        this.scrollCallback = callback;

    }

    @Override
    public void bind(GroupsBaseActivity activity, Object data, int requestId, TabPagerAdapter manager) {
        super.attachHost(activity, requestId, manager);

        this.project = (ProjectListContent.ProjectItemContent) data;
    }

    @Override
    public void refreshData(boolean refreshFromServer) {
        // A call with refreshFromServer true does nothing here; only the first non-server refresh
        // loads page 1.
        if (!refreshFromServer && taskList == null) {
            loadTasks(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_project_task_list, null);
        // The adapter starts with no tasks and is filled by setTasks after each load.
        adapter = new TaskListAdapter(activity, null);

        View header = inflater.inflate(R.layout.head_project_task_empty_header, null);
        taskTable = (UITableView) rootView.findViewById(R.id.project_list);
        // Added before setAdapter, which older Android list views require for header views.
        taskTable.addHeaderView(header);

        loadMoreController = new LoadMoreFooter(activity, taskTable, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadTasks(false);

            }

        });

        taskTable.setAdapter(adapter);
        taskTable.setOnScrollListener(new HeaderScrollListener());

        taskTable.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Records where the drag starts. MOVE also sets it when the DOWN event did
                        // not arrive.
                        if (!isTouching) {
                            touchStartY = (int) event.getY();
                            isTouching = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        final int y = (int) event.getY();

                        if (!isTouching) {
                            isTouching = true;
                            touchStartY = y;
                        }
                        if (isTouching && scrollCallback != null) {
                            // A downward move over 25dp asks the host to hide the bottom bar, and
                            // the start point is reset so each further 25dp asks again.
                            if (y - touchStartY > (headerHeight / 2)) {
                                touchStartY = (int) event.getY();
                                if (!scrollCallback.onBottomBarToggle(false)) {
                                    touchStartY = (int) event.getY();
                                }

                            } else if (touchStartY - y >= (headerHeight / 2)) {
                                // An upward move of 25dp or more asks the host to show the bar.
                                // The start point resets only when the host returns false, so
                                // while it returns true each later move past the threshold asks
                                // again.
                                if (!scrollCallback.onBottomBarToggle(true)) {
                                    touchStartY = (int) event.getY();
                                }

                            }

                        }

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        isTouching = false;
                        break;
                    }
                }
                // Returning false leaves the event to the list, so scrolling and row clicks still
                // work.
                return false;
            }

        });

        emptyHint = (TextView) rootView.findViewById(R.id.empty_hint);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also refreshes when the host's depth equals this tab, so the tab the host treats as
        // current loads without a pending request.
        if (activity.getPendingRequest() == tabId || activity.getDepth() == tabId) {
            activity.clearPendingRequest();
            refreshData(false);
        }
    }

    /**
     * Reports how far the first row has scrolled so the host can move its header, and collapses
     * the header once the first row leaves view.
     */
    private final class HeaderScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            scrollFirstVisible = firstVisibleItem;

            if (firstVisibleItem != 0) {
                if (scrollCallback != null) {
                    scrollCallback.onHeaderCollapse();
                }
                return;
            }

            View firstView = taskTable.getChildAt(0);
            if (firstView == null) {
                return;
            }
            int topOffset = firstView.getTop();

            // Clamps upward travel: a top of -300px is reported as -180dp, while -40px passes as
            // is.
            topOffset = Math.max(topOffset, -scrollLimit);

            if (scrollCallback != null) {
                scrollCallback.onOffsetChanged(topOffset);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    }

    public class TaskLoadTask extends AsyncTask<Void, Void, Void> {

        private int page;
        /**
         * Read when the task is created, so a load keeps the user who was signed in when it began.
         */
        private UserProfile user = SessionManager.getCurrentUser();
        private JobListContent result;

        TaskLoadTask(int page) {
            this.page = page;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Requests 20 tasks per page for this project; the response is applied in
            // onPostExecute.
            result = GroupApi.getProjectTasks(user.getId(), user.getToken(), project.getId(), page, 20,
                    true, false, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadTask = null;

            if (GroupsHelper.checkResponse(this.result, activity, false)) {

                if (taskList == null) {
                    taskList = new ArrayList<JobListContent.JobItemContent>();
                }
                // Page 1 replaces the list and removes the host's loading icon for this tab.
                if (page == 1) {
                    taskList.clear();
                    ((ProjectTaskListActivity) activity).hideLoadingIcon(tabId);
                }
                // A page shorter than 20 marks the end, so the footer goes idle; a full page
                // offers load more.
                if (this.result.getData().size() < 20) {
                    loadMoreController.showIdle();
                } else {
                    loadMoreController.showLoadMore();
                }

                taskList.addAll(this.result.getData());
                setTasks(taskList);

                // Copies the server totals into the shared project and merges it back, so other
                // screens see the new counts. A project no longer cached (deleted) is left out.
                ProjectListContent.ProjectItemContent projectUpdate =
                        GroupDataService.getInstance().findProject(project.getId());
                if (projectUpdate != null) {
                    projectUpdate.setTotal_count(this.result.getTotal_count());
                    projectUpdate.setComplete_count(this.result.getComplete_count());

                    ArrayList<ProjectListContent.ProjectItemContent> update = new ArrayList<ProjectListContent.ProjectItemContent>();
                    update.add(projectUpdate);
                    GroupDataService.getInstance().mergeProjects(update);
                }
            } else {
                // A failed first page shows the host's fail icon for this tab; a failed later page
                // restores the footer so it can be retried.
                if (page == 1) {
                    ((ProjectTaskListActivity) activity).showFailIcon(tabId);
                } else if (page > 1) {
                    loadMoreController.showLoadMore();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            // Later pages show the footer spinner; page 1 shows the host's loading icon for this
            // tab.
            if (page > 1) {
                loadMoreController.showLoading();
            } else {
                ((ProjectTaskListActivity) activity).showLoadingIcon(tabId);
            }

            // Hidden while loading; updateEmptyHint shows it again once a successful load leaves
            // the list empty.
            emptyHint.setVisibility(View.GONE);

            super.onPreExecute();
        }

    }

}
