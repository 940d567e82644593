/*
 * Tab page listing projects for one group, only the user's own projects, or favorites, with
 * pull-to-refresh. A pull starts loadProjects, which keeps at most one pending ProjectListTask.
 * When the task starts it shows locally cached projects if the list was never filled. When the
 * result arrives, it replaces the list with the fetched items, sorts them, updates the empty hint
 * and merges them into the shared GroupDataService cache. bind sets the group id and setFilter
 * sets the two flags; both are read when the task is built, so they must be set before the first
 * load.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.ProjectListTask;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectListFragment extends TabBaseFragment {
	
	private ProjectListAdapter listAdapter;
	/**
	 * Null means nothing was loaded or added yet; refreshData uses this to choose between a full
	 * refresh and showing the list again.
	 */
	private ArrayList<ProjectListContent.ProjectItemContent> projectItems = null;
	
	private PullToRefreshListView refreshList;
	private TextView emptyHint;
	
	/**
	 * Non-null while a request is in flight; onResult resets it so the next pull builds a new
	 * task.
	 */
	private ProjectListTask projectLoader = null;
	private String groupId;
	private boolean onlyMine = false;
	private boolean allProjects = false;
	
	public void finishRefresh() {
		refreshList.refresh();
	}
	
	@Override
	public void refreshData(boolean asTabSwitch) {
		// A call right after view creation does nothing; a call on resume refreshes the first time
		// and otherwise reapplies the current list. The empty hint is left alone while a load
		// runs.
		if (!asTabSwitch) {
			if (projectItems == null) {
				refreshList.refresh();
			} else {
				listAdapter.setProjects(projectItems);
				if (projectLoader == null) {
					updateEmptyHint();
				}
			}
		}
	}
	
	private void loadProjects() {
		// A new task is built only when none is pending, so it captures the group id and flags at
		// that moment.
		if (projectLoader == null) {
			// Only the plain "no group, no filter" case asks for active projects.
			boolean showActive = groupId.equals("") && !onlyMine && !allProjects;
			projectLoader = new ProjectListTask(
					groupId, 1, false, showActive,
					onlyMine, allProjects,
					new ProjectListTask.ProjectListCallback() {
				
				@Override
				public void onStart() {
					// Hidden during loading so an empty list is not reported before results
					// arrive.
					emptyHint.setVisibility(View.INVISIBLE);
				    // Cached data is shown only on the first load. Favorites take precedence over
				    // onlyMine, then the empty-group case without archived items, then all
				    // projects of the group.
				    if (projectItems == null) {
						projectItems = new ArrayList<ProjectListContent.ProjectItemContent>();
						if (allProjects)
							projectItems.addAll(GroupDataService.getInstance().getFavProjects());
						else if (onlyMine)
							projectItems.addAll(GroupDataService.getInstance().getVisibleProjects());
						else if (groupId.equals("")){
							for (ProjectListContent.ProjectItemContent item : GroupDataService.getInstance().getProjectsByGroup(groupId)) {
							    if(!item.getIs_archive().equals("1"))
								    projectItems.add(item);
							}
						}
						else
							projectItems.addAll(GroupDataService.getInstance().getProjectsByGroup(groupId));
					    Collections.sort(projectItems, new ProjectListContent.ProjectCreateCompartor());
						listAdapter.setProjects(projectItems);
				    }
				}

				@Override
				public void onResult(boolean success,
						ArrayList<ProjectListContent.ProjectItemContent> items) {
					// Cleared before checking success, so a failed load still allows a new one.
					projectLoader = null;
					if (success) {
						refreshList.finishRefresh();
						// Fetched items replace the list instead of being appended, so refreshing
						// twice does not duplicate entries.
						projectItems.clear();
					    projectItems.addAll(items);
					    Collections.sort(projectItems, new ProjectListContent.ProjectCreateCompartor());
						listAdapter.setProjects(projectItems);
						updateEmptyHint();
						
						GroupDataService.getInstance().mergeProjects(items);
					} else {
						refreshList.stopRefresh();
					}
				}

			});
		}
		projectLoader.executeTask();
	}

	private void updateEmptyHint() {
		if (projectItems.isEmpty())
			emptyHint.setVisibility(View.VISIBLE);
		else
			emptyHint.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object filter, int tabId, TabPagerAdapter tabManager) {
		super.attachHost(activity, tabId, tabManager);
		this.groupId = (String) filter;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes when this tab is the activity's pending request or its current depth; clearing
		// the request keeps the next resume from reloading again.
		if (activity.getPendingRequest() == this.tabId
				|| activity.getDepth() == this.tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_group_project_list, null);
		this.refreshList = (PullToRefreshListView) v.findViewById(R.id.project_list);
		this.emptyHint = (TextView) v.findViewById(R.id.empty_hint);
		this.emptyHint.setText("没有进行中的项目");
		listAdapter = new ProjectListAdapter(activity, false);
		refreshList.setAdapter(listAdapter);
		refreshList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadProjects();
			}
		});
		return v;
	}

	public void setFilter(boolean onlyMine, boolean allProjects) {
		this.onlyMine = onlyMine;
		this.allProjects = allProjects;
	}

	/**
	 * A newly created project goes to the top without re-sorting; this also works before the first
	 * load by creating the list.
	 */
	public void addProject(ProjectListContent.ProjectItemContent item) {
		if (projectItems == null)
			projectItems = new ArrayList<ProjectListContent.ProjectItemContent>();
		projectItems.add(0, item);
		listAdapter.setProjects(projectItems);
		updateEmptyHint();
	}
	
}
