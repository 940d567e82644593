/*
 * An Android activity that lets the user pick departments, members or projects from the company
 * organization, with chooseType (read from the launching intent) deciding the titles, the right
 * title-button action and what a tap does. onCreate reads the intent extras and seeds
 * selectedItems, then initViews wires the listeners for that type; onCurrentUserChanged builds the
 * GroupSelectAdapter tree on its first call, refreshes it on later calls, and then rebuilds
 * allItems through loadItems. A finished choice either ends the screen with setResult and an
 * Intent full of extras, or runs an AsyncTask or NetTask against GroupApi that updates
 * GroupDataService or the session before closing. selectedItems is the selection shared by the
 * tree adapter, the token bar, the flat contact list and the confirm handlers. allItems and
 * searchResults back the search overlay, where MixedListAdapter shows local matches and, for
 * chooseType 17, ProjectResultAdapter shows local or paged server project results.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupSelectAdapter;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChangeCrmGroupResultContent;
import com.jalvenix.content.ContactFavContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SettingApplicationListContent.CustomerTemplateListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ActionDialog;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.treeview.TreeNode;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ProjectItemNetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.ToggleTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ChooseOrganizationActivity extends GroupsBaseActivity implements GroupSelectAdapter.SelectionCallback {

	private LinearLayout titlebarLeftBtn;
	private LinearLayout titlebarRightBtn;
	private TextView titlebarLeftText;
	private TextView titlebarRightText;
	
	private LinearLayout topRoot;
	private EditTokenView tokenView;
	private ListView memberList;
	/**
	 * Created only in the chooseType 5 branch of initViews; onTokenDeleted null-checks it because
	 * no other type ever sets it.
	 */
	private ContactSelectAdapter contactAdapter = null;
	/**
	 * Shows searchResults in the search overlay. initViews creates it for every type, but puts it
	 * on searchList only when chooseType is not 17, which uses projectResultAdapter there instead.
	 */
	private MixedListAdapter mixedAdapter = null;
	
	/**
	 * projectResultAdapter exists only for chooseType 17. projectSearchTask is the server search
	 * in flight; it goes back to null when that task finishes or when searchProjects or
	 * searchProjectsLocal cancel it, and the load-more footer starts a new page only while it is
	 * null.
	 */
	private ProjectResultAdapter projectResultAdapter = null;
	private ProjectSearchTask projectSearchTask;
	
	private RelativeLayout searchCover;
	private LinearLayout searchTitlebarLeftBtn;
	private LinearLayout searchTitlebarRightBtn;
	private TextView searchHintText;
	private RelativeLayout searchBtn;
	private EditText searchEdit;
	private LinearLayout searchClearBtn;
	private ListView searchList;
	private TextView searchTitlebarRightText;
	private RelativeLayout searchResultEmptyHint;
	private LoadingView searchWaitLoading;
	private LoadMoreFooter searchMoreController;
	/**
	 * Next page for the load-more footer. ProjectSearchTask advances it to page + 1 only when a
	 * page returns exactly 20 rows, and the type 17 search and cancel buttons reset it to 0.
	 */
	private int searchPage;
	/**
	 * True once a server search has succeeded for the current text. searchProjectsLocal clears it
	 * on every edit, and while it is true updateSearchHeadVisible hides both the no-result header
	 * and the server-search footer.
	 */
	private boolean searchDone = false; 
	
	/**
	 * Mode of the screen, read from the intent in onCreate with 0 as the default and branched on
	 * almost everywhere. initViews rewrites any value it has no branch for to 7.
	 */
	private int chooseType = 0;
	/**
	 * Group id the screen works on, read from the intent; an empty string means no group. For
	 * chooseType 2 it is compared with user ids, and for chooseType 13 and 14 onCreate parses it
	 * as a decimal index into userList.
	 */
	private String groupId5 = "";
	private String projectNameDefault = "";
	/**
	 * Groups to preselect for chooseType 29 and 31, taken from the intent's group list extra.
	 */
	private ArrayList<GroupInfo> groupList = null;

	/**
	 * Users passed in by the caller. For types 5, 11 and 18 onCreate moves them into selectedItems
	 * and empties this list. In other types it marks users already present (isInUserList),
	 * supplies the approver candidates, or is forwarded to the adapter.
	 */
	private ArrayList<GroupUser> userList = null;
	/**
	 * Flat user list behind ContactSelectAdapter and, through loadItems, behind allItems.
	 * refreshChooseView and loadMembers may replace the reference with the list returned by
	 * getAllGroupUsers instead of filling the existing one.
	 */
	private ArrayList<GroupUser> contactList = new ArrayList<GroupUser>();
	/**
	 * Holds at most the one approver picked by index in onCreate for types 13 and 14. Every
	 * approver result sends it under the old-list key next to the new list.
	 */
	private ArrayList<GroupUser> oldApprovers = new ArrayList<GroupUser>();
	
	/**
	 * Unfiltered candidates for the search overlay, rebuilt by loadItems. filterItems copies the
	 * matches into searchResults, which both list adapters display.
	 */
	private ArrayList<Object> allItems = new ArrayList<Object>();
	private ArrayList<Object> searchResults = new ArrayList<Object>();
	
	private LinearLayout noneApproverSelectRoot;
	/**
	 * Read from the intent's flow-logic extra and passed unchanged to every
	 * GroupSelectAdapter.create call.
	 */
	private ExcelAppModuleContent.ApproverReferenceContent flowLogic;
	
	/**
	 * When this equals "1", each update of an existing job first shows an ActionDialog and sends
	 * the clicked button index as the task's value string; otherwise "0" is sent.
	 */
	private String jobCycleEnable = "";
	/**
	 * Visibility of the job. onCreate turns a null or empty extra into "group_all", and the toggle
	 * flips "group_all" to "owner_only" and any other value to "group_all".
	 */
	private String jobVisible = "";
	/**
	 * Empty while the job is only a draft: changes are then only staged with setResult, while a
	 * non-empty id sends them to the server.
	 */
	private String jobId = "";
	private GroupFileContent shareFile = null;
	private String shareText = "";
	
	private GroupSelectAdapter organizationAdapter;
	private LinearLayout jobGroupSeeLayout;
	private ImageView jobGroupSeeImage;
	private TextView jobGroupSeeText;
	
	private LinearLayout jobBelongRoot;
	private Button jobBelongGroupBtn;
	private Button jobBelongProjectBtn;
	
	private TreeViewList treeView;
	/**
	 * Selection of GroupInfo and GroupUser objects. onCreate and onCurrentUserChanged seed it, it
	 * is passed to GroupSelectAdapter.create for the picker types, tokens mirror its users, and
	 * each confirm handler filters it by type.
	 */
	private HashSet<Object> selectedItems = new HashSet<Object>();
	
	private String jobContent = "";
	private String msgId = "";
	
	private String msgFileUrl = "";
	private String msgFileLength = "";
	private String msgFileId = "";
	
	/**
	 * Edit permissions from the intent. Only the exact value "0" blocks the related button; a
	 * missing extra becomes an empty string, which allows it.
	 */
	private String editGroupPermission = "";
	private String editProjectPermission = "";
	
	/**
	 * Project chosen for the job, empty for none; onCreate turns a missing extra into an empty
	 * string.
	 */
	private String projectId = "";
	
	/**
	 * Header and footer rows of searchList for chooseType 17. setHeadVisible and setFooterVisible
	 * hide them by giving them zero height, not by removing them.
	 */
	private View searchResultFootView;
	private View searchResultHeadView;
	
	/**
	 * Fetches the customer template list; loadCustomerTemplates runs it at startup and stores the
	 * result's ext info in GroupDataService.
	 */
	private class CustomerTemplateTask extends NetTask {

		@Override
		protected BaseContent buildContent() {
			return GroupApi.getCustomerTemplateList();
		}
		
	}
	
	/**
	 * Saves the chosen followers of an existing job, with a modal progress dialog while it runs.
	 * On success it returns them under result code 48 and closes; on failure it toasts and the
	 * screen stays open for another try.
	 */
	public class AddJobFollowersTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> users = null;
		private String value;
		
		public AddJobFollowersTask(ArrayList<GroupUser> users, String value) {
			this.users = users;
			this.value = value;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Ids are pipe-joined, e.g. users u1 and u2 give "u1|u2"; an empty list gives an empty
			// string.
			String user_ids = joinUserIds(users);
			UserProfile userProfile = currentUser;
			// With no signed-in user no request is made and response stays null, which is what
			// checkResponse then receives.
			if (userProfile != null) {
				response = GroupApi.addFollowers(userProfile.getId(), 
						currentUser.getToken(), jobId, user_ids, value);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(
						"INTENT_JOB_FOLLOWERS_KEY", users);
				setResult(48, intent);
				finish();
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
				// GlobalDefine.jobDataChanged is raised only after the server accepted the change.
				GlobalDefine.jobDataChanged = true;
			} else {
				GroupsHelper.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

	}
	
	/**
	 * Saves the chosen owners of an existing job. On success it returns the owners, the job id and
	 * the current visibility under result code 3 and closes; on failure it toasts and the screen
	 * stays open.
	 */
	public class AddJobOwnersTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response = null;
		private ArrayList<GroupUser> users = null;
		private String value;
		
		public AddJobOwnersTask(ArrayList<GroupUser> users, String value) {
			this.users = users;
			this.value = value;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String user_ids = joinUserIds(users);
			UserProfile userProfile = currentUser;
			if (userProfile != null) {
				// value is "0", or the ActionDialog button index chosen in the chooseType 5
				// confirm handler.
				response = GroupApi.updateTaskOwners(userProfile.getId(), 
						currentUser.getToken(), jobId, user_ids, value);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(
						"INTENT_JOB_OWNERS_KEY", users);
				intent.putExtra("INTENT_JOB_ID_KEY", jobId);
				intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
				setResult(3, intent);
				finish();
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
				GlobalDefine.jobDataChanged = true;
			} else {
				GroupsHelper.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

	}
	
	/**
	 * Fetches one page of server project search results and appends it to searchResults. Page 1
	 * first clears the list and shows the full-screen loader; later pages only put the load-more
	 * footer into its loading state.
	 */
	public class ProjectSearchTask extends AsyncTask<Void, Void, Void> {

		private ProjectListContent result;
		private int page;
		private String keyword;
		
		public ProjectSearchTask(int page, String keyword) {
			this.page = page;
			// The keyword is lowercased here, on the calling thread, before doInBackground sends
			// it.
			this.keyword = keyword.toLowerCase();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.searchProject(currentUser.getId(), 
					currentUser.getToken(), keyword, "" + page);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the field lets the load-more footer start the next page, because it only
			// starts a task while projectSearchTask is null.
			projectSearchTask = null;
			
			searchWaitLoading.setVisibility(View.GONE);
			searchList.setVisibility(View.VISIBLE);
			
			// A page counts as full only at exactly 20 rows: 20 rows show load-more and move
			// searchPage on (page 1 gives searchPage 2), while 0 to 19 rows set the footer idle.
			if (GroupsHelper.checkResponse(this.result, ChooseOrganizationActivity.this, false)) {
				searchDone = true;
				if (this.result.getData() != null) {
					searchResults.addAll(this.result.getData());
					
					if (this.result.getData().size() == 20) {
						searchMoreController.showLoadMore();
						searchPage = page + 1;
					}
					else {
						searchMoreController.showIdle();
					}
				}
				
				// searchDone is true by now, so this call hides both the header and the footer,
				// and it also refreshes projectResultAdapter so the new rows appear.
				updateSearchHeadVisible(searchEdit.getText().toString());
			}
			else if (page != 1) {
				// A failed later page shows load-more again with searchPage unchanged, so the same
				// page is retried. A failed first page leaves the footer idle.
				searchMoreController.showLoadMore();
			}
			
			// This runs whatever the outcome, so a failed first search with nothing in
			// searchResults still shows the empty hint.
			if (searchResults.isEmpty()) {
				searchResultEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchResultEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			// A new search (page 1) hides the list behind the loader and drops old results before
			// the request; later pages keep the list visible.
			if (page == 1) {
				searchList.setVisibility(View.INVISIBLE);
				searchWaitLoading.setVisibility(View.VISIBLE);
				searchMoreController.showIdle();
				searchResultEmptyHint.setVisibility(View.GONE);
				searchResults.clear();
				projectResultAdapter.notifyDataSetChanged();
			}
			else {
				searchMoreController.showLoading();
			}
			super.onPreExecute();
		}

	}
	
	/**
	 * Changes the visibility of an existing job on the server. On success it stores the new value,
	 * stages the result, updates the toggle and toasts which state is now set. The screen stays
	 * open either way.
	 */
	public class SetJobVisibleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response = null;
		private String visible = "";
		private String notifyFlag = "";
		
		public SetJobVisibleTask(String visible, String notifyFlag) {
			this.visible = visible;
			this.notifyFlag = notifyFlag;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Reads the user from UserSession rather than from the currentUser field that the
			// owners and followers tasks use.
			UserProfile userProfile = UserSession.getCurrentUser();
			if (userProfile != null) {
				response = GroupApi.setTaskVisible(userProfile.getId(), 
						userProfile.getToken(), jobId, visible, notifyFlag);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				jobVisible = visible;
				// returnJobResult stages a result only for chooseType 5.
				returnJobResult();
				updateJobVisibleView();
				
				if (jobVisible.equals("group_all")) {
					GroupsHelper.showToast("已设置为部门成员可见", 10);
				}
				else {
					GroupsHelper.showToast("已设置为仅责任人可见", 10);
				}
			} else {
				GroupsHelper.showToast("设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Moves an existing job to another group on the server. On success groupId5 takes the new
	 * group, projectId is cleared, and the project chooser opens for that group with an empty
	 * project.
	 */
	public class MoveJobGroupTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response = null;
		private String groupId;
		private String value;
		
		public MoveJobGroupTask(String groupId, String value) {
			this.groupId = groupId;
			this.value = value;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile userProfile = UserSession.getCurrentUser();
			if (userProfile != null) {
				response = GroupApi.changeTaskGroup(userProfile.getId(), 
						userProfile.getToken(), jobId, groupId, value);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				
				groupId5 = groupId;
				projectId = "";
				
				ActivityLauncher.openChooseProject(ChooseOrganizationActivity.this, jobId
						, groupId5, "", jobCycleEnable, false, null);
			} else {
				GroupsHelper.showToast("设置失败，请稍候重试！", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Alert with a single acknowledge button whose handler does nothing, so clicking it only
	 * closes the dialog; openAddGroup shows it when the user manages no department.
	 */
	private void showCreateGroupFailDialog() {
		Resources r = getResources();
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setPositiveButton(
				r.getString(R.string.user_has_known),
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    }
                })
				.setTitle(r.getString(R.string.alarm_notification))
                .setMessage(r.getString(R.string.add_new_group_fail_prompt))
                .create().show();
	}
	
	/**
	 * For chooseType 14, lets the user type a hint text instead of picking an approver. A
	 * non-empty trimmed text is wrapped in a new GroupUser with only its nickname set and returned
	 * under result code 52 with oldApprovers; empty text toasts. The keyboard is hidden in every
	 * branch, and the AlertDialog buttons close the dialog.
	 */
	private void showApproverInputDialog() {
		AlertDialog.Builder builder = 
				DialogHelper.createTitledDialog(this, "选择审批人的提示文字");
		final View v = DialogHelper.createTextEntryView(this);
		builder.setView(v);
		final EditText input = (EditText)v.findViewById(R.id.dialog_edit);
		input.setHint("例如：选择你的直属领导");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String text = input.getText().toString().trim();
				if ("".equals(text)) {
					GroupsHelper.showToast("请输入审批人提示", 10);
					GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, input);
				}
				else {
					GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, input);
					
					Intent intent = new Intent();
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					GroupUser user = new GroupUser();
					user.setNickname(text);
					users.add(user);
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_NEW_LIST_KEY", users);
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
					setResult(52, intent);
					finish();
				}
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, input);		
			}
		});
		
		builder.show();
		GroupsHelper.focusAndShowKeyboard(this, input);		
	}
	
	/**
	 * Starts a new server search from page 1. A running search is cancelled first, so with
	 * AsyncTask cancellation its onPostExecute does not run and it cannot append rows later.
	 * Notifying right away empties the list while the new request runs.
	 */
	private void searchProjects(final String keyword) {
		
		searchResults.clear();
		
		if (projectSearchTask != null) {
			projectSearchTask.cancel(true);
			projectSearchTask = null;
		}
		
		projectResultAdapter.notifyDataSetChanged();
		
		projectSearchTask = new ProjectSearchTask(1, keyword);
		projectSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
	}
	
	/**
	 * Used by chooseType 1 when groupId5 is set. It asks the server to give groupId5 the tapped
	 * group as its new parent, then makes the same move in GroupDataService.
	 */
	public class JoinGroupTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response;
		private GroupInfo group;
		
		JoinGroupTask(GroupInfo group) {
			this.group = group;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			response = GroupApi.changeGroupParent(currentUser.getId(), currentUser.getToken(), groupId5
					, group.getGroup_id());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				
				// The full refresh runs only when hasUserInAnyGroup(groupId5) is true;
				// moveDepartment runs in both cases.
				if (GroupDataService.getInstance().hasUserInAnyGroup(groupId5)) {
					GroupDataService.getInstance().refreshGroupData();
				}
				
				GroupDataService.getInstance().moveDepartment(groupId5, group.getGroup_id());
				
				// On failure the screen stays open, so another parent can be picked.
				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				GroupsHelper.showToast("操作失败!", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Used by chooseType 2 to set the departments of groupId5, which here holds a user id, as the
	 * getUserById and currentUser comparisons below show. Ids are sent as one pipe-joined string.
	 */
	public class JoinGroupsTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = null;
		private BaseContent response;
		private ArrayList<GroupInfo> groups;
		String note = "";
		
		JoinGroupsTask(ArrayList<GroupInfo> groups) {
			this.groups = groups;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// With no groups selected no request is sent and response stays null.
			if(groups == null || groups.size()==0)
				return null;
			// Pipe-joined group ids, e.g. groups a and b give "a|b".
			String group_ids = "";
			for(GroupInfo g : groups){
				
				group_ids += g.getGroup_id();
				if(groups.indexOf(g)<groups.size()-1)
					group_ids +="|";
			}
			
			 response = GroupApi.transUserGroup(currentUser.getId(), currentUser.getToken(),
					 currentUser.getCom_info().getId(), groupId5
		    			    	, group_ids);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
				
				if (GroupDataService.getInstance().hasUserInAnyGroup(groupId5)) {
					GroupDataService.getInstance().refreshGroupData();
				}
                // When the edited user is the signed-in user, stale local groups are removed
                // against the new list, connectTcp is called and the project list is requested
                // again.
                if(groupId5.equals(currentUser.getId())){
                    ArrayList<String> groups2 = new ArrayList<String>();
                    for(GroupInfo g: groups){
                        groups2.add(g.getGroup_id());
                    }
                    GroupDataService.getInstance().removeStaleGroups(groups2);
                    GroupDataService.getInstance().connectTcp();
                	GroupDataService.getInstance().requestProjects().executeTask();
                }
                // The company group info is read before the local edits and set back afterwards.
                GroupInfo g = GroupDataService.getInstance().getCompanyGroupInfo();
                GroupDataService.getInstance().clearCurrentGroupIfMatches(groupId5);
                GroupUser user = GroupDataService.getInstance().getUserById(groupId5);
                for(GroupInfo g2 : groups){
                    // Each new group gets its own clone of the user with user_role set to 0.
                    GroupUser user2 = (GroupUser) user.clone();
                    user2.setUser_role(0);
                    GroupDataService.getInstance().addGroupUserToGroup(user2, g2.getGroup_id());
                }
                GroupDataService.getInstance().setCompanyGroupInfo(g);

				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				GroupsHelper.showToast("添加成员失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Brings the chooseType 5 owner picker in line with groupId5 and projectId. An empty groupId5
	 * shows the company tree and the personal label on the group button. Otherwise the flat member
	 * list shows that group's users. The project button shows the project's title,
	 * projectNameDefault when the project is not found, or the no-project label when projectId is
	 * empty.
	 */
	private void refreshChooseView() {
		if (groupId5.equals("")) {
			memberList.setVisibility(View.INVISIBLE);
			treeView.setVisibility(View.VISIBLE);
			jobBelongGroupBtn.setText("个人");
			oldApprovers.clear();
			contactList = GroupDataService.getInstance().getAllGroupUsers();
		}
		else {
			contactList.clear();
			memberList.setVisibility(View.VISIBLE);
			treeView.setVisibility(View.INVISIBLE);
			GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId5);
			jobBelongGroupBtn.setText("");
			if (group != null) {
				jobBelongGroupBtn.setText(group.getGroup_name());
				contactList.addAll(group.getGroup_users());
			}
		}
		
		if (projectId.equals("")) {
			jobBelongProjectBtn.setText("项目:无");
		}
		else {
			ProjectItemContent item = GroupDataService.getInstance().findProject(projectId);
			if (item != null) {
				jobBelongProjectBtn.setText(item.getTitle());
			}
			else {
				jobBelongProjectBtn.setText(projectNameDefault);
			}
		}
		
		// Both adapters are notified, so contactAdapter must already exist; the chooseType 5
		// branch of initViews creates it before it calls this method.
		mixedAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The visibility toggle is shown only for chooseType 5, and only when a group is set; other
	 * types leave its visibility as it was.
	 */
	private void updateJobVisibleView() {
		if (chooseType == 5) {
			
			if (groupId5.equals("")) {
				jobGroupSeeLayout.setVisibility(View.INVISIBLE);
			} else {
				jobGroupSeeLayout.setVisibility(View.VISIBLE);
				
				if (jobVisible.equals("group_all")) {
					jobGroupSeeText.setText("部门成员可见");
					jobGroupSeeImage.setImageResource(R.drawable.icon_visible);
				} else {
					jobGroupSeeText.setText("仅责任人可见");
					jobGroupSeeImage.setImageResource(R.drawable.icon_invisible);
				}
			}
		}
	}
	
	/**
	 * Finds the shared views and wires the listeners common to all types, then one branch per
	 * chooseType sets the titles and what the right title button does. It must run after onCreate
	 * has read the intent, since the branches read chooseType, jobId and groupId5. The final else
	 * forces chooseType to 7, so later code sees 7 for any value without a branch.
	 */
	public void initViews() {
		titlebarLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titlebarRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titlebarLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titlebarRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		
		noneApproverSelectRoot = (LinearLayout)findViewById(R.id.none_approver_select_root);
		tokenView = (EditTokenView)findViewById(R.id.token_root);
		topRoot = (LinearLayout)findViewById(R.id.top_root);
		memberList = (ListView)findViewById(R.id.member_list);
		
		searchHintText = (TextView)findViewById(R.id.choose_organization_search_hint);
		searchBtn = (RelativeLayout)findViewById(R.id.choose_organization_search_btn);
		// Opens the search overlay with every item listed, since filterItems("") copies all of
		// allItems. The type 17 branch replaces this listener further down.
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				searchEdit.setHint(searchHintText.getText());
				filterItems("");
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
		});
		
		tokenView.clear();
		// Tapping the token bar opens the same overlay as the search button but keeps the search
		// field's current hint.
		tokenView.setRootClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterItems("");
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
		});
		tokenView.setTokenListener(new EditTokenView.TokenListener() {
			
			// Deleting a token shows the removal dialog for the tree adapter and, when the flat
			// list exists, deselects the user there at once without waiting for the dialog.
			@Override
			public void onTokenDeleted(Object token) {
				
				if (token instanceof GroupUser) {
					GroupUser user = (GroupUser)token;
					confirmRemoveUser(user);
					if (contactAdapter != null) {
						contactAdapter.deselectUser(user);
					}
				}
			}

			// Clicking a token only shows the removal dialog. The cast relies on every token
			// carrying a GroupUser tag, as addTokenForUser sets it.
			@Override
			public void onTokenClicked(Object token) {
				GroupUser user = (GroupUser)token;
				confirmRemoveUser(user);
			}

			@Override
			public void onTextChanged(String s) {
				filterItems(s);
			}

			@Override
			public void onDefaultTokenClicked() {
				
			}
		});
		
		// Posted to the view's queue, so tokens for the users onCreate put into selectedItems are
		// added later on the UI thread rather than during initViews.
		tokenView.post(new Runnable() {
			
			@Override
			public void run() {
				if (!selectedItems.isEmpty()) {
					for (Object item : selectedItems) {
						if (item instanceof GroupUser) {
							GroupUser user = (GroupUser)item;
							addTokenForUser(user);
						}
					}
				}
			}
		});
		
		jobGroupSeeLayout = (LinearLayout)findViewById(R.id.job_group_see_btn);
		jobGroupSeeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A draft job (empty jobId) changes only locally and in the staged result; an
				// existing job goes through setJobVisible and the server.
				if (editGroupPermission.equals("0")) {
					GroupsHelper.showToast("你没有权限修改", 10);
				}
				else {
					String visible = "group_all";
					if (jobVisible.equals("group_all")) {
						visible = "owner_only";
					}
					
					if (jobId.equals("")) {
						jobVisible = visible;
						updateJobVisibleView();
						returnJobResult();
					}
					else {
						setJobVisible(visible);
					}
				}
			}
		});
		
		jobGroupSeeImage = (ImageView)findViewById(R.id.job_group_see_image);
		jobGroupSeeText = (TextView)findViewById(R.id.job_group_see_text);
		
		jobBelongRoot = (LinearLayout)findViewById(R.id.job_belong_root);
		jobBelongGroupBtn = (Button)findViewById(R.id.job_belong_group_btn);
		jobBelongGroupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reopens this activity as chooseType 8, passing the current selection plus
				// userList as its user list; in that mode onItemChosen checks those owners against
				// the picked group.
				if (editGroupPermission.equals("0")) {
					GroupsHelper.showToast("你没有权限修改", 10);
					return;
				}
				ArrayList<GroupUser> users = new ArrayList<GroupUser>();
				for (Object item : selectedItems) {
					if (item instanceof GroupUser) {
						GroupUser user = (GroupUser)item;
						users.add(user);
					}
				}
				
				if (userList != null) {
					users.addAll(userList);
				}
				
				ActivityLauncher.openChooseOrganizationFull(ChooseOrganizationActivity.this, 
						8, groupId5, jobId, jobCycleEnable, jobVisible,
						"", "", "", "", "", "", "", "", users);
			}
		});
		
		jobBelongProjectBtn = (Button)findViewById(R.id.job_belong_project_btn);
		jobBelongProjectBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the project chooser for the current job, group and msgId unless project
				// editing is blocked.
				if (editProjectPermission.equals("0")) {
					GroupsHelper.showToast("你没有权限修改", 10);
					return;
				}
				
				ActivityLauncher.openChooseProject(ChooseOrganizationActivity.this, jobId,
						groupId5, msgId, jobCycleEnable, false, null);
			}
		});
		
		
		treeView = (TreeViewList)findViewById(R.id.tree);
		mixedAdapter = new MixedListAdapter();
		
		searchCover = (RelativeLayout)findViewById(R.id.search_cover);
		searchCover.setVisibility(View.GONE);
		
		searchTitlebarLeftBtn = (LinearLayout)findViewById(R.id.search_titlebar_left_btn);
		searchTitlebarLeftBtn.setVisibility(View.GONE);
		
		searchTitlebarRightBtn = (LinearLayout)findViewById(R.id.search_titlebar_right_btn);
		searchTitlebarRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchClearBtn = (LinearLayout)findViewById(R.id.search_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterItems("");
			}
		});
		
		searchList = (ListView)findViewById(R.id.search_list);
		// Type 17 puts projectResultAdapter on searchList further down, so the mixed adapter is
		// skipped for it.
		if (chooseType != 17) {
			searchList.setAdapter(mixedAdapter);
		}
		
		TextWatcher mTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// In type 17, typing filters the cached projects locally, and the server is
				// queried only from the search key or the footer row; other types filter allItems.
				if (chooseType == 17) {
					searchProjectsLocal(s.toString());
				}
				else {
					filterItems(s.toString());
				}
			}
		};
		
		searchEdit.addTextChangedListener(mTextWatcher);
		
		searchTitlebarRightText = (TextView)findViewById(R.id.search_titlebar_right_text);
		searchResultEmptyHint = (RelativeLayout)findViewById(R.id.search_result_empty_hint);
		searchWaitLoading = (LoadingView)findViewById(R.id.search_wait_loading);
		
		// Confirm sends every selected GroupInfo to JoinGroupsTask and ignores selected users; an
		// empty selection makes the task skip the request.
		if (chooseType == 2) {
			titlebarLeftText.setText("修改所属部门");
			titlebarRightText.setText("确定");
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
					for (Object item : selectedItems) {
						if (item instanceof GroupInfo) {
							GroupInfo group = (GroupInfo)item;
							groups.add(group);
						}
					}
					
					new JoinGroupsTask(groups).executeOnExecutor(
							NetTask.executor, new Void[0]);
				}
			});
		}
		else if (chooseType == 29 || chooseType == 21 || chooseType == 31) {
			// Types 29, 21 and 31 return the selected groups as a serializable list extra with
			// RESULT_OK; nothing is sent to the server.
			titlebarLeftText.setText("选择部门");
			titlebarRightText.setText("确定");

			titlebarRightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
					for (Object item : selectedItems) {
						if (item instanceof GroupInfo) {
							GroupInfo group = (GroupInfo) item;
							groups.add(group);
						}
					}

					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_LIST_KEY", groups);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
        else if (chooseType == 12) {
            // Same as the group picker, but the adapter's allCompanyGroup object is left out by
            // identity comparison.
            titlebarLeftText.setText("选择接收人");
            titlebarRightText.setText("确定");

            titlebarRightBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupInfo && item != organizationAdapter.allCompanyGroup) {
                            GroupInfo group = (GroupInfo) item;
                            groups.add(group);
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groups);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        else if (chooseType == 33) {
            // Also leaves out allCompanyGroup, then SettingCheckInActivity.findDuplicateGroupRule
            // may reject the list: any non-empty prompt is shown in a dialog and the screen stays
            // open.
            titlebarLeftText.setText("选择部门");
            titlebarRightText.setText("确定");

            titlebarRightBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupInfo && item != organizationAdapter.allCompanyGroup) {
                            GroupInfo group = (GroupInfo) item;
                            groups.add(group);
                        }
                    }

                    String prompt = SettingCheckInActivity.findDuplicateGroupRule(groups);
                    if(!prompt.equals("")) {
                        SettingCheckInActivity.showMessageDialog(GroupsBaseActivity.topActivity, prompt);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_GROUP_LIST_KEY", groups);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
		else if (chooseType == 1) {
			// No confirm button: onItemChosen handles the tapped group directly.
			titlebarLeftText.setText("选择所属上级部门");
			titlebarRightBtn.setVisibility(View.GONE);
		}
		else if (chooseType == 8) {
			// A tap is handled by onItemChosen; the search button is shown.
			titlebarLeftText.setText("选择所属部门");
			titlebarRightBtn.setVisibility(View.GONE);

			searchBtn.setVisibility(View.VISIBLE);
			// Projects are listed only for a draft job, since loadItems adds them only when jobId
			// is empty, so the hint mentions them only then.
			if (jobId.equals("")) {
				searchHintText.setText("搜索部门，项目");
			}
			else {
				searchHintText.setText("搜索部门");
			}
		}
		else if (chooseType == 9 || chooseType == 16) {
			// Types 9 and 16 pick one department with a tap and also offer search.
			titlebarLeftText.setText("选择所属部门");
			titlebarRightBtn.setVisibility(View.GONE);

			searchHintText.setText("搜索部门");
			searchBtn.setVisibility(View.VISIBLE);
		}
		else if (chooseType == 10) {
			titlebarLeftText.setText("选择部门");
			titlebarRightBtn.setVisibility(View.GONE);
		}
		else if (chooseType == 0 || chooseType == 25) {
			titlebarLeftText.setText("转发给示例团队成员");
			titlebarRightBtn.setVisibility(View.GONE);
		}
		else if (chooseType == 5) {
			// Owner picker: shows the token bar and the flat member list. refreshChooseView
			// notifies contactAdapter, so the adapter has to be set before that call.
			titlebarLeftText.setText("指定任务责任人");
			titlebarRightText.setText("确定");
			topRoot.setVisibility(View.VISIBLE);
			
			contactAdapter = new ContactSelectAdapter();
			memberList.setAdapter(contactAdapter);
			memberList.setOnItemClickListener(contactAdapter);

			refreshChooseView();
			 
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupUser) {
                        	GroupUser user = (GroupUser)item;
                            users.add(user);
                        }
                    }
                    
                    // Three outcomes: with a message id, a new job is created from that message
                    // with these owners; with a draft job, the owners are only returned under
                    // result code 3; with an existing job, AddJobOwnersTask saves them, after the
                    // ActionDialog when jobCycleEnable is "1".
                    if (msgId != null && !msgId.equals("")) {
                    	ArrayList<String> user_ids = new ArrayList<String>();
                    	for (GroupUser item : users) {
                            user_ids.add(item.getUser_id());
                        }

                        submitNewJob(user_ids);

					}
                    else {
                    	if (jobId.equals("")) {
	                    	Intent intent = new Intent();
	                        intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
	                        intent.putExtra("INTENT_JOB_ID_KEY", jobId);
	                        intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
	                        setResult(3, intent);
	                        finish();
                    	}
                    	else {
                    		if (jobCycleEnable.equals("1")) {
                    			ActionDialog.create(ChooseOrganizationActivity.this, false, false, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								
    								new AddJobOwnersTask(users, "" + which).executeOnExecutor(NetTask.executor, new Void[0]);
    							}}).show();
                    		}
                    		else {
	                    		new AddJobOwnersTask(users, "0").executeOnExecutor(NetTask.executor, new Void[0]);
                    		}
                    	}
                    }
				}
			});
		}
		else if (chooseType == 4) {
			// Adds the selected users to group groupId5; an empty selection only toasts.
			titlebarLeftText.setText("添加部门成员");
			titlebarRightText.setText("确定");
			titlebarRightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					for (Object item : selectedItems) {
						if (item instanceof GroupUser) {
							GroupUser user = (GroupUser) item;
							users.add(user);
						}
					}

					// Groups in the selection are ignored; only GroupUser items count toward the
					// check.
					if (users.isEmpty()) {
						GroupsHelper.showToast("请选择添加成员", 10);
					} else {
						new AddGroupUsersTask(users).executeOnExecutor(
								NetTask.executor, new Void[0]);
					}
				}
			});
		}
		else if (chooseType == 6) {
			// Sends the selected users to the server as company managers; an empty selection only
			// toasts.
			titlebarLeftText.setText("添加企业管理员");
			titlebarRightText.setText("确定");
			titlebarRightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					for (Object item : selectedItems) {
						if (item instanceof GroupUser) {
							GroupUser user = (GroupUser) item;
							users.add(user);
						}
					}

					if (users.isEmpty()) {
						GroupsHelper.showToast("请选择添加成员", 10);
					} else {
						new AddOrganizationManagersTask(users).executeOnExecutor(
								NetTask.executor, new Void[0]);
					}
				}
			});
		}
		else if (chooseType == 27) {
			// Returns the selected users under result code 66 without saving anything here; an
			// empty selection only toasts.
			titlebarLeftText.setText("添加考勤管理员");
			titlebarRightText.setText("确定");
			titlebarRightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					for (Object item : selectedItems) {
						if (item instanceof GroupUser) {
							GroupUser user = (GroupUser) item;
							users.add(user);
						}
					}

					if (users.isEmpty()) {
						GroupsHelper.showToast("请选择添加成员", 10);
					} else {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_CHECK_MANAGER_KEY", users);
                        setResult(66, intent);
                        finish();
					}
				}
			});
		}
		else if (chooseType == 3) {
			// Contacts come from every group. An empty groupId5 starts a chat with the picked
			// users; otherwise createGroup is called with groupId5 and them.
			topRoot.setVisibility(View.VISIBLE);
			titlebarRightText.setText("确定");

			contactList.addAll(GroupDataService.getInstance()
					.getAllGroupUsers());

			if (groupId5.equals("")) {
				titlebarLeftText.setText("新建会话");
			}
			else {
				titlebarLeftText.setText("添加讨论组成员");
			}

			titlebarRightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
					for (Object item : selectedItems) {
						if (item instanceof GroupUser) {
							GroupUser user = (GroupUser) item;
							users.add(user);
						}
					}

					if (users.isEmpty()) {
						GroupsHelper.showToast("请选择添加成员", 10);
					} else {
						if (groupId5.equals("")) {
							GroupLauncher.openChatWith(
									ChooseOrganizationActivity.this, users);
						} else {
							GroupLauncher.createGroup(
									ChooseOrganizationActivity.this, groupId5,
									users);
						}
					}
				}
			});
		}
		else if (chooseType == 11) {
			// Follower picker: the token bar is shown, the flat list stays hidden, and picking
			// happens in the tree.
			titlebarLeftText.setText("指定关注人");
			titlebarRightBtn.setVisibility(View.VISIBLE);
			titlebarRightText.setText("确定");
			topRoot.setVisibility(View.VISIBLE);
			memberList.setVisibility(View.INVISIBLE);
			
			// loadMembers also notifies mixedAdapter, which already exists at this point.
			loadMembers();
			
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<GroupUser> users = new ArrayList<GroupUser>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupUser) {
                        	GroupUser user = (GroupUser)item;
                            users.add(user);
                        }
                    }
                    
                    // A draft job only returns the followers under result code 48; an existing job
                    // saves them through AddJobFollowersTask, after the ActionDialog when
                    // jobCycleEnable is "1".
                    if (jobId.equals("")) {
                    	Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
                        setResult(48, intent);
                        finish();
                    }
                    else {
                    	if (jobCycleEnable.equals("1")) {
                    		ActionDialog.create(ChooseOrganizationActivity.this, false, false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								new AddJobFollowersTask(users, "" + which).executeOnExecutor(NetTask.executor, new Void[0]);
							}}).show();
                    	}
                    	else {
			    			new AddJobFollowersTask(users, "0").executeOnExecutor(NetTask.executor, new Void[0]);
                    	}
                    }
				}
			});
		}
		else if (chooseType == 13) {
			titlebarLeftText.setText("添加审批人");
			titlebarRightText.setText("确定");
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupUser) {
                        	GroupUser user = (GroupUser)item;
                            users.add(user);
                        }
                    }
                    
                    // Picking only oneself needs a second confirmation through
                    // confirmSetSelfApprover; any other selection, even an empty one, is returned
                    // at once under result code 52.
                    if (users.size() == 1 && users.get(0).getUser_id().equals(GroupsBaseActivity.currentUser.getId())) {
                    	confirmSetSelfApprover(users, oldApprovers);
                    	return;
                    }
                    Intent intent = new Intent();
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_NEW_LIST_KEY", users);
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
					setResult(52, intent);
					finish();
				}
			});
		}
		else if (chooseType == 15) {
			// Changes the sales team by sending the top-most selected group through setCrmGroup.
			titlebarLeftText.setText("修改销售团队");
			titlebarRightText.setText("确定");
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When the top group equals groupId5 nothing is sent and no message is shown;
					// the screen simply stays open.
					if (!selectedItems.isEmpty()) {
						String topGroupId = findTopGroupId();
						if (!topGroupId.equals(groupId5)) {
							setCrmGroup(topGroupId, true);
						}
					}
					else {
						GroupsHelper.showToast("请指定销售团队", 10);
					}
				}
			});
		}
		else if (chooseType == 14) {
			// Same approver picker as type 13, plus a row that lets the user type a hint instead.
			titlebarLeftText.setText("添加审批人");
			titlebarRightText.setText("确定");
			
			// The extra row is shown only in this type and opens the text-entry dialog.
			noneApproverSelectRoot.setVisibility(View.VISIBLE);
			noneApproverSelectRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showApproverInputDialog();
				}
			});
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<GroupUser> users = new ArrayList<GroupUser>();
                    for (Object item : selectedItems) {
                        if (item instanceof GroupUser) {
                        	GroupUser user = (GroupUser)item;
                            users.add(user);
                        }
                    }
                    
                    if (users.size() == 1 && users.get(0).getUser_id().equals(GroupsBaseActivity.currentUser.getId())) {
                    	confirmSetSelfApprover(users, oldApprovers);
                    	return;
                    }
                    Intent intent = new Intent();
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_NEW_LIST_KEY", users);
					intent.putParcelableArrayListExtra(
							"INTENT_APPROVER_OLD_LIST_KEY", oldApprovers);
					setResult(52, intent);
					finish();
				}
			});
		}
		else if (chooseType == 17) {
			// Project browser: the right button creates a project, and search runs on local
			// projects with an optional server search.
			titlebarLeftText.setText("项目");
			titlebarRightText.setText("新建项目");
			
			titlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The project-type dialog opens only when showProfessionalUpgradeDialog
					// returns true.
					if (GroupsHelper.showProfessionalUpgradeDialog(
							ChooseOrganizationActivity.this, "")) {
						showProjectTypeDialog();
					}
				}
			});
			
			searchTitlebarRightText.setText("取消");
			
			projectResultAdapter = new ProjectResultAdapter();
			setupSearchHeaderFooter(searchList);
			searchList.setAdapter(projectResultAdapter);
			
			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the keyboard's search action starts a server query; an empty
						// trimmed keyword toasts instead.
						switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						String keyword = searchEdit.getText().toString().trim();
						if (keyword.equals("")) {
							GroupsHelper.showToast("请输入搜索关键词", 10);
						}
						else {
							GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
							searchProjects(keyword);
						}
						return true;
					default:
						return false;
						}
				}
			});
			
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			
			// Replaces the earlier clear listener; clearing the text also runs the watcher, which
			// filters the local projects again.
			searchClearBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
				}
			});
			
			// Replaces the generic search button listener and resets the overlay: idle footer,
			// searchPage 0, loader and empty hint hidden, and any running search cancelled.
			searchBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchCover.setVisibility(View.VISIBLE);
					searchEdit.setText("");
					searchEdit.setHint(searchHintText.getText());
					searchEdit.requestFocus();
					
					// setText above already ran the watcher, which filled searchResults from the
					// local projects; this clear empties it again, so the overlay opens with no
					// rows.
					searchResults.clear();
					projectResultAdapter.notifyDataSetChanged();
					searchWaitLoading.setVisibility(View.INVISIBLE);
					searchResultEmptyHint.setVisibility(View.GONE);
					
					searchMoreController.showIdle();
					searchPage = 0;
					if (projectSearchTask != null) {
						projectSearchTask.cancel(true);
					}

					GroupsHelper.focusAndShowKeyboard(ChooseOrganizationActivity.this, searchEdit);
				}
			});
			
			// The footer starts the searchPage request for the current text only while no search
			// is running, so repeated taps cannot start two requests at once.
			searchMoreController = new LoadMoreFooter(this, searchList, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (projectSearchTask == null) {
						projectSearchTask = new ProjectSearchTask(searchPage, searchEdit.getText().toString());
						projectSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
					}
				}
			});
			
			searchBtn.setVisibility(View.VISIBLE);
			searchHintText.setText("搜索");
			// Cancel closes the overlay and leaves it in the same reset state the search button
			// creates.
			searchTitlebarRightBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchCover.setVisibility(View.GONE);
					
					searchResults.clear();
					projectResultAdapter.notifyDataSetChanged();
					searchWaitLoading.setVisibility(View.INVISIBLE);
					searchResultEmptyHint.setVisibility(View.GONE);
					
					searchMoreController.showIdle();
					searchPage = 0;
					if (projectSearchTask != null) {
						projectSearchTask.cancel(true);
					}

					GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
				}
			});
		}
		else if (chooseType == 18) {
			// Executor picker: a tap or a selection returns at once through returnChosen.
			titlebarLeftText.setText("选择执行者");
			titlebarRightBtn.setVisibility(View.GONE);
			
			searchBtn.setVisibility(View.VISIBLE);
			searchHintText.setText("搜索");
		}
		else {
			// Every chooseType without its own branch becomes 7 from here on.
			chooseType = 7;
			titlebarLeftText.setText("管理已有的部门和成员");
			titlebarRightBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Joins user ids with "|" and drops the trailing pipe: [a, b] gives "a|b". A null or empty
	 * list gives "", and deleteCharAt is skipped there because it would fail on an empty builder.
	 */
	private String joinUserIds(ArrayList<GroupUser> users) {
		StringBuilder sb = new StringBuilder();
		if (users != null && users.size() != 0) {
			for (GroupUser user : users) {
				sb.append(user.getUser_id());
				sb.append("|");
			}
			
			sb.deleteCharAt(sb.length() - 1);
		} 
		
		return sb.toString();
	}
	
	/**
	 * When jobCycleEnable is "1" the task runs only after an ActionDialog button is clicked, with
	 * that button's index as the notify flag; otherwise it runs at once with "0".
	 */
	private void setJobVisible(final String visible) {
		if (jobCycleEnable.equals("1")) {
			ActionDialog.create(this, false, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				new SetJobVisibleTask(visible, "" + which).executeOnExecutor(NetTask.executor, new Void[0]);
			}}).show();
		}
		else {
			new SetJobVisibleTask(visible, "0").executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}	
	
	/**
	 * Stages, without finishing, a result-code-3 Intent with the current group, project and
	 * visibility; only chooseType 5 does this. A later setResult call replaces it.
	 */
	private void returnJobResult() {
		if (chooseType == 5) {
	        Intent intent = new Intent();
	        intent.putExtra("INTENT_GROUP_ID_KEY", groupId5);
	        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
	        intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
	        setResult(3, intent);
		}
	}
	
	/**
	 * Type 18 shows the tree fully expanded after every build or refresh.
	 */
	private void refreshCrmList() {
		if (chooseType == 18) {
			organizationAdapter.expandAll();
		}
	}

	/**
	 * Handles a tapped item for the current chooseType. isAttentionClick is true for taps on
	 * search overlay rows and false for tree node clicks. Only type 8 reads it: a search tap on a
	 * draft job finishes at once instead of opening the project chooser.
	 */
	private void onItemChosen(Object item, boolean isAttentionClick) {
		
		if (chooseType == 18) {
			returnChosen(item);
		}
		else if (chooseType == 1) {
			// With groupId5 set, the tapped group becomes its parent on the server; without one,
			// the tapped group's id is simply returned.
			if ((groupId5 != null) && (!groupId5.equals(""))) {
				new JoinGroupTask((GroupInfo)item).executeOnExecutor(
						NetTask.executor, new Void[0]);
			} else {
				GroupInfo group = (GroupInfo)item;
				
				Intent intent = new Intent();
				intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if (chooseType == 9 || chooseType == 16 || chooseType == 10) {
			// A tap on anything that is not a group returns an empty group id.
			String groupId = "";
			if (item instanceof GroupInfo) {
				groupId = ((GroupInfo)item).getGroup_id();
			}

			Intent intent = new Intent();
			intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
			setResult(RESULT_OK, intent);
			finish();		
		}
		else if (chooseType == 8) {
			// Type 8 items can be a GroupInfo, a ProjectItemContent or a String label. A project
			// returns its group and id at once; any other kind is ignored.
			boolean isGroup = item instanceof GroupInfo;
			if (!isGroup && !(item instanceof String)) {
				if (item instanceof ProjectItemContent) {
					ProjectItemContent project = (ProjectItemContent)item;
					groupId5 = project.getFrom_group_id();
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_ID_KEY", groupId5);
					intent.putExtra("INTENT_PROJECT_ID_KEY", project.getId());
					setResult(RESULT_OK, intent);
					finish();
				}
				return;
			}
			
			String groupId;
			boolean isCrossDept;
			if (isGroup) {
				GroupInfo group = (GroupInfo)item;
				// For an existing job, when checkAllInGroup(userList) is false for the picked
				// group a dialog asks the user to go back, and nothing changes.
				if (!jobId.equals("") && !group.checkAllInGroup(userList)) {
					String message = "有责任人不属于“" + group.getGroup_name()
							+ "”,请返回修改";
					DialogHelper.createTitledDialog(this, "").setMessage(message)
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
					return;
				}
				groupId = group.getGroup_id();
				isCrossDept = false;
			}
			else {
				// A String item maps to the empty group id, and it is a cross-department choice
				// only when it equals "跨部门项目".
				groupId = "";
				isCrossDept = item.equals("跨部门项目");
			}
			
			// the group did not change and the project stays the same
			if (!isCrossDept && !jobId.equals("") && groupId.equals(groupId5) 
					&& !isCrossDeptProject()) {
				finish();
				return;
			}
			
			// Existing job: a cross-department choice opens the project chooser with userList;
			// leaving a cross-department project for the empty group opens it without; any other
			// change moves the job with MoveJobGroupTask, after an ActionDialog when
			// jobCycleEnable is "1".
			if (!jobId.equals("")) {
				if (isCrossDept) {
					ActivityLauncher.openChooseProject(this, jobId
							, groupId5, projectId, jobCycleEnable, isCrossDept, userList);
				}
				else if (isCrossDeptProject() && groupId.equals("")) {
					ActivityLauncher.openChooseProject(this, jobId
							, groupId5, projectId, jobCycleEnable, false, null);
				}
				else if (jobCycleEnable.equals("1")) {
					final String targetGroupId = groupId;
					ActionDialog.create(this, false, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						new MoveJobGroupTask(targetGroupId, "" + which).executeOnExecutor(NetTask.executor, new Void[0]);
					}}).show();
				}
				else {
					new MoveJobGroupTask(groupId, "0").executeOnExecutor(NetTask.executor, new Void[0]);
				}
			}
			else {
				// Draft job: switching groups drops the project, e.g. groupId5 "a" to "b" clears
				// projectId while picking "a" again keeps it.
				if (!groupId5.equals(groupId)) {
					projectId = "";
				}
				groupId5 = groupId;
				
				if (isAttentionClick) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_GROUP_ID_KEY", groupId5);
					intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					ActivityLauncher.openChooseProject(this, jobId
							, groupId, projectId, jobCycleEnable, isCrossDept, userList);
				}
			}
		}
		else if (chooseType == 7) {
			// Management mode opens the settings of a group or the info page of a user.
			if (item instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)item;
				ActivityLauncher.openGroupSettingsByType(this, group.getGroup_id());
			}
			else if (item instanceof GroupUser) {
				GroupUser user = (GroupUser)item;
				ActivityLauncher.openUserInfo(this, user);
			}
		}
		else if (chooseType == 0 || chooseType == 32) {
			
			// A favourite entry becomes its group when it has a group id and the other user
			// otherwise. A file share to oneself is skipped, and only the user branch finishes the
			// screen.
			Object temp = item;
			
			if (item instanceof ContactFavContent) {
				ContactFavContent fav = (ContactFavContent)item;
				if (!fav.getGroup_id().equals("")) {
					temp = GroupDataService.getInstance().findGroupInfo(fav.getGroup_id());
				}
				else {
					temp = GroupDataService.getInstance().getUserById(fav.getAnother_uid());
				}
			}
			
			if (temp instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)temp;
				GroupLauncher.sendFileToGroup(ChooseOrganizationActivity.this, group.getGroup_id(), shareFile);
			}
			else if (temp instanceof GroupUser) {
				GroupUser user = (GroupUser)temp;
				if (!user.getUser_id().equals(currentUser.getId())) {
					ActivityLauncher.shareFileToP2pChat(ChooseOrganizationActivity.this, user.getUser_id(), user.getNickname(), user.getAvatar(), shareFile, "");
					finish();
				}
			}
		}
		else if (chooseType == 25) {
			// Text-sharing version of the branch above; neither branch finishes the screen here.
			Object temp = item;
			
			if (item instanceof ContactFavContent) {
				ContactFavContent fav = (ContactFavContent)item;
				if (!fav.getGroup_id().equals("")) {
					temp = GroupDataService.getInstance().findGroupInfo(fav.getGroup_id());
				}
				else {
					temp = GroupDataService.getInstance().getUserById(fav.getAnother_uid());
				}
			}
			
			if (temp instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)temp;
				GroupLauncher.shareToGroup(ChooseOrganizationActivity.this, group.getGroup_id(), shareText);
			}
			else if (temp instanceof GroupUser) {
				GroupUser user = (GroupUser)temp;
				if (!user.getUser_id().equals(currentUser.getId())) {
					ActivityLauncher.shareFileToP2pChat(ChooseOrganizationActivity.this, user.getUser_id(), user.getNickname(), user.getAvatar(), null, shareText);
				}
			}
		}
		else if (chooseType == 17) {
			
			// Project browsing: a group opens its project list, a project opens its detail page,
			// and the two String labels open the personal or cross-department project list.
			if (item instanceof GroupInfo) {
				GroupInfo group = (GroupInfo)item;
				ActivityLauncher.openGroupProjectList(this, group.getGroup_id(), false, false, null, null);
			}
			else if (item instanceof ProjectItemContent) {
				ProjectItemContent project = (ProjectItemContent)item;
				ActivityLauncher.openProjectDetail(this, project.getId()); 
			}
			else if (item instanceof String) {
				String val = (String)item;
				
				if (val.equals("个人")) {
					ActivityLauncher.openGroupProjectList(this, "", false, false, null, null);
				}
				else if (val.equals("跨部门项目")) {
					ActivityLauncher.openGroupProjectList(this, "", true, false, null, null);
				}
			}
		}
	}

	/**
	 * Type 18 result. A group is returned only when isCurGroupManagerOrUpGroupMem is true for the
	 * current user, otherwise the tap is ignored; a user is always returned by id.
	 */
	private void returnChosen(Object object) {
		if (object instanceof GroupInfo) {
			GroupInfo group = (GroupInfo)object;
			if (!group.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("INTENT_GROUP_ID_KEY", group.getGroup_id());
			setResult(RESULT_OK, intent);
			finish();		
		}
		else if (object instanceof GroupUser) {
			GroupUser user = (GroupUser)object;
			
			Intent intent = new Intent();
			intent.putExtra("INTENT_USER_ID_KEY", user.getUser_id());
			setResult(RESULT_OK, intent);
			finish();
		}	
	}

	/**
	 * Builds the contact list for the follower picker. With a group, the users of every group in
	 * getGroupHierarchy(groupId5) are merged by user id, the first one seen winning; HashMap
	 * iteration leaves their order unspecified.
	 */
	private void loadMembers() {
		
		if (groupId5.equals("")) {
			oldApprovers.clear();
			contactList = GroupDataService.getInstance().getAllGroupUsers();
		}
		else {
			Map<String, GroupUser> allUsers = new HashMap<String, GroupUser>();
			ArrayList<GroupInfo> groups = GroupDataService.getInstance().getGroupHierarchy(groupId5);
			for (GroupInfo g : groups) {
	            for (GroupUser u : g.getGroup_users()) {
	                if (!allUsers.containsKey(u.getUser_id())) {
	                    allUsers.put(u.getUser_id(), u);
	                }
	            }
	        }

	        for (Map.Entry<String, GroupUser> entry : allUsers.entrySet()) {
	            contactList.add(entry.getValue());
	        }
		}

		mixedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Matches by user id, not by object; a null userList matches nothing.
	 */
	private boolean isInUserList(GroupUser user) {

		if (userList == null) {
			return false;
		}
		
		for (GroupUser item : userList) {
			if (user.getUser_id().equals(item.getUser_id())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares user ids, so a different GroupUser object for the same user still counts as
	 * selected.
	 */
	private boolean isInSelected(GroupUser user) {
		for (Object item : selectedItems) {
			if (item instanceof GroupUser) {
				GroupUser item2 = (GroupUser)item;
				if (item2.getUser_id().equals(user.getUser_id())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * False when projectId names no known project, the empty id included; only the exact string
	 * "true" counts.
	 */
	private boolean isCrossDeptProject() {
		ProjectItemContent p = GroupDataService.getInstance().findProject(projectId);
		return (p != null && p.getIs_crossdep().equals("true"));
	}
	
	/**
	 * Walks the group tree depth-first for type 18. A group is visible when its parent was visible
	 * or getParentUserRole finds a role for the current user; each visible group is added to
	 * allItems. A visible group adds all its users when the parent was visible or the user manages
	 * or is above it, otherwise only the current user. Users go into the map by id, so a user in
	 * several groups appears once.
	 */
	private void collectGroupUsers(final GroupInfo g, 
			HashMap<String, GroupUser> allUsers, boolean parentVisiable) {
		
		if (g == null) {
			return;
		}
		
		if (parentVisiable
				|| g.getParentUserRole(currentUser.getId(), true) != null) {
			allItems.add(g);
			// add user
			if (g.getGroup_users() != null) {
				boolean isInGroup2 = g.isCurGroupManagerOrUpGroupMem(currentUser.getId());
				for (GroupUser u : g.getGroup_users()) {
					if (parentVisiable || isInGroup2) {
						allUsers.put(u.getUser_id(), u);
					}
					else {
						// 只显示自己
						if (u.getUser_id().equals(currentUser.getId())) {
							allUsers.put(u.getUser_id(), u);
						}
					}
				}
			}
			// This changes the local parameter, so only this group's descendants become visible,
			// not its siblings.
			parentVisiable = true;
		}
		
		// add children
		if (g.getGroup_subs() != null) {
			for (GroupInfo group : g.getGroup_subs()) {
				collectGroupUsers(group, allUsers, parentVisiable);
			}
		}
	}
	
	/**
	 * Rebuilds allItems by type. Types 8, 9 and 16 list the visible groups, a personal entry and,
	 * for a type 8 draft job, the projects. Type 18 lists the groups and users collected from the
	 * crm special group, groups first. Any other type lists contactList.
	 */
	private void loadItems() {
		allItems.clear();
		
		
		// disable_create_private_job set to "1" removes both the personal entry and private
		// projects; a missing company info or config keeps them.
		boolean disableCreatePrivate = false;
		if (currentUser.getCom_info() != null
				&& currentUser.getCom_info().getExt_config() != null
				&& currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
			disableCreatePrivate = true;
		}
		
		if (chooseType == 8 || chooseType == 9 || chooseType == 16) {
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
	        collectVisibleGroups(GroupDataService.getInstance().getCompanyGroupInfo(), groups, false);
	        allItems.addAll(groups);
	        
			if (!disableCreatePrivate) {
				GroupInfo group = new GroupInfo();
				group.setGroup_name("个人");
				allItems.add(group);
			}
			
			if (chooseType == 8 && jobId.equals("")) {
				ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
				if (projects != null) {
					for (ProjectItemContent item : projects) {
						
						if (!item.checkIsPrivateProject()) {
							allItems.add(item);
						}
						else {
							if (!disableCreatePrivate) {
								allItems.add(item);
							}
						}
					}
				}
			}
		}
		else if (chooseType == 18) {
			HashMap<String, GroupUser> allUsers = new HashMap<String, GroupUser>();
			GroupInfo cg = GroupDataService.getInstance().getSpecialGroup("crm");
        	
			if (cg != null) {
				collectGroupUsers(cg, allUsers, false);
			}
			
			allItems.addAll(allUsers.values());
		}
		else {
			allItems.addAll(contactList);
			if (chooseType != 17) {
				searchResults.clear();
			}
		}
	}
	
	/**
	 * Same visibility rule as collectGroupUsers, but gathers only groups, in depth-first
	 * pre-order, so a parent always comes before its children.
	 */
	private void collectVisibleGroups(GroupInfo g, ArrayList<GroupInfo> groups, boolean parentVisiable) {
		if (g == null) {
			return;
		}
		
		if (parentVisiable
				|| g.getParentUserRole(currentUser.getId(), true) != null) {
			groups.add(g);
			parentVisiable = true;
		}
		
		if (g.getGroup_subs() != null) {
			for (GroupInfo group : g.getGroup_subs()) {
				collectVisibleGroups(group, groups, parentVisiable);
			}
		}
	}
	
	/**
	 * Confirms choosing oneself as approver; confirm returns both lists under result code 52, and
	 * cancel leaves the screen open.
	 */
	public void confirmSetSelfApprover(final ArrayList<GroupUser> newApprovers, final ArrayList<GroupUser> previousApprovers) {
		DialogHelper.createTitledDialog(this, "确定将自己设为审批人?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_APPROVER_NEW_LIST_KEY", newApprovers);
				intent.putParcelableArrayListExtra("INTENT_APPROVER_OLD_LIST_KEY", previousApprovers);
				setResult(52, intent);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Case-insensitive substring filter over allItems; an empty keyword copies every item. Users
	 * match on nickname, email or phone and are added at most once. Groups match on their name.
	 * Projects match on their title or on a group label: the owning group's name, or "跨部门项目" or
	 * "个人" for projects without a group. E.g. keyword "ab" keeps a project titled "Lab".
	 */
	public void filterItems(String keyword) {
		searchResults.clear();
		
		if (keyword.equals("")) {
			searchResults.addAll(allItems);
		}
		else {
			for (Object item : allItems) {
				if (item instanceof GroupUser) {
					GroupUser user = (GroupUser)item;
					if (user.getNickname().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					}
					else if (user.getEmail().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					}
					else if (user.getPhone().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(user);
					}
				}
				else if (item instanceof GroupInfo) {
					GroupInfo group = (GroupInfo)item;
					if (group.getGroup_name().toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(group);
					}
				}
				else if (item instanceof ProjectItemContent) {
					ProjectItemContent project = (ProjectItemContent)item;
					String groupStr = "";
					if (!project.getFrom_group_id().equals("")) {
						GroupInfo g = GroupDataService.getInstance().findGroupInfo(project.getFrom_group_id());
						if (g != null) {
							groupStr = g.getGroup_name();
						}
					}
					else {
						if (project.getIs_crossdep().equals("true")) {
							groupStr = "跨部门项目";
						}
						else {
							groupStr = "个人";
						}
					}
					if (project.getTitle().toLowerCase().contains(keyword.toLowerCase())
							|| groupStr.toLowerCase().contains(keyword.toLowerCase())) {
						searchResults.add(project);
					}
				}
			}
		}
		
		mixedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Type 17 as-you-type filter over the GroupDataService projects by title. A running server
	 * search is cancelled and its loader replaced by the list, and searchDone is reset. Then,
	 * e.g., text "plan" with no local match shows both the header and the footer, and with matches
	 * only the footer.
	 */
	public void searchProjectsLocal(String keyword) {
		
		searchResultEmptyHint.setVisibility(View.INVISIBLE);
		
		if (projectSearchTask != null) {
			projectSearchTask.cancel(true);
			projectSearchTask = null;
			searchWaitLoading.setVisibility(View.GONE);
			searchList.setVisibility(View.VISIBLE);
			searchMoreController.showIdle();
		}
		
		searchDone = false;
		
		searchResults.clear();
		
		ArrayList<ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
		
		for (ProjectItemContent item : projects) {
			if (item.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
				searchResults.add(item);
			}
		}
		
		updateSearchHeadVisible(keyword);
	}
	
	/**
	 * Returns the id of the first selected group, in HashSet order, whose parent is unknown or not
	 * selected; for one connected selected subtree that is its root. Returns "" when no group is
	 * selected.
	 */
	private String findTopGroupId() {
		for (Object item : selectedItems) {
			if (item instanceof GroupInfo) {
				GroupInfo g = (GroupInfo)item;
				
				GroupInfo g2 = GroupDataService.getInstance().findGroupInfo(g.getParent_id());
				if (g2 == null || !selectedItems.contains(g2)) {
					return g.getGroup_id();
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Runs a ToggleTask for groupId behind a submitting dialog. On success it stores the returned
	 * crm module in UserSession, refreshes group data and finishes; on failure only the dialog is
	 * dismissed.
	 */
	public void setCrmGroup(final String groupId, final boolean autoClose) {
		NetTask task = new ToggleTask(groupId, autoClose);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(result, ChooseOrganizationActivity.this, false)) {
					
					GroupsHelper.showToast("设置成功", 10);
					ChangeCrmGroupResultContent r = (ChangeCrmGroupResultContent)result;
					UserSession.setCrmModule(r.getData().getModule_crm());
					GroupDataService.getInstance().refreshGroupData();
					finish();
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Reads every intent extra before initViews, which branches on chooseType, jobId and groupId5,
	 * then seeds selectedItems for the types that start with a selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_organization);
		chooseType = getIntent().getIntExtra(
				"INTENT_CHOOSE_ORGANIZATION_KEY", 0);

		groupId5 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		groupList = (ArrayList<GroupInfo>) getIntent().getSerializableExtra(
				"INTENT_GROUP_LIST_KEY");
		
		userList = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");
		
		jobCycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		
		jobVisible = getIntent().getStringExtra("INTENT_JOB_VISIBLE_KEY");
		flowLogic = (ExcelAppModuleContent.ApproverReferenceContent)getIntent().getSerializableExtra(
				"INTENT_FLOW_LOGIC_KEY");
		// A missing or empty visibility extra defaults to "group_all".
		if (jobVisible == null || jobVisible.equals("")) {
			jobVisible = "group_all";
		}
		
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
		
		shareFile = (GroupFileContent) getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
		shareText = getIntent().getStringExtra("INTENT_SHARE_TEXT_KEY");
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		msgFileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		msgFileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		msgFileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");

		editGroupPermission = getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
		if (editGroupPermission == null) {
			editGroupPermission = "";
		}
		
		editProjectPermission = getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
		if (editProjectPermission == null) {
			editProjectPermission = "";
		}
		
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");
		if (projectId == null) {
			projectId = "";
		}
		
		// Types 5, 11 and 18 move the caller's users into selectedItems and empty userList, so
		// afterwards isInUserList matches nobody and every one of them can be deselected.
		if (chooseType == 5
				|| chooseType == 11
				|| chooseType == 18) {
			if (userList != null) {
				selectedItems.addAll(userList);
				userList.clear();				
			}
		} 
		else if (chooseType == 13
				|| chooseType == 14) {
			
			// groupId5 is parsed as an index here: "2" preselects userList[2] and records it as
			// the old approver, and a non-number parses to 0. That approver is then removed from
			// the contactList candidates, though it stays selected.
			if (userList != null && !groupId5.equals("")) {
				int pos = GroupsHelper.parseIntOr(groupId5, 0);
				selectedItems.add(userList.get(pos));
				oldApprovers.add(userList.get(pos));
			}
			
			if (userList != null) {
				contactList.addAll(userList);
				if (!oldApprovers.isEmpty()) {
					contactList.remove(oldApprovers.get(0));
				}
			}
		}
		else if (chooseType == 12 || chooseType == 33) {
			// The group list extra is read again here to preselect groups for types 12 and 33.
			ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>)getIntent().getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if (groups != null) {
				selectedItems.addAll(groups);
			}
		}
		
		initViews();
		loadCustomerTemplates();
		
		// Type 10 gets an add-department row under the tree.
		if (chooseType == 10) {
			addNewGroupFooter();
		}
		
		// Starts as RESULT_CANCELED until a branch sets a result.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Handles request codes 44 and 36. For 44, a returned cross-department project clears
	 * groupId5, and a cancel on a draft with no group or project, when private jobs are disabled,
	 * falls back to the group getGroupIdOfUser returns for the current user. Either way a
	 * RESULT_OK Intent with group, project and visibility is staged, and type 8 finishes so it
	 * reaches its caller. For 36, the returned group and project replace the current ones.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 44) {
			if (resultCode == RESULT_OK) {
				projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				
				ProjectItemContent p = GroupDataService.getInstance().findProject(projectId);
				if (p != null && p.getIs_crossdep().equals("true")) {
					groupId5 = "";
				}
			}
			else if (resultCode == RESULT_CANCELED && requestCode == 44) {
                if (jobId.equals("") && groupId5.equals("") && projectId.equals("") 
                        && currentUser.getCom_info() != null
                        && currentUser.getCom_info().getExt_config() != null
                        && currentUser.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
                    groupId5 = GroupsHelper.getGroupIdOfUser(currentUser.getId());
                }
            }
			
			if (chooseType == 5) {
				refreshChooseView();
			}
			
	        Intent intent = new Intent();
	        intent.putExtra("INTENT_GROUP_ID_KEY", groupId5);
	        intent.putExtra("INTENT_PROJECT_ID_KEY", projectId);
	        intent.putExtra("INTENT_JOB_VISIBLE_KEY", jobVisible);
	        setResult(RESULT_OK, intent);
	        
	        if (chooseType == 8) {
	        	finish();
	        }
		}
		else if (requestCode == 36) {
			// Both RESULT_OK and result code 3 are accepted; a missing project extra means no
			// project.
			if (resultCode == RESULT_OK || resultCode == 3) {
				groupId5 = data.getStringExtra("INTENT_GROUP_ID_KEY");
				
				String pid = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				
				if (pid != null) {
					projectId = pid;
				}
				else {
					projectId = "";
				}

				refreshChooseView();
				returnJobResult();
			}
		}
	}

	/**
	 * Adds the picked users to group groupId5 for chooseType 4. On success each user is cloned
	 * with role 0 into the local group, and if the current user was among them connectTcp runs and
	 * projects are requested again.
	 */
	public class AddGroupUsersTask extends AsyncTask<Void, Void, Void> {
		private BaseContent response;
		String note = "";
		private ProgressDialog dialog = null;
		private boolean includesSelf = false;
		private ArrayList<GroupUser> users;

		AddGroupUsersTask(ArrayList<GroupUser> users) {
			this.users = users;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (users == null || users.size() == 0)
				return null;
			// Pipe-joined ids, e.g. users a and b give "a|b"; includesSelf is set along the way.
			String user_ids = "";
			for (GroupUser u : users) {

				user_ids += u.getUser_id();
				if (users.indexOf(u) < users.size() - 1)
					user_ids += "|";
                if(u.getUser_id().equals(currentUser.getId())) {
                	includesSelf = true;
				}
			}

			response = GroupApi.addGroupMembers(currentUser.getId(),
					currentUser.getToken(), groupId5, user_ids, false);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {
                GroupInfo g = GroupDataService.getInstance().getCompanyGroupInfo();
                for(GroupUser u: users){
                    GroupUser user2 = (GroupUser) u.clone();
                    user2.setUser_role(0);
                    GroupDataService.getInstance().addGroupUserToGroup(user2, groupId5);
                }
                if(includesSelf) {
                    GroupDataService.getInstance().connectTcp();
                    GroupDataService.getInstance().requestProjects().executeTask();
                }

                GroupDataService.getInstance().setCompanyGroupInfo(g);

				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);

			}
           else {
                // Error code "60042" shows the member-limit dialog instead of the generic toast.
                if(response!=null && response.getErrorcode().equals("60042")) {
                    GroupsHelper.showMemberLimitDialog(ChooseOrganizationActivity.this);
                }
                else {
                    GroupsHelper.showToast("添加成员失败", 10);
                }
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Makes the picked users company managers. On success each id is recorded on currentUser and
	 * the session is saved before the screen closes.
	 */
	public class AddOrganizationManagersTask extends AsyncTask<Void, Void, Void> {
		private BaseContent response;
		String note = "";
		private ProgressDialog dialog = null;
		private ArrayList<GroupUser> users;

		AddOrganizationManagersTask(ArrayList<GroupUser> users) {
			this.users = users;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (users == null || users.size() == 0)
				return null;
			String user_ids = "";
			// Index-based join: ids a, b, c give "a|b|c".
			for (int i = 0; i < users.size(); i++) {
				user_ids += users.get(i).getUser_id();
				if (i < users.size() - 1)
					user_ids += "|";
			}

			response = GroupApi.setOrCancelCompanyManager("set", currentUser.getId(),
					currentUser.getToken(), currentUser.getCom_info().getId(), user_ids);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, ChooseOrganizationActivity.this, false)) {

				for(GroupUser u: users){
					currentUser.addOrganizationManager(u.getUser_id());
				}

				UserSession.saveCurrentUser(ChooseOrganizationActivity.this);

				IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
			} else {
				GroupsHelper.showToast("添加成员失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(ChooseOrganizationActivity.this,
					"提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Flat, selectable list of contactList for chooseType 5. A tap adds or removes a user in
	 * selectedItems and in the token bar together; users in userList show a hint and cannot be
	 * toggled, and disabled users ignore taps.
	 */
	public class ContactSelectAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		public class ContactViewHolder {
			ImageView avatar;
			TextView name;
			TextView info;
			ImageView selectIcon;
			TextView selectHint;
		}

		/**
		 * Removes the first selected user with the same id. The loop breaks right after remove, so
		 * the HashSet is never iterated again after it has been changed.
		 */
		public void removeSelectedUser(GroupUser user) {
			for (Object item : selectedItems) {
				if (item instanceof GroupUser) {
					GroupUser user2 = (GroupUser) item;
					if (user2.getUser_id().equals(user.getUser_id())) {
						selectedItems.remove(user2);
						break;
					}
				}
			}
		}

		/**
		 * Does nothing unless the flat list is visible, which refreshChooseView allows only when a
		 * group is set.
		 */
		public void deselectUser(GroupUser user) {
			if (memberList.getVisibility() == View.VISIBLE) {
				removeSelectedUser(user);
				notifyDataSetChanged();
			}
		}

		public View buildItemView(int position, View v) {
			ContactViewHolder holder = null;
			if ((v != null) && (v.getTag() == null)) {
				holder = (ContactViewHolder) v.getTag();
			} else {
				v = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ContactViewHolder();

				holder.name = (TextView) v.findViewById(R.id.contact_name);
				holder.info = (TextView) v.findViewById(R.id.contact_info);

				holder.avatar = (ImageView) v.findViewById(R.id.contact_avatar);
				holder.selectIcon = (ImageView) v
						.findViewById(R.id.contact_select_icon);
				holder.selectHint = (TextView) v
						.findViewById(R.id.contact_select_hint);

				v.setTag(holder);
			}

			GroupUser user = (GroupUser) getItem(position);
			holder.name.setText(user.getNickname());

			ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar,
					DefaultBitmaps.getAvatarNull(), imageCache);
			
			holder.selectHint.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			// Users already present show the hint instead of the checkbox; the icon image is still
			// set below but stays invisible.
			if (isInUserList(user)) {
				holder.selectHint.setVisibility(View.VISIBLE);
				holder.selectIcon.setVisibility(View.INVISIBLE);
			}
			else {
				holder.selectIcon.setVisibility(View.VISIBLE);
			}
			
			if (isInSelected(user)) {
				holder.selectIcon
						.setImageResource(R.drawable.icon_contact_select);
			} else {
				holder.selectIcon
						.setImageResource(R.drawable.icon_contact_unselect);
			}

			return v;
		}

		@Override
		public int getCount() {
			if (contactList == null) {
				return 0;
			}

			return contactList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup root) {
			return buildItemView(position, v);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			Object item = getItem(pos);
			if (item instanceof GroupUser) {
				GroupUser user = (GroupUser)item;
				
				if (user.isDisable()){
					return;
				}
				
				// The tapped row's icon is updated directly through its holder instead of
				// notifying the adapter.
				ContactViewHolder holder = (ContactViewHolder)v.getTag();
				
				// A user already in userList cannot be added; tapping a selected user removes both
				// its token and its selection.
				if (!isInSelected(user) && !isInUserList(user)) {
					addTokenForUser(user);
					selectedItems.add(user);
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_select);
				} else {
					if (isInSelected(user)) {
						tokenView.removeToken(user.getUser_id());
						removeSelectedUser(user);
						holder.selectIcon
								.setImageResource(R.drawable.icon_contact_unselect);
					}
				}
			}
		}
	}

	/**
	 * Rows for project search results in the type 17 overlay; tapping a row opens that project's
	 * detail page.
	 */
	public class ProjectResultAdapter extends BaseAdapter {

		public class ProjectViewHolder {
			RelativeLayout root;
			LinearLayout collectRoot;
			TextView progressText;
			TextView numText;
			TextView nameText;
			TextView groupNameText;
			TextView percentText;
		}

		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int pos) {
			return searchResults.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup root) {

			ProjectViewHolder holder = null;
			if (v == null) {
				v = getLayoutInflater().inflate(
						R.layout.listarray_group_project_list, null);
				holder = new ProjectViewHolder();
				holder.root = (RelativeLayout) v.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout) v
						.findViewById(R.id.project_collect_root);
				holder.progressText = (TextView) v
						.findViewById(R.id.project_progress_text);
				
				holder.nameText = (TextView) v
						.findViewById(R.id.project_name);
				holder.percentText = (TextView) v
						.findViewById(R.id.project_progress_percent);
				holder.numText = (TextView) v
						.findViewById(R.id.project_num_text);
				holder.groupNameText = (TextView) v.findViewById(R.id.group_name);
				v.setTag(holder);
			} else {
				holder = (ProjectViewHolder) v.getTag();
			}

			final ProjectItemContent project = (ProjectItemContent) getItem(pos);
			holder.nameText.setText(project.getTitle());
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openProjectDetail(
							ChooseOrganizationActivity.this, project.getId());
				}
			});

			holder.collectRoot.setVisibility(View.GONE);

			// Archived projects ("1") show the archived label as progress and hide the percent and
			// the counts.
			if (project.getIs_archive().equals("1")) {
				holder.collectRoot.setVisibility(View.GONE);
				holder.percentText.setVisibility(View.GONE);
				holder.numText.setVisibility(View.GONE);
				holder.progressText.setText("已归档");
			} else {
				holder.percentText.setVisibility(View.VISIBLE);
				holder.numText.setVisibility(View.VISIBLE);
				
				// Non-numeric progress shows as 0, and the counts read complete/total, e.g. 3/10.
				int progress = GroupsHelper.parseIntOr(
						project.getProgress(), 0);
				holder.progressText.setText(""
						+ progress);
				holder.numText.setText(
						project.getComplete_count() + "/"
								+ project.getTotal_count());
			}
			
			// Builds a small HTML line: the owner string in grey for cross-department projects,
			// then a red or grey status for the two status texts checked. An empty string hides
			// the line.
			String str = "";
			
			if (project.getIs_crossdep().equals("true")) {
				str += "<font color=#AAAAAA>"
						+ project.getOwnerString() + "&nbsp&nbsp</font>";
			}
			if (project.getProjectStatusText().equals("延期")) {
				str += "<font color=#FE6363>延期</font>";
			}
			else if (project.getProjectStatusText().equals("未开始")) {
				str += "<font color=#AAAAAA>未开始</font>";
			}

			if (str.equals("")) {
				holder.groupNameText.setVisibility(View.GONE);
			} else {
				holder.groupNameText.setVisibility(View.VISIBLE);
				holder.groupNameText.setText(Html.fromHtml(str));
			}
			
			return v;
		}

	}

	/**
	 * Search overlay rows over searchResults, which can mix users, groups and projects; each kind
	 * has its own bind method.
	 */
	public class MixedListAdapter extends BaseAdapter {

		public class ItemViewHolder {
			ImageView avatar;
			TextView name;
			TextView info;
			ImageView selectIcon;
			RelativeLayout front;
			TextView selectHint;
			TextView operateHint;
		}
		
		/**
		 * Selection state lives in organizationAdapter: the icon reads isSelected and a tap calls
		 * setUserSelectedById. Users the adapter reports as initial items are locked and show the
		 * select hint in type 5 or the operate hint otherwise.
		 */
		private void bindUser(final ItemViewHolder holder, final GroupUser user) {
			
			holder.info.setVisibility(View.VISIBLE);
			holder.name.setText(user.getNickname());
			
			holder.info.setText(user.getGroup_hint());
			
			ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar,
					DefaultBitmaps.getAvatarNull(), imageCache);
			
			holder.selectHint.setVisibility(View.GONE);		
			holder.operateHint.setVisibility(View.GONE);
			// 禁选
			if (organizationAdapter.isInitialItem(user)) {
				holder.selectIcon.setVisibility(View.GONE);
				if (chooseType == 5) {
					holder.selectHint.setVisibility(View.VISIBLE);
				}
				else {
					holder.operateHint.setVisibility(View.VISIBLE);
				}
				
				// Replaces any listener left on a recycled row with a no-op.
				holder.front.setOnClickListener(new GroupsHelper.NoopClickListener());
			}
			else {
				holder.selectIcon.setVisibility(View.VISIBLE);
				
				if (organizationAdapter.isSelected(user)) {
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_select);
				} else {
					holder.selectIcon
							.setImageResource(R.drawable.icon_contact_unselect);
				}
				holder.front.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (organizationAdapter.isSelected(user)) {
							holder.selectIcon
									.setImageResource(R.drawable.icon_contact_unselect);
							organizationAdapter.setUserSelectedById(user.getUser_id(), false);
						} else {
							holder.selectIcon
									.setImageResource(R.drawable.icon_contact_select);
							organizationAdapter.setUserSelectedById(user.getUser_id(), true);
						}
					}
				});
			}
		}
		
		/**
		 * Groups show a checkbox only in type 18, and only when the current user manages or is
		 * above the group; a tap always goes to onItemChosen as a search tap.
		 */
		private void bindGroup(ItemViewHolder holder, final GroupInfo group) {
			
			
			if (chooseType == 18) {
				if (group.isCurGroupManagerOrUpGroupMem(currentUser.getId())) {
					holder.selectIcon.setVisibility(View.VISIBLE);
					if (organizationAdapter.isSelected(group)) {
						holder.selectIcon
								.setImageResource(R.drawable.icon_contact_select);
					} else {
						holder.selectIcon
								.setImageResource(R.drawable.icon_contact_unselect);
					}
				}
				else {
					holder.selectIcon.setVisibility(View.GONE);
				}
			}
			else {
				holder.selectIcon.setVisibility(View.GONE);
			}
				
			holder.info.setVisibility(View.GONE);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			
			holder.name.setText(group.getGroup_name());

			ImageLoader.getInstance().displayDisk(group.getGroup_pic(),
					holder.avatar, DefaultBitmaps.getGroupDefaultHead(), imageCache);

			holder.front.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					onItemChosen(group, true);
				}
			});
		}
		
		/**
		 * Projects never show a checkbox; a tap goes to onItemChosen as a search tap.
		 */
		private void bindProject(ItemViewHolder holder, final ProjectItemContent project) {
			holder.selectIcon.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.name.setText(project.getTitle());
			holder.avatar.setImageResource(R.drawable.ic_project_big);

			holder.front.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					onItemChosen(project, true);
				}
			});
		}

		@Override
		public int getCount() {
			if (searchResults == null) {
				return 0;
			}

			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			if (searchResults == null) {
				return null;
			}

			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the tag holder, and each bind method resets the holder fields
		 * it uses, since a row can change kind.
		 */
		@Override
		public View getView(int position, View v, ViewGroup root) {
			ItemViewHolder holder = null;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ItemViewHolder();

				holder.avatar = (ImageView) v.findViewById(R.id.contact_avatar);
				holder.name = (TextView) v.findViewById(R.id.contact_name);
				holder.info = (TextView) v.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView) v
						.findViewById(R.id.contact_select_icon);

				holder.front = (RelativeLayout) v.findViewById(R.id.front);
				
				holder.selectHint = (TextView) v
						.findViewById(R.id.contact_select_hint);
				
				holder.operateHint = (TextView) v
						.findViewById(R.id.contact_operate_hint);
				
				v.setTag(holder);
			} else {
				holder = (ItemViewHolder) v.getTag();
			}

			Object item = getItem(position);
			if (item instanceof GroupUser) {
				bindUser(holder, (GroupUser)item);
			}
			else if (item instanceof GroupInfo) {
				bindGroup(holder, (GroupInfo)item);
			}
			else if (item instanceof ProjectItemContent) {
				bindProject(holder, (ProjectItemContent)item);
			}
			
			return v;
		}
	}

	/**
	 * Tokens are de-duplicated by user id, the id each token is kept under.
	 */
	public void addTokenForUser(GroupUser user) {
		if (!tokenView.hasToken(user.getUser_id())) {
			EditTokenView.TokenItem t = new EditTokenView.TokenItem();
			t.setName(user.getNickname());
			// The tag keeps the GroupUser itself; the token listener callbacks cast it back.
			t.setTag(user);
			t.setId(user.getUser_id());
			tokenView.addToken(t);
		}
	}
	
	/**
	 * Footer row under the type 10 tree that starts department creation through openAddGroup.
	 */
	private void addNewGroupFooter() {
		View v = getLayoutInflater().inflate(
				R.layout.listarray_organization_add_new_group_item, null, false);
		TextView text = (TextView) v.findViewById(R.id.add_new_group);
		text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddGroup();
			}
		});
		treeView.addFooterView(v);
	}
	
	/**
	 * The click handler matches the label text; the cancel entry only closes the dialog. Both
	 * create calls pass an empty group id, and the boolean marks a cross-department project.
	 */
	public void showProjectTypeDialog() {
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");
		
		final CharSequence[] items2 = items
				.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(items2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();
				if (items2[position].equals("部门内项目")) {
					ActivityLauncher.openCreateProject(ChooseOrganizationActivity.this, "", false);
				}
				else if (items2[position].equals("跨部门项目")) {
					ActivityLauncher.openCreateProject(ChooseOrganizationActivity.this, "", true);
				}
			}
		}).setTitle("请选择").create().show();
	}
	
	/**
	 * The user is deselected in organizationAdapter only on confirm; cancel leaves the selection
	 * unchanged.
	 */
	public void confirmRemoveUser(final GroupUser user) {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "确定移除"
			+ "\"" + user.getNickname() + "\"" + "?");

	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			organizationAdapter.setUserSelectedById(user.getUser_id(), false);
		}
	}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		
		}
	}).create().show();
	}
	
	/**
	 * Creates a job from a chat message (msgId) with the given owners. It targets the other user
	 * when groupId5 is empty and the group otherwise, and the deadline is one hour from now as
	 * "yyyy-MM-dd HH:mm", e.g. created 23:30 gives 00:30 of the next day. The message file is
	 * attached when msgFileUrl is set, and the current user is the only cc entry. The dialog opens
	 * in onPrepare and closes in onFinish.
	 */
	public void submitNewJob(ArrayList<String> userIds) {
		
		final ProgressDialog dialog = DialogUtils
				.createTitledProgressDialog(ChooseOrganizationActivity.this, "");
		dialog.setTitle("提交中...");
		dialog.setCancelable(false);
		
		String contentType = "";
		if (groupId5.equals("")) {
			contentType = "another_user_id";
		}
		else {
			contentType = "from_group_id";
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
		String deadline = format.format(calendar.getTime());
		
		CreateAndModifyTask.FileContent file = null;
		if (msgFileUrl != null) {
			file = new CreateAndModifyTask.FileContent(msgFileUrl, msgFileLength);
		}
		
		ArrayList<String> cc = new ArrayList<String>();
		cc.add(currentUser.getId());
		
		CreateAndModifyTask task = new CreateAndModifyTask("", contentType, groupId5, msgId
				, jobContent, deadline, file, msgFileId, userIds, cc
				, null, new CreateAndModifyTask.TaskCallback() {
					@Override
				public void onUploadListFailed(
						ArrayList<CreateAndModifyTask.FileContent> failed) {
					
				}

				@Override
				public void onTaskCreated(JobItemContent job) {
					
					IKanApplication.finishActivityDelayed(ChooseOrganizationActivity.this);
					GroupsHelper.showJobCreatedToast(job.getId());
				}

				@Override
				public void onPrepare() {
					if (dialog != null) {
						dialog.show();
					}
				}

				@Override
				public void onFileUploaded(String fileId, String fileUrl) {
					
				}

				@Override
				public void onFinish() {
					if (dialog != null) {
						dialog.cancel();
					}
				}

				@Override
				public void onFileFailed(
						CreateAndModifyTask.FileContent file) {
				}
		});
		
		task.executeAsync();
	}

	/**
	 * Tree taps are not search taps, so isAttentionClick is false.
	 */
	@Override
	public void onNodeClick(TreeNode<Object> node) {
		onItemChosen(node.getValue(), false);
	}

	/**
	 * For types 3, 5 and 11 a change in the tree's selection adds or removes the user's token, and
	 * the node value is cast to GroupUser. In type 18 a selection returns at once.
	 */
	@Override
	public void onSelectionChanged(TreeNode<Object> node, boolean isSelected) {
		if (chooseType == 3 || chooseType == 5 || chooseType == 11) {
			GroupUser user = (GroupUser) node.getValue();
			if (isSelected) {
				addTokenForUser(user);
			}
			else {
				tokenView.removeToken(user.getUser_id());
			}
		}
		else if (chooseType == 18) {
			returnChosen(node.getValue());
		}
	}

	/**
	 * Only project nodes respond to the collect action.
	 */
	@Override
	public void onCollectClick(TreeNode<Object> node, GroupSelectAdapter.ViewHolder holder) {
		Object object = node.getValue();
		if (object instanceof ProjectItemContent) {
			collectProject((ProjectItemContent) object);
		}
	}

	/**
	 * Header and footer are added here, before initViews calls setAdapter on searchList. A tap on
	 * the footer runs a server search for the current text, and both rows start hidden.
	 */
	public void setupSearchHeaderFooter(ListView listView) {
		View headView = getLayoutInflater().inflate(R.layout.search_result_head, null);
		View footView = getLayoutInflater().inflate(R.layout.search_result_foot, null);
		searchResultHeadView = headView.findViewById(R.id.search_result_head_root);
		searchResultFootView = footView.findViewById(R.id.search_result_foot_root);
		listView.addHeaderView(headView); 
		listView.addFooterView(footView);
		
		searchResultFootView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupsHelper.hideKeyboard(ChooseOrganizationActivity.this, searchEdit);
				searchProjects(searchEdit.getText().toString());
			}
		});
		
		setHeadVisible(false);
		setFooterVisible(false);
	}
	
	/**
	 * Hides the row by setting its height to 0 and shows it at 50 dp, so it keeps its place in the
	 * list; the cast needs RelativeLayout params on the view.
	 */
	public void setFooterVisible(boolean isVisiable) {
		if (searchResultFootView != null) {
			RelativeLayout.LayoutParams params = 
					(RelativeLayout.LayoutParams)searchResultFootView.getLayoutParams();
			params.height = (isVisiable) ? GroupsHelper.dpToPx(50.0F) : 0;
			searchResultFootView.setLayoutParams(params);
		}
	}
	
	public void setHeadVisible(boolean isVisiable) {
		if (searchResultHeadView != null) {
			RelativeLayout.LayoutParams params = 
					(RelativeLayout.LayoutParams)searchResultHeadView.getLayoutParams();
			params.height = (isVisiable) ? GroupsHelper.dpToPx(50.0F) : 0;
			searchResultHeadView.setLayoutParams(params);
		}
	}
	
	/**
	 * After a successful server search, or with empty text, both rows hide. Otherwise the footer
	 * shows, and the header shows only when nothing matched locally, e.g. "abc" with 0 local
	 * matches shows both.
	 */
	public void updateSearchHeadVisible(String keyword) {
		if (searchDone || keyword.length() == 0) {
			setHeadVisible(false);
			setFooterVisible(false);
		}
		else {
			if (searchResults.size() > 0) {
				setHeadVisible(false);
			}
			else {
				setHeadVisible(true);
			}
			setFooterVisible(true);
		}
		
		projectResultAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs the template load at startup; a null result is ignored and no other code in this
	 * activity waits for it.
	 */
	public void loadCustomerTemplates() {
		
		NetTask task = new CustomerTemplateTask();
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				if (result != null) {
					CustomerTemplateListContent r = (CustomerTemplateListContent)result;
					GroupDataService.getInstance().saveProjectCustomItems(r.getExt_info());
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Back first closes an open search overlay; only when the overlay is closed does the key reach
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchCover.getVisibility() == View.VISIBLE) {
				searchCover.setVisibility(View.GONE);
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first call builds the GroupSelectAdapter for chooseType with its starting selection and
	 * item list, then attaches it to treeView; later calls refresh it. Both paths then update the
	 * visibility toggle and rebuild allItems.
	 */
	@Override
	public void onCurrentUserChanged(boolean loginChange) {
		if (organizationAdapter == null) {
			
			if (chooseType == 1) {
				// Passes the list getChildGroups returns with the group itself appended; an
				// unknown groupId5 passes null.
				ArrayList<GroupInfo> myGroups = null;
				GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId5);
				if (group != null) {
					myGroups = group.getChildGroups();
					myGroups.add(group);
				}
				organizationAdapter = GroupSelectAdapter.create(this, this,
						null, chooseType, "", myGroups, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 8) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						null, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 9 || chooseType == 10 || chooseType == 16) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						null, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 2) {
				// Preselects the groups getBelongGroups returns for groupId5.
				ArrayList<GroupInfo> myGroups = GroupDataService.getInstance().getCompanyGroupInfo().getBelongGroups(groupId5);

				selectedItems.addAll(myGroups);
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 29) {
				if (groupList != null) {
					selectedItems.addAll(groupList);
				}
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 21) {
				GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId5);
				if (groupInfo != null) {
					selectedItems.add(groupInfo);
				}
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 31) {
				if (groupList != null) {
					selectedItems.addAll(groupList);
				}
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 12 || chooseType == 33) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 3) {
				// An unknown group resets groupId5 to "", so a later confirm starts a chat rather
				// than calling createGroup.
				GroupInfo g = GroupDataService.getInstance().findGroupInfo(groupId5);
				if (g != null) {
					organizationAdapter = GroupSelectAdapter.create(this, this,
							selectedItems, chooseType, groupId5, g.getGroup_users(), imageCache,
							flowLogic);					
				}
				else {
					groupId5 = "";
					organizationAdapter = GroupSelectAdapter.create(this, this,
							selectedItems, chooseType, "", userList, imageCache,
							flowLogic);
				}
			}
			else if (chooseType == 5) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, groupId5, userList, imageCache,
						flowLogic);
			}
			else if (chooseType == 11) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, groupId5, userList, imageCache,
						flowLogic);
			}
			else if (chooseType == 4) {
				// With no such department no adapter is made, organizationAdapter stays null, and
				// the next call tries this branch again.
				GroupInfo department = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(groupId5);
				if (department != null) {
					organizationAdapter = GroupSelectAdapter.create(this, this,
							selectedItems, chooseType, groupId5, department.getGroup_users(), imageCache,
							flowLogic);
				}
			}
			else if (chooseType == 6) {
				// Lists the users for the company's manager ids, looked up through getUserById.
				ArrayList<GroupUser> managers = new ArrayList<GroupUser>();
				for (String managerId : currentUser.getCom_info().getManagers()) {
					managers.add(GroupDataService.getInstance().getUserById(managerId));
				}
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", managers, imageCache,
						flowLogic);
			}
			else if (chooseType == 27) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", userList, imageCache,
						flowLogic);
			}
			else if (chooseType == 13 || chooseType == 14) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", contactList, imageCache,
						flowLogic);
			}
            else if (chooseType == 15) {
                // Preselects the group and its child groups.
                GroupInfo g = GroupDataService.getInstance().findGroupInfo(groupId5);
                if (g != null) {
                    selectedItems.add(g);
                    selectedItems.addAll(g.getChildGroups());
                }

                organizationAdapter = GroupSelectAdapter.create(this, this,
                        selectedItems, chooseType, "", null, imageCache,
                        flowLogic);

                treeView.setCollapsible(false);
            }
			else if (chooseType == 18) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						selectedItems, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else if (chooseType == 17) {
				organizationAdapter = GroupSelectAdapter.create(this, this,
						null, chooseType, "", null, imageCache,
						flowLogic);
				treeView.setCollapsible(false);
			}
			else {
				// Any other type gets the adapter with no selection and collapsible tree nodes.
				organizationAdapter = GroupSelectAdapter.create(this, this,
						null, chooseType, "", null, imageCache,
						flowLogic);
			}
			// Expansion for type 18 is applied before the adapter is attached.
			refreshCrmList();
			treeView.setAdapter(organizationAdapter);
		}
		else {
			organizationAdapter.refresh();
			refreshCrmList();
		}
		updateJobVisibleView();
		loadItems();
	}
	
		
	/**
	 * A company manager creates a department with an empty parent id. Otherwise the last group
	 * getManagerGroups returns becomes the parent, and with none the fail dialog is shown.
	 */
	private void openAddGroup() {
		if (currentUser.isOrganizationManager()) {
			ActivityLauncher.openCreateDepartment(this, "");
			return;
		}
		ArrayList<GroupInfo> mangerGroups = GroupDataService
				.getInstance().getCompanyGroupInfo()
				.getManagerGroups(currentUser.getId());
		if (mangerGroups.size() > 0) {
			ActivityLauncher.openCreateDepartment(this, mangerGroups.get(
					mangerGroups.size() - 1).getGroup_id());
		} else {
			showCreateGroupFailDialog();
		}
	}
	
	/**
	 * On success sets is_fav to "0" on the item, saves the project list and refreshes the tree; on
	 * failure only the dialog is dismissed.
	 */
	private void collectProject(final ProjectItemContent item) {
		NetTask task = new ProjectItemNetTask(item, false);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if (GroupsHelper.checkResponse(result, ChooseOrganizationActivity.this, false)) {
					
					item.setIs_fav("0");
					ArrayList<ProjectItemContent> projects = GroupDataService
							.getInstance().getProjects();
					GroupDataService.getInstance()
							.saveProjects(projects);
					
					organizationAdapter.refresh();
				}
			}
		});
		
		task.executeTask();
	}

}
