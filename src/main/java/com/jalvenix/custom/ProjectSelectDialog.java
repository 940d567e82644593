/*
 * Builds the project chooser list dialog and runs the network calls behind it. createChangeDialog
 * fills a ProjectChooserAdapter with commands and projects and hands clicks to
 * ProjectItemClickListener, which may open showNewProjectDialog or showProjectScopeDialog and
 * start CreateProjectTask or ChangeProjectTask on NetTask.executor. Each task shows a
 * non-cancelable progress dialog before the request, cancels it afterwards, and on a good response
 * reports the project id through ProjectCallback, otherwise shows a failure toast. The static
 * activity field is set only by createChangeDialog and read by showProjectScopeDialog, so that
 * dialog depends on an earlier createChangeDialog call.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateProjectContent;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectSelectDialog extends ListChoiceDialog
{
	public interface ProjectCallback
	{
		void onProjectSelected(String projectId);
	};
	
    /**
     * Offers cross-department and in-department creation, opening the create-project screen with
     * true or false respectively and an empty first argument; "取消" only dismisses. It uses the
     * static activity, so createChangeDialog must have run first.
     */
    public static void showProjectScopeDialog()
    {
    	ArrayList<Object> itemArray = new ArrayList<Object>();
    	itemArray.add("跨部门项目");
    	itemArray.add("部门内项目");
    	itemArray.add("取消");
    	
    	// The labels are copied into an array so the click handler can map the tapped index back
    	// to its label.
    	final CharSequence[] options = itemArray.toArray(new CharSequence[itemArray.size()]);
    	
    	DialogHelper.createTitledDialog(activity, "").setItems(options, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.dismiss();
    			Object item = options[which];
    			
    			if (item.equals("部门内项目"))
    			{
    				ActivityLauncher.openCreateProject(activity, "", false);
    			}
    			else if (item.equals("跨部门项目"))
    			{
    				ActivityLauncher.openCreateProject(activity, "", true);
    			}
    		}
    	}).setTitle("请选择").create().show();
    }
    
    /**
     * The positive button validates and creates through CreateProjectClickListener; the negative
     * button's listener is empty, leaving only the dialog's own dismissal.
     */
    public static void showNewProjectDialog(final Activity activity, 
    										final String parentProjectId,
    										final String scopeType,
    										final String groupId, 
    										final ProjectCallback callback)
    {
		final View menuEditTextView = DialogHelper.createTextEntryView(activity);
		final EditText nameInput = (EditText) menuEditTextView.findViewById(R.id.dialog_edit);
		nameInput.setHint("请输入项目名称");
		
		DialogHelper.createTitledDialog(activity, "新建项目").setView(menuEditTextView)
				.setPositiveButton("确定", new CreateProjectClickListener(nameInput, scopeType, activity, parentProjectId, groupId, callback))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create().show();
    }
    
    /**
     * Holds a mixed list of String commands and ProjectItemContent projects; getView and the click
     * listener both branch on the element type.
     */
    public static class ProjectChooserAdapter extends BaseAdapter
    {
    	/**
    	 * Null until set; getCount then reports 0, so the list never calls getItem, which would
    	 * fail on a null list.
    	 */
    	private ArrayList<Object> items = null;
    	private Activity activity = null;
    	
		/**
		 * Replacing the list notifies observers so an attached list view redraws with the new
		 * entries.
		 */
		public void setItems(ArrayList<Object> mItems)
		{
			items = mItems;
			notifyDataSetChanged();
		}
		
		public ProjectChooserAdapter(Activity activity, ArrayList<Object> items)
		{
			this.items = items;
			this.activity = activity;
		}
    	
    	public ProjectChooserAdapter(Activity activity)
    	{
    		this.activity = activity;
    	}
    	
		@Override
		public int getCount() {
			if (items == null)
			{
				return 0;
			}
			
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ProjectRowHolder holder;
			if (convertView == null) 
			{
				holder = new ProjectRowHolder();
				
				LayoutInflater inflater = activity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.dialog_choose_project_listarray, null);
				
				holder.nameView = (TextView) convertView.findViewById(R.id.choose_project_name);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ProjectRowHolder) convertView.getTag();
			}
			
			Object o = getItem(position);
			if (o instanceof String)
			{
				String name = (String) getItem(position);
				// Only the "+新建项目" command is drawn in grey; the color is set on every bind
				// because recycled rows keep their previous color.
				if (name.equals("+新建项目"))
				{
					holder.nameView.setTextColor(0xFFAAAAAA);
				}
				else
				{
					holder.nameView.setTextColor(0xFF000000);
				}
				holder.nameView.setText(name);
			}
			else if (o instanceof ProjectItemContent)
			{
				final ProjectItemContent item = (ProjectItemContent) o;
				holder.nameView.setText(item.getTitle());
				holder.nameView.setTextColor(0xFF000000);
			}
			
			return convertView;
		}
		
		public class ProjectRowHolder 
		{			
			TextView nameView;
		}
    }
    
    public static class CreateProjectTask extends AsyncTask<Void, Void, Void> 
    {
    	private ProgressDialog progressDialog = null;
    	/**
    	 * createResult holds the creation response and changeResult the optional follow-up
    	 * response; onPostExecute checks one of them depending on parentProjectId.
    	 */
    	private CreateProjectContent createResult = null;
    	private BaseContent changeResult = null;
    	private String groupId = null;
    	private String projectName = null;
    	private ProjectCallback callback = null;
    	/**
    	 * Stays empty until creation succeeds, then holds the new project's id that is reported to
    	 * the callback.
    	 */
    	private String projectId = "";
    	private String parentProjectId = "";
    	private String scopeType = "";
    	private Activity activity = null;
    	
    	public CreateProjectTask(Activity activity, String parentProjectId, String scopeType, String projectName, String groupId, ProjectCallback callback)
		{
			this.projectName = projectName;
			this.groupId = groupId;
			this.callback = callback;
			this.parentProjectId = parentProjectId;
			this.scopeType = scopeType;
			this.activity = activity;
		}
    	
		@Override
		protected Void doInBackground(Void... p) 
		{
			UserProfile user = UserSession.getCurrentUser();
			
			// Runs off the UI thread; on a good response carrying data the new project is appended
			// to the saved local project list and its id recorded.
			createResult = GroupApi.createProject("", user.getId(), user.getToken(), groupId, projectName, "", "", "", "", "","","");
			if (GroupsHelper.checkResponse(createResult , null, false) && createResult.getData() != null)
			{
				//把新项目加入本地项目列表
				ArrayList<ProjectItemContent> copy = GroupDataService.getInstance().getProjects();
				copy.add(createResult.getData());
				GroupDataService.getInstance().saveProjects(copy);
				projectId = createResult.getData().getId();
				
				// A non-empty parentProjectId also triggers a second request linking it to the new
				// project; when creation fails this request is skipped and changeResult stays
				// null.
				if (!parentProjectId.equals(""))
				{
					changeResult = GroupApi.changeTaskProject(user.getId(), user.getToken(), parentProjectId, projectId, scopeType);
				}
			}
			
			return null;
		}
		
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		progressDialog.cancel();
    		// The response that decides success is the change request when parentProjectId is set,
    		// otherwise the creation; for example with parentProjectId "" only createResult is
    		// checked.
    		BaseContent tmpResult = createResult;
    		if (!parentProjectId.equals(""))
    		{
    			tmpResult = changeResult;
    		}
    		
    		if (GroupsHelper.checkResponse(tmpResult, activity, false))
    		{
    			if (callback != null)
    			{
    				callback.onProjectSelected(projectId);
    			}
    		}
    		else
    		{
    			GroupsHelper.showToast("设置失败，请稍候重试！", 10);
    		}
    		
    		super.onPostExecute(result);
    	}
    	
    	@Override
    	protected void onPreExecute() 
		{
			// Runs on the UI thread before doInBackground; the dialog is non-cancelable so it
			// stays until onPostExecute cancels it.
			progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
    }
    
    public static class ChangeProjectTask extends AsyncTask<Void, Void, Void> 
    {
    	private ProgressDialog progressDialog = null;
    	private BaseContent result = null;
    	private ProjectCallback callback = null;
    	private String groupId = null;
    	private String projectId = "";
    	private String scopeType = "";
    	private Activity activity = null;
    	
    	public ChangeProjectTask(Activity activity, String groupId, String projectId, String scopeType, ProjectCallback callback)
		{
			this.callback = callback;
			this.groupId = groupId;
			this.projectId = projectId;
			this.scopeType = scopeType;
			this.activity = activity;
		}
    	
		@Override
		protected Void doInBackground(Void... p) 
		{
			UserProfile user = UserSession.getCurrentUser();
			// Without a current user no request is made and result stays null for onPostExecute.
			if (user != null)
			{
				result = GroupApi.changeTaskProject(user.getId(), user.getToken(), groupId, projectId, scopeType);
			}
			
			return null;
		}
		
    	@Override
    	protected void onPostExecute(Void v) 
    	{
    		progressDialog.cancel();
    		if (GroupsHelper.checkResponse(result, activity, false))
    		{
    			if (callback != null)
    			{
    				callback.onProjectSelected(projectId);
    			}
    		}
    		else
    		{
    			GroupsHelper.showToast("设置失败，请稍候重试！", 10);
    		}
    		super.onPostExecute(v);
    	}
    	
    	@Override
    	protected void onPreExecute() 
		{
			progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
    }
    
	/**
	 * Sets the static activity used by showProjectScopeDialog, then lists entries in a fixed
	 * order: "+新建项目", favorites sorted by ProjectCompartor(true), the rest in lookup order, a
	 * "无项目" placeholder and "取消". For example 3 projects with one favorite give 6 entries:
	 * command, favorite, two others, placeholder, cancel.
	 */
	public static ProjectSelectDialog createChangeDialog(final Activity activity, final String groupId, final String scopeType, final String parentProjectId, String currentProjectId, ProjectCallback callback)
	{
		ProjectSelectDialog.activity = activity;
		ArrayList<Object> items = new ArrayList<Object>();
		items.add("+新建项目");
		
		//我收藏的对象
		ArrayList<ProjectItemContent> myProjectList = GroupDataService.getInstance().getProjectsByGroup(parentProjectId);
		ArrayList<ProjectItemContent> myFavList = new ArrayList<ProjectItemContent>();
		ArrayList<ProjectItemContent> myOtherList = new ArrayList<ProjectItemContent>();
		// Projects are looked up by parentProjectId; a null result leaves both lists empty, giving
		// only the new-project, placeholder and cancel entries.
		if (myProjectList != null)
		{
			for (int i = 0; i < myProjectList.size(); i++)
			{
				// Only an is_fav value of exactly "1" counts as favorite; any other value goes to
				// the other list.
				if (myProjectList.get(i).getIs_fav().equals("1"))
				{
					//放入收藏列表
					myFavList.add(myProjectList.get(i));
				}
				else
				{
					//放入非收藏列表
					myOtherList.add(myProjectList.get(i));
				}
			}
		}
		
		Collections.sort(myFavList, new ProjectCompartor(true));
		
		items.addAll(myFavList);
		items.addAll(myOtherList);
		
		ProjectItemContent noItem = new ProjectItemContent();
		noItem.setTitle("无项目");
		items.add(noItem);
		
		items.add("取消");
		
		
		ProjectChooserAdapter adapter = new ProjectChooserAdapter(activity, items);
		ProjectSelectDialog dialog = new ProjectSelectDialog(activity, "修改所属项目", adapter, new ProjectItemClickListener(adapter,
																													activity, 
																													groupId, 
																													scopeType, 
																													parentProjectId, 
																													callback, 
																													currentProjectId));
		return dialog;
	}

	public ProjectSelectDialog(Context context, String title,
			ListAdapter listAdapter, DialogInterface.OnClickListener listener) 
	{
		super(context, title, listAdapter, listener);
	}
	
	/**
	 * Shared by all instances; set in createChangeDialog and read by showProjectScopeDialog.
	 */
	private static Activity activity = null;
}
