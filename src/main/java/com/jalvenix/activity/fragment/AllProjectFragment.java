/*
 * Shows the projects cached in GroupDataService as a tab page with pull-to-refresh turned off. The
 * host pager calls bind to attach the fragment and refreshData to fill the list. refreshData must
 * run only after onCreateView, because it uses the adapter created there.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenix.base.ProjectListAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class AllProjectFragment extends TabBaseFragment {
	private ProjectListAdapter projectAdapter = null;
	private PullToRefreshListView projectListView;
	private TextView emptyHintText;

	@Override
	public void bind(GroupsBaseActivity activity, Object data,
			int position, TabPagerAdapter adapter) {
		// The data argument is ignored; only the host activity, position and adapter are recorded.
		super.attachHost(activity, position, adapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fragment_all_project,
				container, false);


		projectListView = (PullToRefreshListView) convertView
				.findViewById(R.id.project_list);
		
		
		emptyHintText = (TextView)convertView.findViewById(R.id.empty_hint);
		emptyHintText.setText("没有进行中的项目");
		
		projectAdapter = new ProjectListAdapter(activity, false);
		projectListView.setAdapter(projectAdapter);
		// With pull-to-refresh off, the list changes only when the host calls refreshData.
		projectListView.setEnableRefresh(false);


		return convertView;
	}

	@Override
	public void refreshData(boolean update) {
		// The update flag is ignored; each call rereads the full project list.
		loadProjects();
	}
	
	private void loadProjects()
	{
		// The projects are copied into a new list before they reach the adapter, so the adapter
		// does not hold the service's list object.
		ArrayList<ProjectListContent.ProjectItemContent> projectItemContents = new ArrayList<ProjectListContent.ProjectItemContent>();
		projectItemContents.addAll(GroupDataService.getInstance().getProjects());
		projectAdapter.setProjects(projectItemContents);
	}
	

}
