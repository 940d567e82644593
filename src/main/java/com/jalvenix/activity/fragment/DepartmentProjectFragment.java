/*
 * Shows a non-collapsible tree built by GroupSelectAdapter and turns taps on its nodes into
 * navigation: a group node opens that group's project list, a project node opens the project's
 * detail, and two fixed text labels open the personal and the cross-department project lists. The
 * fragment registers itself as the adapter's SelectionCallback, so the adapter calls onNodeClick,
 * onCollectClick and onSelectionChanged. The collect button on a project node sends a
 * ProjectItemNetTask with false. On success it clears the project's favorite flag, saves the
 * service's project list back and refreshes the tree.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupSelectAdapter;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ProjectItemNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Tab showing departments and projects as a tree.
 */
public class DepartmentProjectFragment  extends TabBaseFragment implements GroupSelectAdapter.SelectionCallback {


	/**
	 * Handed to the adapter at creation so avatar images for tree rows are cached per fragment.
	 */
	public ImageCache imageCache = new ImageCache();
	private GroupSelectAdapter treeAdapter;
	private TreeViewList treeView;
	private ExcelAppModuleContent.ApproverReferenceContent approverReference;//联系人引用实体
	
	@Override
	public void bind(GroupsBaseActivity activity, Object param, int tabId,TabPagerAdapter pagerAdapter) {
		// The param argument is ignored; only the host activity, tab id and pager are recorded.
		super.attachHost(activity, tabId, pagerAdapter);
	}

	/**
	 * Has no body, so a refresh request from the pager leaves the tree exactly as the adapter last
	 * built it.
	 */
	@Override
	public void refreshData(boolean force) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_department_project, container, false);
		initTree(v);
		return v;
	}
	
	
	private void initTree(View view)
	{
		treeView = (TreeViewList)view.findViewById(R.id.tree);
		// Receives activity, which bind must already have set, because onCreateView runs this
		// during view creation.
		treeAdapter = GroupSelectAdapter.create(activity,this,
				null,17,"",
				null,imageCache,null);
		
		treeView.setCollapsible(false);
		treeView.setAdapter(treeAdapter);
	}

	@Override
	public void onNodeClick(TreeNode<Object> node) {
		// Dispatch is by the runtime type of the node's value; a value of any other type makes the
		// tap do nothing.
		if(node.getValue() instanceof GroupInfo)
		{
			GroupInfo item = (GroupInfo)node.getValue();
			ActivityLauncher.openGroupProjectList(activity, item.getGroup_id(),false,false,null,null);
		}
		else if(node.getValue() instanceof ProjectItemContent)
		{
			ProjectItemContent item = (ProjectItemContent)node.getValue();

			ActivityLauncher.openProjectDetail(activity,item.getId());
		}
		else if(node.getValue() instanceof String)
		{
			String item = (String)node.getValue();
			// Labels are matched by exact text; both lists open with an empty group id, differing
			// only in the third argument, and any other string is ignored.
			if(item.equals("个人"))//个人项目列表
			{
				ActivityLauncher.openGroupProjectList(activity, "",false,false,null,null);
			}
			else if(item.equals("跨部门项目"))//跨部门项目列表
			{
				ActivityLauncher.openGroupProjectList(activity, "",true,false,null,null);
			}
		}
	}
	
	/**
	 * The progress dialog is shown in onStart and dismissed first thing in onResult, whether or
	 * not the response passes checkResponse.
	 */
	private void unfavoriteProject(final ProjectItemContent item)
	{
		NetTask itemtask = new ProjectItemNetTask(item,false);
		itemtask.setListener(new TaskListener() {
			@Override
			public void onResult(BaseContent obj) {
				activity.dismissProgressDialog();
				if (GroupsHelper.checkResponse(obj, activity, false)) {
					// Only the in-memory item is changed here; the project list fetched from the
					// service is then saved back, and the tree is refreshed to redraw the row.
					item.setIs_fav("0");
					ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
					
					GroupDataService.getInstance().saveProjects(projects);
					treeAdapter.refresh();
				}
			}

			@Override
			public void onStart() {
				activity.showSubmittingDialog();
			}
		});
		itemtask.executeTask();
	}
	@Override
	public void onCollectClick(TreeNode<Object> node, GroupSelectAdapter.ViewHolder holder) {
		// Only project nodes react, and the call always unfavorites; nothing here sets a project
		// as favorite.
		Object object = node.getValue();
		if(object instanceof ProjectItemContent)
		{
			ProjectItemContent item = (ProjectItemContent)object;
			unfavoriteProject(item);
		}
	}

	@Override
	public void onSelectionChanged(TreeNode<Object> node, boolean selected) {

	}
}
