/*
 * Shows one project's details from the GroupDataService cache and lets the user delete, edit,
 * copy, follow or unfollow, archive or unarchive it. onCreate reads the project id from the
 * intent, binds the views and sets a cancelled result. onCurrentUserChanged then looks the project
 * up and calls refreshViews, which fills the rows and rebuilds the custom field views. Each action
 * that needs the server runs an AsyncTask that calls GroupApi off the UI thread. On success the
 * task updates the shared project object and the cache, sets the activity result and calls
 * refreshViews again.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SettingProjectActivity extends GroupsBaseActivity{
	private LinearLayout titleLeftButton;
	private TextView titleText;
	private LinearLayout titleRightButton;
	
	private LinearLayout contentRoot;
	private ScrollView scrollView;
	
	private RelativeLayout adjustNameRoot;
	private TextView nameText;
	
	private RelativeLayout adjustDescRoot;
	private TextView descText;
	
	private RelativeLayout adjustMemberRoot;
	private TextView memberText;
		
	private RelativeLayout adjustOwnerRoot;
	private TextView ownerText;
	
	private RelativeLayout adjustFollowerRoot;
	private TextView followerText;
		
	private RelativeLayout adjustStartRoot;
	private TextView startText;
	
	private RelativeLayout adjustEndRoot;
	private TextView endText;
	
	private RelativeLayout adjustStatusRoot;
	private TextView statusText;
	private TextView creatorText;
	private LinearLayout statusArrow;
	
	private GregorianCalendar startDate = null;
	private GregorianCalendar endDate = null;
	
	
	private RelativeLayout groupRoot;
	private TextView groupNameText;
	
	/**
	 * Read from the intent extra in onCreate, then used both for cache lookups and as the id sent
	 * in every GroupApi call.
	 */
	private String projectId;
	/**
	 * Null until onCurrentUserChanged finds it in the cache; the tasks mutate this same object in
	 * place after a successful server call.
	 */
	private ProjectItemContent project;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Template field list taken from the cache; mergeExtInfo fills it with this project's saved
	 * values and showApprovalView renders it.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;
	private ShenpiCustomItemBuilder approvalView;
	/**
	 * Bound to the root view in onCreate and passed into the custom item builder, so onCreate must
	 * run before any refresh.
	 */
	private VoiceMessageController activityHelper;
	private GroupInfo groupInfo;
	private int approvalColor = 0xFF3C3C3D;
	
	/**
	 * Fills the fixed rows from project, then merges the project's extra fields and re-renders
	 * them. It is called again after every successful follow or archive so the screen matches the
	 * updated object.
	 */
	private void refreshViews(){
		if(project != null){
			nameText.setText(project.getTitle());
			descText.setText(project.getContent());
			statusText.setText(project.getProjectStatusText());
			startText.setText(GroupsHelper.toDateOnly(project.getDate_start()));
			endText.setText(GroupsHelper.toDateOnly(project.getDate_end()));
			
			// Stays 0 when the member list is null, so the row shows "0" rather than failing.
			int count = 0;
			if(project.getMember_uids() != null){
				count = project.getMember_uids().size();
			}
			
			memberText.setText(""+count);
			ownerText.setText(GroupsHelper.getUserNames(project.getOwner_uids()));
			// is_crossdep is a string flag. A cross-department project hides the group row and
			// shows followers; any other project hides the follower row and shows its group
			// instead.
			if(project.getIs_crossdep().equals("true")){
				groupRoot.setVisibility(View.GONE);
				followerText.setText(GroupsHelper.getUserNames(project.getFollower_uids()));
			}else{
				adjustFollowerRoot.setVisibility(View.GONE);
				GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(project.getFrom_group_id());
				// An empty group id marks a personal project: the group label becomes "个人" and the
				// member and owner rows are hidden because there is no group to list.
				if(project.getFrom_group_id().equals("")){
					adjustMemberRoot.setVisibility(View.GONE);
					adjustOwnerRoot.setVisibility(View.GONE);
					groupNameText.setText("个人");
				}else if(groupInfo != null ){
					groupNameText.setText(groupInfo.getGroup_name());
					adjustMemberRoot.setVisibility(View.VISIBLE);
					adjustOwnerRoot.setVisibility(View.VISIBLE);
				}else{
					groupNameText.setText(project.getFrom_group_name());
					adjustMemberRoot.setVisibility(View.GONE);
					adjustOwnerRoot.setVisibility(View.GONE);
				}
			}
			
			// The creator nickname comes from cached group membership when available and otherwise
			// falls back to the nickname stored on the project, followed by the creation date.
			GroupUser groupUser = GroupDataService.getInstance().findGroupUser(project.getFrom_group_id(),project.getUser_id());
			if(groupUser != null){
				creatorText.setText(groupUser.getNickname() +" 创建于" +GroupsHelper.toDateOnly(project.getCreated()));
			}else{
				creatorText.setText(project.getNickname() +" 创建于" +GroupsHelper.toDateOnly(project.getCreated()));
			}
			
			// The arrow appears only under the same edit-right check that the status row's click
			// handler uses before offering archiving.
			if(project.checkEditRight()){
				statusArrow.setVisibility(View.VISIBLE);
			}else{
				statusArrow.setVisibility(View.GONE);
			}
		}
		
		mergeExtInfo();
		
		// Old children are cleared first so repeated refreshes do not stack duplicate field views.
		// When there are no templates, whatever was rendered before is left as is.
		if(customItems != null && !customItems.isEmpty()){
			if(contentRoot.getChildCount() > 0){
				contentRoot.removeAllViews();
			}
			
			showApprovalView();
		}
		
	}
	
	private void showApprovalView(){
		// Renders customItems into contentRoot inside scrollView. The change listener is empty, so
		// edits made here are not written back anywhere by this screen.
		approvalView = new ShenpiCustomItemBuilder(topActivity, "申请", null, customItems, activityHelper, contentRoot,
				scrollView,
				new ShenpiCustomItemBuilder.OnContentChangedListener() {
					@Override
					public void onContentChanged(ShenpiCustomItemContent item) {
						
					}
				}, approvalColor);
		
		approvalView.buildItems();
	}
	
	/**
	 * Puts a pipe before every item once the builder is non-empty, so ["a","b","c"] gives "a|b|c"
	 * and an empty list gives "". A leading empty string adds nothing, so ["","b"] gives "b".
	 */
	private String joinWithPipe(ArrayList<String> items){
		StringBuilder sb = new StringBuilder();
		for(String item : items){
			if(sb.length() > 0){
				sb.append("|");
			}
			
			sb.append(item);
		}
		
		
		return sb.toString();
	}
	
	
	/**
	 * Works on a copy so project keeps its old followers until the server accepts the change. add
	 * can duplicate an id that is already present; remove drops only the first match.
	 */
	private void updateFollow(boolean follow){
		ArrayList<String> followerUids = new ArrayList<String>();
		if(project.getFollower_uids() != null){
			followerUids.addAll(project.getFollower_uids());
		}
		
		if(follow){
			followerUids.add(currentUser.getId());
		}else{
			followerUids.remove(currentUser.getId());
		}
		
		
		new FollowTask(followerUids).executeOnExecutor(NetTask.executor);
	}
	
	/**
	 * onPreExecute shows a non-cancelable progress dialog. doInBackground sends the pipe-joined
	 * follower list. onPostExecute, back on the UI thread, dismisses the dialog and applies the
	 * list only on a successful response.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Void>{
		private BaseContent result;
		private ProgressDialog progressDialog;
		private ArrayList<String> followerUids;
		
		public FollowTask(ArrayList<String> followerUids) {
			this.followerUids = followerUids;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no current user, result stays null and that null is what checkResponse
			// receives.
			if(currentUser != null){
				result = GroupApi.setProjectFollowers(currentUser.getId(),	currentUser.getToken(), projectId,  joinWithPipe(followerUids));
		    }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			progressDialog.dismiss();
			if(GroupsHelper.checkResponse(result, SettingProjectActivity.this, false)){
	        	// RESULT_OK tells the opening screen that the project changed.
	        	setResult(Activity.RESULT_OK);
	        	project.setFollower_uids(followerUids);
	        	
	        	// mergeProjects takes a list, so the single updated project is wrapped in one.
	        	ArrayList<ProjectItemContent> items = new ArrayList<ProjectItemContent>();
	        	items.add(project);
	        	GroupDataService.getInstance().mergeProjects(items);
	        	
	        	

	        	refreshViews();
				
				GroupsHelper.showToast("操作成功", 10);
	        }else{
	        	GroupsHelper.showToast("操作失败", 10);
	        }
			
			super.onPostExecute(unused);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(SettingProjectActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Binds every row and attaches the click handlers. The handlers read project only when
	 * clicked, so binding can happen before the project is loaded.
	 */
	private void initViews(){
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("项目信息");
		
		scrollView = (ScrollView)findViewById(R.id.scrollview1);
		contentRoot = (LinearLayout)findViewById(R.id.content_root);
		
		adjustNameRoot = (RelativeLayout)findViewById(R.id.setting_project_ajust_name_root);
		nameText = (TextView)findViewById(R.id.setting_project_name);
		
		adjustDescRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_desc_root);
		descText = (TextView)findViewById(R.id.setting_project_desc);
		
		
		adjustStatusRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_statu_root);
		statusText = (TextView)findViewById(R.id.setting_project_statu);
		creatorText = (TextView)findViewById(R.id.setting_project_creator);
		
		groupNameText = (TextView)findViewById(R.id.setting_project_group_name);
		groupRoot = (RelativeLayout)findViewById(R.id.setting_project_group_root);
		
		adjustMemberRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_member_root);
		memberText = (TextView)findViewById(R.id.setting_project_member);
		
		adjustOwnerRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_owner_root);
		ownerText = (TextView)findViewById(R.id.setting_project_owner);
		
		adjustFollowerRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_follower_root);
		followerText = (TextView)findViewById(R.id.setting_project_follower);
		
		adjustStartRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_start_root);
		startText = (TextView)findViewById(R.id.setting_project_start);
		
		adjustEndRoot = (RelativeLayout)findViewById(R.id.setting_project_adjust_end_root);
		endText = (TextView)findViewById(R.id.setting_project_end);
		
		adjustMemberRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the project's current member ids straight to the member list screen, so
				// project must be loaded by the time the row is tapped.
				ActivityLauncher.openMemberList(SettingProjectActivity.this, project.getMember_uids(), "项目成员");
			}
		});
		
		memberText = (TextView)findViewById(R.id.setting_project_member);
		
		adjustStatusRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Status taps do nothing unless the project is loaded and the user has edit
				// rights.
				if(project != null){
					if(project.checkEditRight()){
						confirmArchive();
					}
				}
			}
		});
		
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
		
		statusArrow =  (LinearLayout)findViewById(R.id.setting_project_statu_arrow);
	}
	
	// Copies the project's saved extra field values onto the template items
	private void mergeExtInfo(){
		customItems = GroupDataService.getInstance().getProjectCustomItems();;
		// Saved entries are matched to templates by key, and all four value fields are copied. If
		// several saved entries share a key, the last one wins. Templates without a saved entry,
		// or whose saved value is null, keep what they had.
		if(project.getExt_info() != null && customItems != null){
			for(ShenpiCustomItemContent item : project.getExt_info()){
				for(ShenpiCustomItemContent item1: customItems){
					if(item.getKey().equals(item1.getKey())){
						if(item.getValue() != null){
							item1.getValue().setValue(item.getValue().getValue());
							item1.getValue().setFiles(item.getValue().getFiles());
							item1.getValue().setValue_name(item.getValue().getValue_name());
							item1.getValue().setValues(item.getValue().getValues());
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Only the positive button starts DeleteTask; the negative button's handler is empty.
	 */
	private void confirmDelete(){
		DialogHelper.createTitledDialog(SettingProjectActivity.this, "确定删除项目?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteTask().executeOnExecutor(NetTask.executor);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.create().show();
	}
	
	/**
	 * On a successful response this reports deletion to the caller, drops the project from the
	 * cache and closes the screen. On failure the screen stays open with nothing changed.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void>{
		private BaseContent result;
		private ProgressDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.deleteProject(currentUser.getId(), currentUser.getToken(), projectId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			progressDialog.dismiss();
			if(GroupsHelper.checkResponse(result, SettingProjectActivity.this, false)){
	        	// Result code 51 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the
	        	// caller can tell a deletion from an ordinary change.
	        	setResult(51);
	        	GroupDataService.getInstance().removeProjectById(project.getId());
	        	GroupDataService.getInstance().removeProjectById(project.getId());
	        	finish();
	        }
			
			super.onPostExecute(unused);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(SettingProjectActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * The menu is built from the user's rights. Copy is always offered, and follow or unfollow
	 * appears only for cross-department projects. The labels added here are matched by string in
	 * the listener below, so renaming one means changing both places.
	 */
	private void showMoreMenu(){
		ArrayList<String> menus = new ArrayList<String>();
		
		if(project.checkDeleteRight()){
			menus.add("删除项目");
		}
		
		if(project.checkEditRight()){
			menus.add("编辑项目");
		}
		
		if(project.getIs_crossdep().equals("true")){
			if(project.isFollower(currentUser.getId())){
				menus.add("取消关注");
			}else{
				menus.add("关注项目");
			}
		}
		

		menus.add("复制项目");
		
		DropDownMenu menu = new DropDownMenu(SettingProjectActivity.this, menus, new DropDownMenu.OnItemPickedListener() {
			
			@Override
			public void onItemPicked(Object data) {
				String menu = (String) data;
				
				if(menu.equals("删除项目")){
					confirmDelete();
				}else if(menu.equals("复制项目")){
					// Copy goes ahead only when the upgrade dialog helper returns true.
					if(GroupsHelper.showProfessionalUpgradeDialog(SettingProjectActivity.this, "")){
						ActivityLauncher.openCopyProject(SettingProjectActivity.this, projectId, project.getFrom_group_id());
					}
				}else if(menu.equals("编辑项目")){
					ActivityLauncher.openCreateProjectWithDetail(SettingProjectActivity.this, project);
				}else if(menu.equals("关注项目")){
					updateFollow(true);
				}else if(menu.equals("取消关注")){
					updateFollow(false);
				}
				
			}
		});
		
		menu.show(titleRightButton);
	}
	
	
	/**
	 * Archives straight away when the completed and total counts are equal strings, for example
	 * "5" and "5". Otherwise it warns that tasks are unfinished and archives only if the user
	 * chooses to proceed anyway.
	 */
	public void archiveProject(){
		if(project.getComplete_count().equals(project.getTotal_count())){
			new ArchiveTask(true).executeOnExecutor(NetTask.executor);
		}else{
			DialogHelper.createTitledDialog(SettingProjectActivity.this, "本项目还有未完成的任务")
				.setPositiveButton("仍然归档", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ArchiveTask(true).executeOnExecutor(NetTask.executor);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.create().show();
		}
	}
	
	/**
	 * archive true archives the project on the server and false unarchives it. The same flag
	 * drives the local cache update afterwards.
	 */
	private class ArchiveTask extends AsyncTask<Void, Void, Void>{
		private BaseContent result;
		private ProgressDialog progressDialog;
		private boolean archive;
		
		public ArchiveTask(boolean archive) {
			this.archive = archive;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.setProjectArchived(currentUser.getId(), currentUser.getToken(), projectId, archive);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			progressDialog.dismiss();
			if(GroupsHelper.checkResponse(result, SettingProjectActivity.this, false)){
	        	setResult(Activity.RESULT_OK);
	        	// The archive state is stored as "1" or "0", and the branch below reads it back in
	        	// that form.
	        	project.setIs_archive(archive ? "1":"0");

	        	// Moves the project between the active list and the archive store. Archiving
	        	// removes it from the getProjects list and hands it to addProject; unarchiving
	        	// adds it back and calls removeProjectById. Either way, saveProjects then persists
	        	// the active list.
	        	ArrayList<ProjectItemContent> p2s = GroupDataService.getInstance().getProjects();
	        	if(project.getIs_archive().equals("1")){
	        		p2s.remove(project);
	        		GroupDataService.getInstance().addProject(project);
	        		
	        	}else{
	        		p2s.add(project);
	        		GroupDataService.getInstance().removeProjectById(project.getId());
	        	}
	        	GroupDataService.getInstance().saveProjects(p2s);
	        	
	        	refreshViews();
				
	        }
			
			super.onPostExecute(unused);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(SettingProjectActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Re-reads the project from the cache by id and closes the screen when none is found, so
	 * refreshViews never runs without a project here.
	 */
	@Override
	public void onCurrentUserChanged(boolean succ) {
		project = GroupDataService.getInstance().findProject(projectId);
		if(project == null){
			finish();
			return;
		}
		
		refreshViews();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the screen opened with request code 34 returns OK, this screen reports OK to its
		// own caller too.
		if(requestCode == 34 && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_project);
		
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		
		// The controller needs the saved state and the root view before initViews and any later
		// refresh use it.
		activityHelper = new VoiceMessageController(this);
		activityHelper.bindViews(savedInstanceState, findViewById(R.id.root));
		
		initViews();
		// Starts as cancelled, so the caller sees no change unless a task or a returned screen
		// later sets OK or 51.
		setResult(Activity.RESULT_CANCELED);
	}
	
	/**
	 * Branches on the current archive state. An archived project gets one confirmation and then
	 * unarchives directly. An active project goes through archiveProject after confirming, which
	 * may ask a second time when tasks are unfinished.
	 */
	public void confirmArchive(){
		if(project != null){
			if(project.getIs_archive().equals("1")){
				DialogHelper.createTitledDialog(this, "确定将该项目取消归档?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ArchiveTask(false).executeOnExecutor(NetTask.executor);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create().show();
			}else{
			
			
				DialogHelper.createTitledDialog(SettingProjectActivity.this, "确定将该项目归档？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						archiveProject();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.create().show();
			}
		}
	}
}
