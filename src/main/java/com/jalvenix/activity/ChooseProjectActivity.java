/*
 * Lets the user pick, or create, the project that a group or task belongs to, and returns the
 * chosen id as the activity result. onCreate reads the group, job, cycle flag and current project
 * from the intent and builds the list. In this class the list is filled only from
 * onCurrentUserChanged. A member of the group gets the projects cached in GroupDataService. Anyone
 * else gets a one-time network load through ProjectListTask. A tap either returns the id at once
 * or starts a change-project task. When the job has cycles, a scope dialog comes first.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProjectListTask;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectCompartor;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.ProjectSelectDialog;
import com.jalvenix.custom.ProjectSelectDialog.ProjectCallback;
import com.jalvenix.custom.ProjectSelectDialog.ProjectChooserAdapter;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * transGroup switches to cross-group mode. It draws from all visible projects, hides the "no
 * project" row, sends new-project creation to a separate screen, and checks that every owner
 * belongs to the project.
 */
public class ChooseProjectActivity extends GroupsBaseActivity implements ProjectCallback {
	
	private LinearLayout leftButton = null;
	private TextView titleText = null;
	private ListView projectListView = null;
	private String groupId;
	private String projectId;
	private ProjectChooserAdapter adapter;
	private LoadingView loadingView;
	private ProjectListTask loadTask = null;
	private ArrayList<ProjectItemContent> projects = null;
	private String jobId;
	private String jobCycleEnable;
	private boolean transGroup = false;
	private ArrayList<GroupUser> groupUsers = null;
	
	private void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择所属项目");

		projectListView = (ListView)findViewById(R.id.project_list);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		adapter = new ProjectChooserAdapter(this);
		projectListView.setAdapter(adapter);
		// Items are either strings or ProjectItemContent. The new-project string opens creation
		// only if the upgrade check passes.
		projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击事件
				Object item = adapter.getItem(position);
				if (item instanceof String) {
					String strItem = (String)item;
					if (strItem.equals("取消")) {
						return; //点击取消
					} else if (strItem.equals("+新建项目")) {//点击新建项目
						if(GroupsHelper.showProfessionalUpgradeDialog(ChooseProjectActivity.this, null)){
							if (transGroup) {
								ActivityLauncher.openCreateProject(ChooseProjectActivity.this, "", true);
							} else {
								showCreateProjectDialog(ChooseProjectActivity.this, jobId, jobCycleEnable, groupId, ChooseProjectActivity.this);
							}
						}
					}
				} else if (item instanceof ProjectItemContent) {//点击选择项目
					final ProjectItemContent project = (ProjectItemContent) item;
					// Picking the current project just closes the screen, so the RESULT_CANCELED
					// default from onCreate still stands.
					if (projectId.equals(project.getId())) {
						finish();
					} else {
						// In cross-group mode, an alert is shown and the pick is abandoned if some
						// owner is not a member of the chosen project.
						if (checkCrossDeptMembers(project.getId()) == false) return;
						// An empty jobId means no task exists yet, so the id is only returned.
						// Otherwise the task is moved on the server, and the dialog index "which"
						// is sent as the scope string (0 becomes "0"). Without cycles,
						// jobCycleEnable itself is sent.
						if (jobId.equals("")) {
							//没有任务时直接返回所选项目
							onProjectSelected(project.getId());
						} else if (jobCycleEnable.equals("1")) {
							//先选择修改范围,再修改任务所属项目
							TaskEditScopeDialog createTaskEditScopeDialog = TaskEditScopeDialog
									.create(ChooseProjectActivity.this, false, false, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
												new ProjectSelectDialog.ChangeProjectTask(ChooseProjectActivity.this, jobId, project.getId(), which + "",ChooseProjectActivity.this)
														.executeOnExecutor(NetTask.executor, new Void[0]);
										}
									});
							
							createTaskEditScopeDialog.show();
						} else {
								new ProjectSelectDialog.ChangeProjectTask(ChooseProjectActivity.this, jobId, project.getId(), jobCycleEnable,ChooseProjectActivity.this)
										.executeOnExecutor(NetTask.executor, new Void[0]);
	
						}
					}
				}
			}
		});
	}
	
	/**
	 * The loadTask null check stops a second request while one is running. The callback sets it
	 * back to null when a result arrives.
	 */
	private void loadProjects() {
		if (loadTask == null) {
			loadTask = new ProjectListTask(groupId, 1, false, false, false, false, new ProjectListTask.ProjectListCallback() {
				
				@Override
				public void onStart() {
					// The spinner replaces the list only on the first load, when there is no data
					// to show yet.
					if (projects == null) {
						loadingView.setVisibility(View.VISIBLE);
						projectListView.setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onResult(boolean bSuccess, ArrayList<ProjectItemContent> projectList) {
					loadTask = null;
					if (bSuccess) {
						loadingView.setVisibility(View.INVISIBLE);
						projectListView.setVisibility(View.VISIBLE);
						projects = projectList;
						
						adapter.setItems(buildDisplayList(projects));
						
						// Loaded projects are merged into the shared GroupDataService cache, so
						// that checkCrossDeptMembers can find them later.
						GroupDataService.getInstance().mergeProjects(projects);
					} else {
						// A failure with nothing loaded closes the screen after a delay. A failure
						// after earlier data keeps the old list.
						if (projects == null) {
							IKanApplication.finishActivityDelayed(ChooseProjectActivity.this);
						}
					}
				}
			});
			loadTask.executeTask();
		}
	}
	
	/**
	 * Puts favorites first, sorted by ProjectCompartor(true), then the rest in their given order.
	 * Last come the "no project" row, only outside transGroup, and the new-project string. For
	 * example, flags "1","0","1" give fav, fav, other, no-project, "+新建项目". A null list gives just
	 * the last two rows.
	 */
	private ArrayList<Object> buildDisplayList(ArrayList<ProjectItemContent> lists) {
        ArrayList<Object> displayLists = new ArrayList<Object>();
        ArrayList<ProjectItemContent> collectedList = new ArrayList<ProjectItemContent>();
        ArrayList<ProjectItemContent> nocollectList = new ArrayList<ProjectItemContent>();
        
        if (lists != null) {
            for (int i = 0; i < lists.size(); i++) {
            	if (lists.get(i).getIs_fav().equals("1")) {
            		collectedList.add(lists.get(i));
            	} else {
            		nocollectList.add(lists.get(i));
            	}
            }
        }
        
        Collections.sort(collectedList, new ProjectCompartor(true));
        displayLists.addAll(collectedList);
        displayLists.addAll(nocollectList);
        
        if(transGroup == false){
	        ProjectItemContent noProjectItem =  new ProjectItemContent();
	        noProjectItem.setTitle("不属于任何项目");
	        displayLists.add(noProjectItem);
        }
        displayLists.add("+新建项目");
        return displayLists;
    }
	
	/**
	 * Static, so other screens can show the same name-entry dialog. Validation and creation are
	 * done by CreateProjectListener on the positive button.
	 */
	public static void showCreateProjectDialog(Activity activity, String jobId, String jobCycleEnable, String groupId, ProjectCallback callback) {
		View view = DialogHelper.createTextEntryView(activity);
		EditText et = (EditText) view.findViewById(R.id.dialog_edit);
		et.setHint("请输入项目名称");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "新建项目");
		builder.setView(view).setPositiveButton("确定", new CreateProjectListener(et, jobCycleEnable, activity, jobId, groupId, callback)).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 判断是否有人不属于项目
	 */
	private boolean checkCrossDeptMembers(String projectId) {
		// The check applies only in cross-group mode with an existing job.
		if ( transGroup == false )
			return true;
		if (jobId.equals(""))
			return true;
		
		// Only projects found in the GroupDataService cache with the cross-department flag "true"
		// are checked. A project that is not cached passes.
		ProjectItemContent project = GroupDataService.getInstance().findProject(projectId);
		if (project != null && project.getIs_crossdep().equals("true") && !project.checkAllInOwners(groupUsers)) {
			String txt = "有责任人不属于“" + project.getTitle() +"”,请返回修改";

			AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
			builder.setMessage(txt).
			setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).
    		create().show();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCurrentUserChanged(boolean bLogin) {
		// Group members get projects from the shared cache, and the list is rebuilt each time this
		// is called. Non-members trigger a network load, but only while nothing has been loaded
		// yet.
		if (GroupsHelper.isCurrentUserInGroup(groupId)) {
			if(transGroup){
				ArrayList<ProjectItemContent> lists = GroupDataService.getInstance().getVisibleProjects();
				adapter.setItems(buildDisplayList(lists));
			}else{
				ArrayList<ProjectItemContent> lists = GroupDataService.getInstance().getProjectsByGroup(groupId);
				adapter.setItems(buildDisplayList(lists));
			}
		} else {
			if (projects == null) {
				loadProjects();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_project);

		Intent i = getIntent();
		groupId = i.getStringExtra("INTENT_GROUP_ID_KEY");
		jobId = i.getStringExtra("INTENT_JOB_ID_KEY");
		jobCycleEnable = i.getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		projectId = i.getStringExtra("INTENT_PROJECT_ID_KEY");
		transGroup = i.getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY", false);
		if (transGroup) {
			groupUsers = i.getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		}
		
		initViews();
		
		// This is the default result. It stays in place unless onProjectSelected replaces it.
		setResult(Activity.RESULT_CANCELED);
		
	}

	@Override
	public void onProjectSelected(String projectId) {
		Intent intent = new Intent();
        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
        setResult(Activity.RESULT_OK, intent);

        // The delayed finish lets the result be set before the screen closes.
        IKanApplication.finishActivityDelayed(ChooseProjectActivity.this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// For request code 33 with an OK result, a non-member's project does not reach the group
		// cache on its own. So the returned project is appended to the local list and also merged
		// into GroupDataService.
		if (requestCode == 33) {
			if (resultCode == Activity.RESULT_OK) {
				if (!GroupsHelper.isCurrentUserInGroup(groupId)) {
					//不在当前群,手动添加
					ProjectItemContent projectDetail = data.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
					if (projects == null) {
						projects = new ArrayList<ProjectItemContent>();
					}
					projects.add(projectDetail);
					
					adapter.setItems(buildDisplayList(projects));
					
					ArrayList<ProjectItemContent> list2 = new ArrayList<ProjectItemContent>();
					list2.add(projectDetail);
					GroupDataService.getInstance().mergeProjects(list2);
				}
			}
		}
	}
	
}
