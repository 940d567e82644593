/*
 * Lets the user name a folder and pick the groups and users it is shared with, then sends it as a
 * new folder or as an edit of the folder passed in the launch intent. onCreate wires the title
 * bar, the two picker rows and the save button. If the intent carries a folder under
 * GlobalDefine.editFolderKey, that folder's viewer and group ids are loaded into the id lists and
 * editMode is set. Picker results arrive in onActivityResult, which replaces the selected list and
 * rebuilds the matching id list and label. Save checks the name, then calls createFolder or
 * updateFolder. Both send groupIds and userIds and close the screen with RESULT_OK on success.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ListsNetTask;
import com.jalvenix.task.IdListJoinTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CreateFolderActivity extends GroupsBaseActivity{

	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	
	private LinearLayout titleRightButton;
	private TextView titleRightText;
	
	private EditText folderNameEdit;
	
	private RelativeLayout chooseGroupLayout;
	private TextView groupNameText;
	
	/**
	 * Ids sent to the server on save. refreshGroupNames keeps them in step with selectedGroups; in
	 * edit mode onCreate replaces the whole list with the folder's group ids.
	 */
	private ArrayList<String> groupIds = new ArrayList<String>();
	private ArrayList<String> userIds = new ArrayList<String>();
	
	private RelativeLayout chooseUserLayout;
	private TextView userNameText;
	
	/**
	 * Null until the user picker returns a result. In edit mode only userIds is filled, so this
	 * stays null.
	 */
	private ArrayList<GroupUser> selectedUsers;
	/**
	 * Seeds the group picker. loadGroups fills it only with groups it still finds in the local
	 * cache.
	 */
	private ArrayList<GroupInfo> selectedGroups = null;
	
	private VisitFileGroupContent folderContent;
	
	/**
	 * Set in onCreate when an existing folder is passed in; it decides whether save updates or
	 * creates.
	 */
	private boolean editMode = false;
	
	
	private void refreshGroupNames()
	{
		// Rebuilds the ids from the selection, so the ids sent on save always match the names
		// shown.
		groupIds.clear();
		StringBuilder builder = new StringBuilder();
		if (selectedGroups != null) {
			for (GroupInfo groupInfo : selectedGroups) {
				builder.append(groupInfo.getGroup_name() +",");
				groupIds.add(groupInfo.getGroup_id());
			}
		} 
		// Strips the trailing comma. For groups "A" and "B" the builder holds "A,B," (length 4),
		// and replace(3, 4, "") leaves "A,B". An empty or null selection skips this step and
		// clears the label.
		int size = builder.length();
		if (size > 0) {
			builder.replace(size-1, size, "");
		} 
		groupNameText.setText(builder);
	}
	
    private void refreshUserNames()
    {
    	// Same rebuild as refreshGroupNames, using nicknames and user ids; a null selection
    	// empties both the id list and the label.
    	userIds.clear();
		StringBuilder builder = new StringBuilder();
		if (selectedUsers != null) {
			for (GroupUser user : selectedUsers) {
				builder.append(user.getNickname() +",");
				userIds.add(user.getUser_id());
			}
		} 
		int size = builder.length();
		if (size > 0) {
			builder.replace(size-1, size, "");
		} 
		userNameText.setText(builder);
    }
    
    private void createFolder(final String folderName){
    	// Without a company id nothing is sent and the user gets no feedback.
    	if (UserSession.getCompanyId() != null) {
    		NetTask netTask = new ListsNetTask(UserSession.getCompanyId(), folderName, groupIds, userIds);
			netTask.setListener(new TaskListener() {
				
				@Override
				public void onStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onResult(BaseContent result) {
					dismissProgressDialog();
					// On success the caller receives RESULT_OK. On failure the screen stays open
					// with its inputs kept.
					if (GroupsHelper.checkResponse(result, CreateFolderActivity.this, false)) {
						GroupsHelper.showToast("创建成功", 10);
						setResult(RESULT_OK);
						finish();
					} else {
						GroupsHelper.showToast("创建失败", 10);
					}
				}
			});
			netTask.executeTask();
		} 
    }
    
    /**
     * Edit-mode counterpart of refreshGroupNames that resolves stored ids against the local group
     * cache. An id with no match is shown with a placeholder label and stays in groupIds, but only
     * matched groups go into selectedGroups.
     */
    private void loadGroups()
    {
    	if (groupIds != null) {
    		selectedGroups = new ArrayList<GroupInfo>();
    		StringBuilder builder = new StringBuilder();
			for (String groupId : groupIds) {
				GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
				if (groupInfo != null) {
					selectedGroups.add(groupInfo);
					builder.append(groupInfo.getGroup_name() + ",");
				} else {
					builder.append("已解散部门,");
				}
			}
			int size = builder.length();
			if (size > 0) {
				builder.replace(size-1, size, "");
			} 
			groupNameText.setText(builder);
		}
    }
    
    /**
     * Resolves each viewer id to a nickname through the local user cache and shows a placeholder
     * for unknown ids. Unlike loadGroups, it leaves selectedUsers untouched.
     */
    private void loadUsers()
    {
    	if (userIds != null) {
    		StringBuilder builder = new StringBuilder();
			for (String userId : userIds) {
				GroupUser user = GroupDataService.getInstance().getUserById(userId);
				if (user != null) {
					builder.append(user.getNickname() + ",");
				} else {
					builder.append("已删除用户,");
				}
			}
			int size = builder.length();
			if (size > 0) {
				builder.replace(size-1, size, "");
			} 
			userNameText.setText(builder);
		}
    }
    
    private void updateFolder(final String folderName){
    	if (UserSession.getCompanyId() != null) {
    		// Uses the passed folder's id. folderContent is non-null here because editMode is set
    		// only after it has been read.
    		NetTask netTask = new IdListJoinTask(folderContent.getId(), folderName, groupIds, userIds);
			netTask.setListener(new TaskListener() {
				
				@Override
				public void onStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onResult(BaseContent result) {
					dismissProgressDialog();
					if (GroupsHelper.checkResponse(result, CreateFolderActivity.this, false)) {
						GroupsHelper.showToast("修改成功", 10);
						setResult(RESULT_OK);
						finish();
					} else if (result != null && result.getErrorcode().equals(GlobalDefine.onlyEmptyFolderErrorCode)) {
						GroupsHelper.showToast("只能由创建者编辑", 10);
					} else {
						GroupsHelper.showToast("修改失败", 10);
					}
				}
			});
			netTask.executeTask();
		} 
    }
    
    
    
	@Override
	public void onCurrentUserChanged(boolean isOnCreate) {
		
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// result code 3 carries the chosen users, RESULT_OK the chosen groups
		if (requestCode == 36 && resultCode == 3) {
			if (data != null) {
				selectedUsers = data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
				refreshUserNames();
			}
		} else if (requestCode == 36 && resultCode == RESULT_OK) {
			if (data != null) {
				selectedGroups = data.getParcelableArrayListExtra("INTENT_GROUP_LIST_KEY");
				refreshGroupNames();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_folder);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText(R.string.creat_folder);
		
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText(R.string.save);
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The name is not trimmed, so only a truly empty field fails the first check; a
				// name made only of spaces goes on to the width check.
				String folderName = folderNameEdit.getText().toString();
				
				if (folderName.equals("")) {
					GroupsHelper.showToast("文件夹名称不能为空", 10);
				} else if (GroupsHelper.getStringDisplayWidth(folderName) > 20) {
					GroupsHelper.showToast("文件夹名称过长,请不要超过20个汉字或40个英文字符", 10);
				} else {
					GroupsHelper.hideKeyboard(CreateFolderActivity.this, folderNameEdit);
					if (editMode) {
						updateFolder(folderName);
					} else {
						createFolder(folderName);
					}
				}
				
			}
		});

		folderNameEdit = (EditText) findViewById(R.id.folder_name_edit);
		chooseGroupLayout = (RelativeLayout) findViewById(R.id.chose_group);
		chooseGroupLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes a new list holding the current picks rather than selectedGroups itself.
				ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
				if (selectedGroups != null) {
					groups.addAll(selectedGroups);
				}
				ActivityLauncher.chooseOrganizationList(CreateFolderActivity.this, 31, groups);
			}
		});
		
		groupNameText = (TextView) findViewById(R.id.group_name);
		
		chooseUserLayout = (RelativeLayout) findViewById(R.id.chose_user);
		chooseUserLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current userIds go to the user picker.
				ActivityLauncher.openCrmAddCustomerOwnerWithCount(CreateFolderActivity.this, 6, null, userIds, -1);
			}
		});
		userNameText = (TextView) findViewById(R.id.user_name);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderContent = extras.getParcelable(GlobalDefine.editFolderKey);
			if (folderContent != null) {
				// The folder's own lists replace the empty initial ones. The load calls write to
				// the labels, so they must run after those views are bound above.
				userIds = folderContent.getViewers();
				groupIds = folderContent.getGroup_ids();
				loadUsers();
				loadGroups();
				folderNameEdit.setText(folderContent.getFolder_name());
				titleLeftText.setText("编辑文件夹");
				editMode = true;
			}
		}
		
	}
	

}
