/*
 * Shows archived projects in a tab as a paged list, loading them through a ProjectListTask in
 * pages of 20. Pull-to-refresh reloads from page one, and the footer's click fetches the next
 * page. Both go through loadProjects, which runs only one task at a time by checking loader. Each
 * successful result is added to projects, passed to the adapter, and sets the footer state and the
 * empty-list hint. bind must supply the host activity and category id before onCreateView builds
 * the views, and setFilters changes the query used by later loads.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.activity.GroupProjectListActivity;
import com.jalvenix.content.ProjectListContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class ArchivedProjectListFragment extends TabBaseFragment {

    private PullToRefreshListView refreshListView;
    private TextView emptyHintView;
    private com.jalvenix.custom.LoadMoreFooter loadMoreFooter;
    private GroupsBaseActivity hostActivity;
    /**
     * Non-null while a request is in flight; onResult clears it, and until then further load calls
     * are ignored.
     */
    private com.jalvenix.base.ProjectListTask loader = null;
    private String categoryId;
    private boolean includeArchived = false;
    private boolean ownerOnly = false;

    /**
     * Stays null until the first successful load; refreshData uses null to tell that nothing has
     * been fetched yet.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> projects = null;
    private com.jalvenix.base.ProjectListAdapter adapter = null;

    private void loadProjects(final boolean reset) {
        if (loader == null) {
            // Pages hold 20 items; a full page means more may follow
            int pageIndex = reset ? 1 : projects.size() / 20 + 1;
            // Private projects are requested only for the unfiltered list with no category; a
            // category id or either filter turns this off.
            boolean showPrivate = categoryId.equals("") && !includeArchived && !ownerOnly;
            loader = new com.jalvenix.base.ProjectListTask(
                    categoryId,
                    pageIndex,
                    true,
                    showPrivate,
                    includeArchived,
                    ownerOnly,
                    new com.jalvenix.base.ProjectListTask.ProjectListCallback() {

                        @Override
                        public void onStart() {
                            // Only a next-page load shows the footer spinner; a reset relies on
                            // the list's own refresh indicator.
                            if (!reset) {
                                loadMoreFooter.showLoading();
                            }
                            emptyHintView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onResult(boolean success,
                                             ArrayList<ProjectListContent.ProjectItemContent> projects) {
                            // Cleared before anything else, on success and failure alike, so a
                            // later load can start.
                            loader = null;
                            refreshListView.stopRefresh();
                            if (success) {
                                // The parameter named projects shadows the field, so the field is
                                // reached through the qualified name.
                                if (ArchivedProjectListFragment.this.projects == null) {
                                    ArchivedProjectListFragment.this.projects =
                                            new ArrayList<ProjectListContent.ProjectItemContent>();
                                }
                                if (reset) {
                                    ArchivedProjectListFragment.this.projects.clear();
                                }
                                ArchivedProjectListFragment.this.projects.addAll(projects);
                                // Exactly 20 results means another page may exist; fewer, such as
                                // 13, ends paging with an idle footer.
                                if (projects.size() == 20) {
                                    loadMoreFooter.showLoadMore();
                                } else {
                                    loadMoreFooter.showIdle();
                                }
                                // Reports only the items loaded so far, for example 20 after the
                                // first full page, not a server total.
                                if (categoryId.equals("")&& hostActivity instanceof GroupProjectListActivity) {
                                    ((GroupProjectListActivity)hostActivity).setArchiveCount(ArchivedProjectListFragment.this.projects.size());
                                }
                                adapter.setProjects(ArchivedProjectListFragment.this.projects);
                                updateEmptyHint();
                            } else {
                                // A failed next-page load shows load-more again so the user can
                                // retry; a failed reset leaves the current list as it was.
                                if (!reset) {
                                    loadMoreFooter.showLoadMore();
                                }
                            }
                        }
                    });
            loader.executeTask();
        }
    }

    private void updateEmptyHint() {
        // Reached only once projects is non-null, from the success path or from refreshData when
        // data already exists.
        if (projects.isEmpty()) {
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            emptyHintView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only stores the flags; they take effect on the next load, which this method does not start.
     */
    public void setFilters(boolean includeArchived, boolean ownerOnly) {
        this.includeArchived = includeArchived;
        this.ownerOnly = ownerOnly;
    }

    @Override
    public void bind(GroupsBaseActivity activity, Object data, int tabId,
                     com.jalvenix.base.TabPagerAdapter adapter) {
        super.attachHost(activity, tabId, adapter);
        this.hostActivity = activity;
        // data must be a String; an empty id means no category. bind must run before onCreateView,
        // which uses hostActivity.
        this.categoryId = (String) data;
    }

    @Override
    public void refreshData(boolean init) {
        // With init true nothing happens; otherwise the first visit starts a list refresh and
        // later visits only recheck the empty hint.
        if (!init) {
            if (projects == null) {
                refreshListView.refresh();
            } else {
                updateEmptyHint();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_group_project_list, null);

        refreshListView = (PullToRefreshListView) rootView
                .findViewById(R.id.project_list);
        emptyHintView = (TextView) rootView.findViewById(R.id.empty_hint);
        emptyHintView.setText("没有已归档的项目");

        // Built from hostActivity, which is why bind has to come first.
        adapter = new com.jalvenix.base.ProjectListAdapter(hostActivity, true);
        loadMoreFooter = new com.jalvenix.custom.LoadMoreFooter(hostActivity, refreshListView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadProjects(false);
            }
        });
        refreshListView.setAdapter(adapter);
        refreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadProjects(true);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the host's pending request or its depth equals this tab's id; the pending
        // request is cleared first so it is not handled again on a later resume.
        if (hostActivity.getPendingRequest() == tabId || hostActivity.getDepth() == tabId) {
            hostActivity.clearPendingRequest();
            refreshData(false);
        }
    }

    public void stopRefreshing() {
        refreshListView.refresh();
    }

}
