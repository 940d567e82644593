/*
 * Shows one department's details and management actions. onCreate reads the group id from the
 * intent and binds the views. refreshGroupInfo fills them from the GroupDataService cache and
 * shows or hides rows by the user's role, and updateRowBackgrounds then styles whichever rows are
 * visible. Rename, avatar upload, dissolve and count loading each run as an AsyncTask on
 * NetTask.executor. The first three are single-flight: each is held in a field that blocks a
 * second start and is cleared in onPostExecute. A new avatar moves through onActivityResult:
 * camera (request 8) or picker (request 11), then crop (request 12), then upload.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupProjectAndTaskCountContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingGroupsActivity extends GroupsBaseActivity{
	
	/**
	 * Title bar back button; its click finishes the activity.
	 */
	private LinearLayout leftButton;
	private TextView titleText;
	
	/**
	 * Header block holding the large avatar and the department name.
	 */
	private RelativeLayout groupInfoView;    
	private ImageView avatarImage;
	private TextView groupNameText;
	
	private RelativeLayout memberRow;
	private TextView memberNumText;                        
	
	/**
	 * Title bar right button; its click opens the group management screen, and showManageMenu
	 * anchors its drop-down to it.
	 */
	private LinearLayout rightButton;
	private TextView managerText;
	private TextView personNumText;
	
	private RelativeLayout chatRow;
	
	private RelativeLayout taskRow;
	private TextView taskNumText;
	
	private RelativeLayout fileRow;
	
	private RelativeLayout projectRow;
	private TextView projectNumText;
	
	private RelativeLayout recordRow;
	
	/**
	 * Path of the temporary image used by the camera and upload steps; the camera and crop
	 * branches both reset it to the fixed cache file "tmpUpload.jpg".
	 */
	private String photoPath;
	
	/**
	 * Non-null while that operation is in flight. The dialogs and onActivityResult check these
	 * fields so a repeated tap cannot start a second request.
	 */
	private RenameGroupTask renameTask = null;
	private UploadAvatarTask uploadAvatarTask = null;
	
	private DissolveGroupTask dissolveTask = null;
	
	
	/**
	 * Separator line under each row. It is stored as the row's view tag and shown or hidden by
	 * updateRowBackgrounds.
	 */
	private View memberRowLine;
	private View chatRowLine;
	private View taskRowLine;
	private View fileRowLine;
	private View projectRowLine;
	private View recordRowLine;
			
	/**
	 * Cached department record from GroupDataService, reassigned on every refreshGroupInfo; the
	 * rename and avatar tasks write their changes straight into it.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;
	private String groupId;
	
	/**
	 * Task and project counts from LoadTaskCountTask. Null until the first load completes, and
	 * refreshGroupInfo uses that null to start the load only once.
	 */
	private GroupProjectAndTaskCountContent taskCountContent = null;
	
	/**
	 * Rows currently shown, in the order they were made visible; updateRowBackgrounds picks top,
	 * middle and bottom card shapes from this order, not from the layout.
	 */
	private ArrayList<View> visibleRows = new ArrayList<View>();
	
	/**
	 * Sends the new department name to the server, then updates the header and the shared cache on
	 * success.
	 */
	private class RenameGroupTask extends AsyncTask<Void, Void, Void>{

		private BaseContent result;
		private ProgressDialog progressDialog;
		private String newName;
		
		public RenameGroupTask(String newName){
			this.newName = newName;
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the main thread and only stores the response; all UI work waits for
			// onPostExecute.
			result = GroupApi.modifyGroupName(currentUser.getId(), currentUser.getToken(), 
					groupId, 
					newName);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			
			// Uses this.result because the parameter of the same name hides the field.
			if(GroupsHelper.checkResponse(this.result, SettingGroupsActivity.this, false)){
				SettingGroupsActivity.this.groupNameText.setText(newName);
				
				// Updates the in-memory record, then passes the organization info back to
				// setCompanyGroupInfo so other screens reading GroupDataService see the new name.
				SettingGroupsActivity.this.groupInfo.setGroup_name(newName);
				GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getOrganizationInfo());
			}else{
				GroupsHelper.showToast("修改名字失败", 10);
			}
			
			// Clearing the guard lets showRenameDialog start a new rename later, whether or not
			// this one succeeded.
			SettingGroupsActivity.this.renameTask = null;
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			
			// Non-cancelable, so the user cannot interact with the screen while the request runs.
			if(this.progressDialog == null){
				this.progressDialog = DialogUtils.createTitledProgressDialog(SettingGroupsActivity.this, "提交中...");
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}
			
			super.onPreExecute();
		}
	}
	
	/**
	 * Builds a text-entry dialog; the positive button validates the name and starts
	 * RenameGroupTask.
	 */
	private void showRenameDialog(){
		AlertDialog.Builder builder = com.jalvenix.base.DialogHelper.createTitledDialog(this, "修改部门名称");
		final View textEntryView = com.jalvenix.base.DialogHelper.createTextEntryView(SettingGroupsActivity.this);
		builder.setView(textEntryView);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString().trim();
				// The width check runs before the empty check, so an overlong name shows a toast
				// and an empty one is ignored silently. In both cases the dialog closes without
				// renaming.
				if(GroupsHelper.getStringDisplayWidth(name) > 8){
					GroupsHelper.showToast("部门名称过长，请不要超过8个汉字", 10);
					return ;
				}
				
				if(name == null || name.equals("")){
					return ;
				}
				
				GroupsHelper.hideKeyboard(SettingGroupsActivity.this, editText);
				
				// If a rename is already running, the new name is dropped.
				if(renameTask == null){
					renameTask = new RenameGroupTask(name);
					renameTask.executeOnExecutor(NetTask.executor, new Void[0]);
				}
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.show();
		
		// Called after show() so the edit field exists on screen when it takes focus and the
		// keyboard opens.
		GroupsHelper.focusAndShowKeyboard(SettingGroupsActivity.this, editText);
	}
	
	/**
	 * Binds every view and wires each row's click to its destination screen. It finishes by making
	 * all six rows visible, which fixes their initial order in visibleRows as member, task,
	 * project, file, record, chat.
	 */
	private void initViews(){
		
		memberRowLine = findViewById(R.id.setting_groups_member_root_line);
		chatRowLine = findViewById(R.id.setting_groups_chat_root_line);
		taskRowLine = findViewById(R.id.setting_groups_task_root_line);
		fileRowLine = findViewById(R.id.setting_group_file_root_line);
		projectRowLine = findViewById(R.id.setting_group_project_root_line);
		recordRowLine = findViewById(R.id.setting_group_record_root_line);
		
		
		groupInfoView = (RelativeLayout) findViewById(R.id.group_info_view);
		
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("部门详情");
		
		avatarImage = (ImageView) findViewById(R.id.setting_avatar_big);
		
		groupNameText = (TextView) findViewById(R.id.setting_group_name_big);
		
		memberRow = (RelativeLayout) findViewById(R.id.setting_groups_member_root);
		// Each row's tag is its separator line; updateRowBackgrounds casts the tag back to a View,
		// so every row added to visibleRows needs one.
		memberRow.setTag(memberRowLine);
		memberRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openGroupMemberManage(SettingGroupsActivity.this, groupId, false);
			}
		});
		
		memberNumText = (TextView) findViewById(R.id.setting_groups_member_num);
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openGroupManage(SettingGroupsActivity.this, groupId);
			}
		});
		
		managerText = (TextView) findViewById(R.id.setting_group_manager);
		personNumText = (TextView) findViewById(R.id.setting_group_person_num);
		
		chatRow = (RelativeLayout) findViewById(R.id.setting_groups_chat_root);
		chatRow.setTag(chatRowLine);
		chatRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupLauncher.shareToGroup(SettingGroupsActivity.this, groupId, "");
			}
		});
		
		taskRow = (RelativeLayout) findViewById(R.id.setting_groups_task_root);
		taskRow.setTag(taskRowLine);
		taskRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts stay null when LoadTaskCountTask has not finished or returned no data,
				// and the task list is then opened without them.
				String taskCount = null;
				String completeCount = null;
				if(taskCountContent != null && taskCountContent.getData() != null){
					taskCount = taskCountContent.getData().getTask_count();
					completeCount = taskCountContent.getData().getComplete_count();
				}
				
				ActivityLauncher.openGroupTaskList(SettingGroupsActivity.this, groupId, taskCount, completeCount);
			}
		});
		
		fileRow = (RelativeLayout) findViewById(R.id.setting_group_file_root);
		fileRow.setTag(fileRowLine);
		fileRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openGroupFilePicListById(SettingGroupsActivity.this, groupId);
			}
		});
		
		projectRow = (RelativeLayout) findViewById(R.id.setting_group_project_root);
		projectRow.setTag(projectRowLine);
		projectRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String projectCount = null;
				String archiveCount = null;
				if(taskCountContent != null && taskCountContent.getData() != null){
					projectCount = taskCountContent.getData().getProject_count();
					archiveCount = taskCountContent.getData().getArchive_count();
				}
				
				ActivityLauncher.openGroupProjectList(SettingGroupsActivity.this, groupId, false, false, projectCount, archiveCount);
			}
		});
		
		taskNumText = (TextView) findViewById(R.id.setting_groups_task_num);
		projectNumText = (TextView) findViewById(R.id.setting_group_project_num);
		
		recordRow = (RelativeLayout) findViewById(R.id.setting_group_record_root);
		recordRow.setTag(recordRowLine);
		recordRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the work record list with the constant 2 and this group's id.
				ActivityLauncher.openCrmWorkRecordList(SettingGroupsActivity.this, 2, groupId);
			}
		});
		
		setRowVisible(memberRow, true);
		setRowVisible(taskRow, true);
		setRowVisible(projectRow, true);
		setRowVisible(fileRow, true);
		setRowVisible(recordRow, true);
		setRowVisible(chatRow, true);
		
	}
	
	/**
	 * Joins the admin nicknames with commas and no trailing separator. For admins A, B, C the loop
	 * adds "A", ",", "B", ",", "C" to give "A,B,C"; a null group gives "".
	 */
	private String getAdminNames(GroupInfoContent.GroupInfo group){
		String admins = "";
		
		if(group != null){
			ArrayList<GroupInfoContent.GroupUser> users = group.getAdminUsers();
			
			for(int index = 0; index<users.size(); index++){
				admins += users.get(index).getNickname();
				if(index != users.size() - 1){
					admins += ",";
				}
			}
		}
		
		return admins; 
	}
	
	/**
	 * Despite the name, opens the photo selector for picking an avatar from the gallery.
	 */
	private void openContactPicker(){
		ActivityLauncher.openPhotoSelectorDefault(SettingGroupsActivity.this, true);
	}
	
	/**
	 * Reloads the department from GroupDataService and applies it to the header, counts and rows.
	 * If the id is not found, the views keep their old values, but row styling still runs.
	 */
	private void refreshGroupInfo(){
		groupInfo = GroupDataService.getInstance().getOrganizationInfo().getDepartment(groupId);
		if(groupInfo != null){
			titleText.setText(groupInfo.getGroup_name());
			
			groupNameText.setText(groupInfo.getGroup_name());
			
			personNumText.setText(groupInfo.getPerson_num() + "人");
			memberNumText.setText("(" + groupInfo.getPerson_num() +  ")");
			
			managerText.setText(getAdminNames(groupInfo));
			
			ImageLoader.getInstance().displayDisk(groupInfo.getGroup_pic(), avatarImage, DefaultBitmaps.getGroupDefaultHead(), imageCache);
			
			groupNameText.setText(groupInfo.getGroup_name());
			
			String userRole = groupInfo.getUserRole(currentUser.getId());
			String parentUserRole = groupInfo.getParentUserRole(currentUser.getId(), false);
			
			// With no role in this group or its parent, the task, project, file and record rows
			// are hidden. Otherwise they are shown, and the counts are fetched if they have not
			// been loaded yet.
			if(userRole == null && parentUserRole == null){
				taskRow.setVisibility(View.GONE);
				setRowVisible(taskRow, false);
				
				projectRow.setVisibility(View.GONE);
				setRowVisible(projectRow, false);
				
				fileRow.setVisibility(View.GONE);
				setRowVisible(fileRow, false);
				
				recordRow.setVisibility(View.GONE);
				setRowVisible(recordRow, false);
				
			}else{
				setRowVisible(taskRow, true);
				setRowVisible(projectRow, true);
				setRowVisible(fileRow, true);
				setRowVisible(recordRow, true);
				
				if(taskCountContent == null){
					new LoadTaskCountTask().executeOnExecutor(NetTask.executor, new Void[0]);
				}
			}
			
					
			// The chat row appears only when the group has at least one user.
			if(groupInfo.getGroup_users() != null && !groupInfo.getGroup_users().isEmpty()){
				setRowVisible(chatRow, true);
			}else{
				setRowVisible(chatRow, false);
				chatRow.setVisibility(View.GONE);
			}
			
		}
		
		// Must run after every visibility change so the card shapes match the rows now showing.
		updateRowBackgrounds();
	}
	
	//根据可见行的位置设置卡片背景和分隔线
	private void updateRowBackgrounds(){
		// Example: if member and chat are the only visible rows, member gets the top card with its
		// line shown and chat gets the bottom card with its line hidden. A single row gets the
		// full card and no line, and middle rows get the mid card with their lines shown.
		if(visibleRows != null){
			if(visibleRows.size() == 1){
				visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card);
				// Padding is reset after each background change, so the drawable's own padding
				// does not shift the row contents.
				visibleRows.get(0).setPadding(0, 0, 0, 0);
				((View)visibleRows.get(0).getTag()).setVisibility(View.INVISIBLE);
				
			}else if(visibleRows.size() > 1){
				visibleRows.get(0).setBackgroundResource(R.drawable.listselect_common_effect_card_top);
				visibleRows.get(0).setPadding(0, 0, 0, 0);
				((View)visibleRows.get(0).getTag()).setVisibility(View.VISIBLE);
				
				visibleRows.get(visibleRows.size() - 1).setBackgroundResource(R.drawable.listselect_common_effect_card_bottom);
				visibleRows.get(visibleRows.size() - 1).setPadding(0, 0, 0, 0);
				((View)visibleRows.get(visibleRows.size() - 1).getTag()).setVisibility(View.INVISIBLE);
				
				for(int index = 1; index < visibleRows.size() -1; index++){
					visibleRows.get(index).setBackgroundResource(R.drawable.listselect_common_effect_card_mid);
					visibleRows.get(index).setPadding(0, 0, 0, 0);
					((View)visibleRows.get(index).getTag()).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Keeps visibleRows in sync with actual visibility. Re-adding a row that was removed places it
	 * at the end of the list; adding a row that is already present does nothing.
	 */
	private void setRowVisible(View row, boolean value){
		if(value){
			row.setVisibility(View.VISIBLE);
			if(!visibleRows.contains(row)){
				visibleRows.add(row);
			}
		}else{
			row.setVisibility(View.GONE);
			if(visibleRows.contains(row)){
				visibleRows.remove(row);
			}
		}
	}

	@Override
	public void onCurrentUserChanged(boolean logout) {
		// Any change of current user reloads the department, which re-checks roles and row
		// visibility.
		refreshGroupInfo();
	}
	
	/**
	 * Dissolves the department on the server, and on success drops it locally and returns to home.
	 */
	private class DissolveGroupTask extends AsyncTask<Void, Void, Void>{

		private BaseContent result;
		private ProgressDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {

			result = GroupApi.dissolveGroup(currentUser.getId(), currentUser.getToken(), 
					groupId);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// The guard is cleared first, so another dissolve is possible even if the code below
			// fails.
			SettingGroupsActivity.this.dissolveTask = null;
			if(this.progressDialog != null){
				progressDialog.dismiss();
			}
			
			if(GroupsHelper.checkResponse(this.result,SettingGroupsActivity.this , false)){
				// On success, GroupDataService refreshes and removes this group, home opens, and
				// this screen finishes after a delay. On failure the screen stays as it is.
				GroupDataService.getInstance().refreshData();
				GroupDataService.getInstance().removeGroup(groupId, true);
				
				ActivityLauncher.openHome(SettingGroupsActivity.this);
				IKanApplication.finishActivityDelayed(SettingGroupsActivity.this);
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog == null){
				progressDialog = DialogUtils.createTitledProgressDialog(SettingGroupsActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			super.onPreExecute();
		}
		
		
	}
	
	/**
	 * Asks for confirmation before starting DissolveGroupTask; the guard field blocks a second
	 * start while one is running.
	 */
	public void showDissolveConfirm(){
		AlertDialog.Builder dialogBuilder = com.jalvenix.base.DialogHelper.createTitledDialog(SettingGroupsActivity.this, "确定解散该部门？");
		
		
		dialogBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						if(dissolveTask == null){
							dissolveTask = new DissolveGroupTask();
							dissolveTask.executeOnExecutor(NetTask.executor, new Void[0]);
						}
					}
				});

		dialogBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						/* User clicked Cancel */
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Uploads the image at photoPath, then sets the returned URL as the department avatar. The
	 * inner photoPath field hides the activity's field of the same name.
	 */
	private class UploadAvatarTask extends AsyncTask<Void, Void, Void>{
		private BaseContent result;
		private ProgressDialog progressDialog;
		private UploadFileResultContent uploadResult;
		private String photoPath;
		
		public UploadAvatarTask(String photoPath) {
			this.photoPath = photoPath;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			uploadResult = GroupApi.uploadFile("pic", photoPath, null);
			// The avatar is changed only if the upload succeeded; otherwise result stays null and
			// onPostExecute takes the failure branch.
			if (GroupsHelper.checkResponse(uploadResult, SettingGroupsActivity.this,  false)) {

				result = GroupApi.modifyGroupAvatar(currentUser.getId(), currentUser.getToken(),
						groupId, uploadResult.getData().getUrl());

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			
			if (GroupsHelper.checkResponse(this.result, SettingGroupsActivity.this, false)) {
				groupInfo.setGroup_pic(uploadResult.getData().getUrl());
				
				//修改本地的头像名字
				String picName = GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl());

				// Renames the local file to the cache name derived from the new URL, so
				// displayDisk can load the avatar from disk instead of downloading it again.
				GroupsHelper.renameFile(photoPath, picName);

				ImageLoader.getInstance().displayDisk(groupInfo.getGroup_pic(), avatarImage,
						DefaultBitmaps.getGroupDefaultHead(), imageCache);
				
				// Passes the organization info back to setCompanyGroupInfo so the new avatar
				// reaches other screens that use the shared data.
				GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getOrganizationInfo());

			} else {
				GroupsHelper.showToast("修改部门头像失败", 10);
			}
			SettingGroupsActivity.this.uploadAvatarTask = null;
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledProgressDialog(SettingGroupsActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
		
	}

	/**
	 * Offers camera, gallery or cancel. The choice is matched by label text, so a changed label
	 * must also be changed in the comparison below; the cancel item only dismisses.
	 */
	public void showAvatarPicker(){
		ArrayList<String> items = new ArrayList<String>();
		
		items.add("相机");
		items.add("从相册选择");
		items.add("取消");
		
		final CharSequence[] sequences = items.toArray(new CharSequence[items.size()]);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(sequences, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				
				CharSequence sequence = sequences[which];
				if(sequence.equals("相机")){
					openCamera();
				}else if(sequence.equals("从相册选择")){
					openContactPicker();
				}
			}
		}).setTitle("请选择");
		
		builder.create().show();
	}
	
	/**
	 * Builds the management menu from the user's rights and the group's special marker. Moving the
	 * department under another parent and dissolving it are offered only to organization managers
	 * when group_special is empty. Creating a sub-department is hidden when the marker is
	 * "no_group".
	 */
	public void showManageMenu(){
		ArrayList<String> items = new ArrayList<String>();
		
		items.add("添加成员");
		items.add("任命责任人/管理成员");
		items.add("改部门名称");
		items.add("换部门图片");
		if(currentUser.isOrganizationManager() && groupInfo.getGroup_special().equals("")){
			items.add("调整所属上级部门");
		}
		
		if(!groupInfo.getGroup_special().equals("no_group")){
			items.add("新建下级部门");
		}
		
		if(currentUser.isOrganizationManager() && groupInfo.getGroup_special().equals("")){
			items.add("解散部门");
		}

		new DropDownMenu(SettingGroupsActivity.this, items, new DropDownMenu.OnItemPickedListener() {

			@Override
			public void onItemPicked(Object picked) {
				// Dispatches by label text, so each label here must match the one added above
				// exactly.
				String item = (String) picked;
				if (item.equals("添加成员")) {
					ActivityLauncher.openAddContactOrMember(SettingGroupsActivity.this, groupId);
				} else if (item.equals("任命责任人/管理成员")) {
					ActivityLauncher.openGroupMemberManage(SettingGroupsActivity.this, groupId, true);
				} else if (item.equals("改部门名称")) {
					showRenameDialog();
				} else if (item.equals("换部门图片")) {
					showAvatarPicker();
				} else if (item.equals("调整所属上级部门")) {
					ActivityLauncher.chooseOrganizationForGroup(SettingGroupsActivity.this, 1, groupId, null);
				} else if (item.equals("新建下级部门")) {
					ActivityLauncher.openCreateDepartment(SettingGroupsActivity.this, groupId);
				} else if (item.equals("解散部门")) {
					showDissolveConfirm();
				}
			}
		}).show(rightButton);
	}

	/**
	 * Launches the camera with its output written to the fixed temp file; the result comes back as
	 * request 8.
	 */
	public void openCamera() {

		
		photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 11 returns the selected paths under "key_photos"; only the first is cropped, and
		// the crop returns as request 12.
		if (requestCode == 11
				&& resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>) bundle.getSerializable("key_photos");
			ActivityLauncher.cropImageForSmallAvatar(SettingGroupsActivity.this, Uri.fromFile(new File(
					photos.get(0))),
					12);
		} else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			
			if (data != null) {
				// The crop result is read from the fixed temp path, not from data; data only needs
				// to be non-null. An upload already in flight blocks a new one.
				photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
				
				if(uploadAvatarTask == null){
					uploadAvatarTask = new UploadAvatarTask(photoPath);
					
					uploadAvatarTask.executeOnExecutor(NetTask.executor, new Void[0]);
				}
			}
		}else if(requestCode == 8
				&& resultCode == RESULT_OK){
			
			photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
			
			// For request 8, the photo is rotated by its EXIF angle and saved back before
			// cropping, so the crop step receives an upright image; an angle of 0 skips the
			// rewrite.
			Bitmap bitmap = ImageCache.decodeBitmapFile(photoPath);
			
			int degree = GroupsHelper.getExifRotation(photoPath);
			if(degree != 0){
           	 	bitmap = GroupsHelper.rotateBitmap(degree, bitmap);
           	    GroupsHelper.saveBitmapToFile(photoPath, bitmap);
            }
			
			// Registers the file with the media scanner before it is handed to the crop step.
			GroupsHelper.scanMediaFile(this, photoPath);
			
			ActivityLauncher.cropImageForSmallAvatar(SettingGroupsActivity.this, Uri.fromFile(new File(
					photoPath)),
					12);
		}else if(requestCode == 46 && resultCode == RESULT_OK)
		{
			// Request 46 returns updated task counts. They refresh the label and the cached
			// counts, so the next tap on the task row passes the new numbers.
			if(data != null){
				String jobCount = data.getStringExtra("INTENT_JOB_COUNT_KEY");
				String completeCount = data.getStringExtra("INTENT_JOB_COMPLETE_KEY");
				
				taskNumText.setText("(" + jobCount +")");
				
				if(taskCountContent != null && taskCountContent.getData() != null){
					taskCountContent.getData().setTask_count(jobCount);
					taskCountContent.getData().setComplete_count(completeCount);
				}
			}
			
		}else if(requestCode == 47 && resultCode == RESULT_OK){
			// Request 47 does the same for the project and archive counts used by the project row.
			if(data != null){
				String projectCount = data.getStringExtra("INTENT_PROJECT_COUNT_KEY");
				String archiveCount = data.getStringExtra("INTENT_PROJECT_ARCHIVE_KEY");
				
				projectNumText.setText("(" + projectCount +")");
				
				if(taskCountContent != null && taskCountContent.getData() != null){
					taskCountContent.getData().setProject_count(projectCount);
					taskCountContent.getData().setArchive_count(archiveCount);
				}
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_group);
		
		// Read from the intent before initViews; the row click listeners read this field each time
		// they are tapped.
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		
		initViews();
		
		// initViews runs first, so every view field is bound by the time the id is handed to the
		// base class.
		setGroupId(groupId);
	}
	
	/**
	 * Fetches the task and project counts in the background and shows them beside the task and
	 * project rows.
	 */
	public class LoadTaskCountTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Writes the shared field from the background thread; it is non-null afterward, so
			// refreshGroupInfo does not load the counts again.
			taskCountContent = GroupApi.getGroupProjectAndTaskCount(currentUser.getId(), currentUser.getToken(), groupId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// The labels change only when the response passes the check and carries data;
			// otherwise they keep their current text.
			if(GroupsHelper.checkResponse(taskCountContent, SettingGroupsActivity.this, false)){
				if(taskCountContent.getData() != null){
					taskNumText.setText("(" + taskCountContent.getData().getTask_count() +")");
					projectNumText.setText("(" + taskCountContent.getData().getProject_count() +")");
				}
			}
		}
		
		
	}

}
