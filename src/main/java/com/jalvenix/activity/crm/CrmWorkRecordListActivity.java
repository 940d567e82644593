/*
 * Lists work records in a pull-to-refresh table, pages through them with a load-more footer, and
 * opens the create screen with prefilled ids. The filter mode and id come first from the launching
 * intent. Later, member and department picker results in onActivityResult rewrite filterType and
 * filterId, clear the list and call startRefresh. Records are requested only by loadRecords, which
 * the refresh listener and the footer call. loadRecords keeps at most one request in currentTask
 * and cancels the previous one before starting the next.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.adapter.WorkRecordAdapter;
import com.jalvenix.content.AllWorkRecordCountContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.PopupListHelper;
import com.jalvenix.custom.PullToRefreshUITableView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.TypedRequestTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map.Entry;

public class CrmWorkRecordListActivity extends GroupsBaseActivity {

	private LinearLayout titleLeftButton;
	private TextView titleLeftText;
	private LinearLayout titleRightButton;
	private TextView titleRightText;
	private PullToRefreshUITableView recordListView;
	private WorkRecordAdapter recordAdapter;
	private LoadMoreFooter loadMoreController;
	/**
	 * The only request in flight; loadRecords cancels and replaces it, so a refresh started during
	 * a next-page load supersedes that load.
	 */
	private TypedRequestTask currentTask = null;
	private int filterType; //0是客户，1是负责人，2是部门，3是全部（显示筛选栏）
	
	/**
	 * Null when the launching intent carries no such extra, since getStringExtra returns null for
	 * an absent key.
	 */
	private String filterId; //客户id、人id或部门id
	
	
	private RelativeLayout filterRootLayout;
	
	
	private RelativeLayout departmentFilterButton;
	private TextView departmentFilterText;
	private ImageView departmentFilterImage;
	
	private RelativeLayout memberFilterButton;
	private TextView memberFilterText;
	private ImageView memberFilterImage;
	
	/**
	 * userIds and groupIds are filled by loadFilterData, which appends to them without clearing.
	 */
	private ArrayList<String> userIds = new ArrayList<String>();
	private ArrayList<String> groupIds = new ArrayList<String>();
	/**
	 * Passed to the organization chooser as the current selection: null until the first department
	 * pick, "" after a member pick, otherwise a copy of filterId.
	 */
	private String selectedGroupId;
	/**
	 * Passed to the member picker as the current selection; after a member result it holds at most
	 * one user.
	 */
	private ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
	
	private PopupListHelper filterView;
	
	/**
	 * Builds the record list, title bar and filter bar; the filter buttons must be looked up
	 * before initFilters, which attaches their listeners. Nothing here calls loadRecords directly:
	 * records arrive only through the refresh listener and the footer.
	 */
	private void initViews()
	{
		recordListView = (PullToRefreshUITableView) findViewById(R.id.record_list);
		// Pull-to-refresh passes an empty cursor, which makes loadRecords fetch the first page and
		// replace the list rather than append.
		recordListView.setOnRefreshListener(new PullToRefreshUITableView.TableRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadRecords("");
			}
		});
		
		// The footer asks for the page after the last shown record, using the adapter's last
		// record time as the cursor.
		loadMoreController = new LoadMoreFooter(this, recordListView, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadRecords(recordAdapter.lastRecordTime());
			}
		});
		
		recordAdapter = new WorkRecordAdapter(this);
		recordListView.setAdapter(recordAdapter);
		recordListView.setSectionClass(SectionedAdapter.Section.class);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("工作记录");
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("新建");
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The create screen opens only when showFullUpgradeDialog returns true; otherwise
				// the click does nothing more.
				boolean hasCreateWorkRecordCRMPush = ResponseUtils
						.showFullUpgradeDialog(CrmWorkRecordListActivity.this, "");
				
				if(hasCreateWorkRecordCRMPush)
				{
					String groupId = "";
					String customerId = "";
					// Prefill rules: in customer mode the customer id is passed only if the
					// current user manages that customer; in department mode the group id is
					// passed only if the user is in the group; in modes 1 and 3 both values come
					// from static fields of SmartCoverActivity. For example, filterType 2 with a
					// group the user is not in opens the screen with both ids empty.
					if(filterType==0) //客户筛选
					{
						CustomerListContent.CustomerItemContent customerItemContent = GroupDataService.getInstance()
								.findCustomerById(filterId);
						if(customerItemContent!=null)
						{
							if(customerItemContent.isCustomerManager(currentUser.getId()))
							{
								customerId = filterId;
							}
						}
					}
					else if(filterType==2)
					{
						GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance()
								.findGroupInfo(filterId);
						
						if(groupInfo!=null){
							if(groupInfo.isUserInGroup(currentUser.getId()))
							{
								groupId = filterId;
							}
						}
						
						customerId = "";		
					}
					else
					{
						groupId = SmartCoverActivity.placeholderText;
						customerId = SmartCoverActivity.placeholderTitle;
					}
					
					ActivityLauncher.openCreateWorkRecord(CrmWorkRecordListActivity.this, groupId, customerId,
							"", "", "");
				}	
			}
		});
		
		recordListView.startRefresh();
		recordListView.setEmptyHintEnabled(true);
		
		departmentFilterButton =  (RelativeLayout) findViewById(R.id.filter_department_btn);
		departmentFilterText = (TextView) findViewById(R.id.filter_department_text);
		departmentFilterImage = (ImageView) findViewById(R.id.filter_department_img);
		memberFilterButton =  (RelativeLayout) findViewById(R.id.filter_member_btn);
		memberFilterText = (TextView) findViewById(R.id.filter_member_text);
		memberFilterImage = (ImageView) findViewById(R.id.filter_member_img);
		
		filterRootLayout = (RelativeLayout) findViewById(R.id.work_record_filter_root);
		// The department and member filter bar appears only in mode 3; other modes show a fixed
		// list.
		if(filterType==3)
		{
			filterRootLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			filterRootLayout.setVisibility(View.GONE);
		}
		
		initFilters();
	}
	
	@Override
	public void onCurrentUserChanged(boolean isSameUser) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Defaults to mode 0 when the extra is missing. It must be read before initViews, which
		// uses filterType to decide whether the filter bar is visible.
		filterType = getIntent().getIntExtra("INTENT_RECORD_LIST_TYPE_KEY", 0);
		filterId = getIntent().getStringExtra("INTENT_RECORD_LIST_ID_KEY");
		setContentView(R.layout.activity_crm_work_record_list);
		
		initViews();
	}
	
	private void clearSearchKeyword(String keyword)
	{
		
	}
	
	/**
	 * lastId is the paging cursor: "" reloads page one and replaces the list, any other value
	 * appends the next page.
	 */
	private void loadRecords(final String lastId)
	{
		// Cancels the old request so that only the newest load can deliver into the adapter.
		if(currentTask!=null)
		{
			currentTask.cancelTask();
			currentTask = null;
		}
		
		// The filter and cursor are fixed when the task is built, so filter changes made later do
		// not alter this request.
		currentTask = new TypedRequestTask(filterType, filterId, lastId);
		
		currentTask.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// A next-page load shows the footer spinner; a first-page load resets the footer
				// to idle.
				if(!lastId.equals(""))
				{
					loadMoreController.showLoading();
				}
				else
				{
					loadMoreController.showIdle();
				}
			}
			
			@Override
			public void onResult(BaseContent content) {
				if (ResponseUtils.checkResponse(content, CrmWorkRecordListActivity.this, false))
				{
					WorkRecordListContent recordContent = (WorkRecordListContent) content;
					// In mode 3 a non-empty first page stores the first record's creation time,
					// with count "0", in GroupDataService.
					if(filterType == 3 && lastId.equals("") && 
							!recordContent.getData().isEmpty())
					{
						AllWorkRecordCountContent recordCountContent = new AllWorkRecordCountContent();
						recordCountContent.setData("0");
						
						recordCountContent.setTime(recordContent.getData().get(0).getCreated());
						GroupDataService.getInstance().updateWorkRecordCount(recordCountContent);
					}
					
					// The first page replaces the adapter contents and ends the pull refresh;
					// later pages are appended.
					if(lastId.equals(""))
					{
						recordListView.setRefreshDone();
						recordAdapter.setRecords(recordContent.getData());
					}
					else
					{
						recordAdapter.appendRecords(recordContent.getData());
					}
					
					// Pages hold up to 20 records, so a shorter page means the end. A last page of
					// exactly 20 still shows load more once; the next tap returns 0 records and
					// sets the footer to idle.
					if(recordContent.getData().size() < 20 )
					{
						loadMoreController.showIdle();
					}
					else
					{
						loadMoreController.showLoadMore();
					}
					
				}
				else
				{
					// On failure, a first-page load only closes the pull header, while a next-page
					// load restores the load-more footer so the user can tap again.
					if(lastId.equals(""))
					{
						recordListView.cancelRefresh();
					}
					else
					{
						loadMoreController.showLoadMore();
					}
				}
			}
		});
		
		currentTask.executeTask();
	}

	
	
	/**
	 * Gathers every user across all groups into a map keyed by user id, so a user in several
	 * groups appears once (the last group seen wins). It then moves the current user to the front,
	 * sorts the list and copies the ids into userIds; the group ids are copied into groupIds.
	 */
	private void loadFilterData()
	{

		// 获取user
		HashMap<String, GroupUser> groups = new HashMap<String, GroupUser>();
		ArrayList<GroupInfo> gs = GroupDataService.getInstance().getAllGroups();
		ArrayList<GroupUser> tUserList = new ArrayList<GroupUser>();
		for (GroupInfo group : gs) {
			for (GroupUser user : group.getGroup_users()) {
				groups.put(user.getUser_id(), user);
			}
		}
		// Removing the current user from the map keeps the entry loop below from adding that user
		// a second time.
		if (groups.containsKey(currentUser.getId())) {
			tUserList.add(groups.remove(currentUser.getId()));
		}
		for (Entry<String, GroupUser> en : groups.entrySet()) {
			tUserList.add(en.getValue());
		}
		// The sort uses GroupUser's natural order, so it can move the current user away from the
		// front.
		Collections.sort(tUserList);
		
		

		for(GroupUser groupUser: tUserList)
		{
			userIds.add(groupUser.getUser_id());
		}
		
		// 获取department
		for(GroupInfo groupInfo : gs)
		{
			groupIds.add(groupInfo.getGroup_id());
		}
		
		
	}
	
	/**
	 * Loads the filter ids, creates the popup helper and wires the two filter buttons to their
	 * pickers; it needs the button views that initViews looks up first.
	 */
	private void initFilters()
	{
		loadFilterData();
		
		filterView = new PopupListHelper(this, new PopupListHelper.PopupListCallback() {
			
			@Override
			public void onItemSelected(String type, String selectedId) {
				
				if(type.equals("TYPE_GROUP_ID"))
				{
					
				}
				else if(type.equals("TYPE_USER_ID"))
				{
					
				}
						
			}
			
			@Override
			public void onDismissed(String type) {
				
			}
		});
		
	    
		departmentFilterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the organization chooser with request code 21, preselecting
				// selectedGroupId.
				ActivityLauncher.chooseOrganizationForGroup(
						CrmWorkRecordListActivity.this, 21, selectedGroupId, null);
			}
		});
		
		memberFilterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the member picker with request code 20, passing the current selection.
				ActivityLauncher.selectGroupUsers(CrmWorkRecordListActivity.this, 20, "", selectedUsers);
			}
		});
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 57 is checked before the request code, so it removes the returned record
		// from the adapter whichever screen sent it.
		if(resultCode == 57)
		{
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			recordAdapter.removeRecord(recordId);
		}
		else if(requestCode == 63 && data!=null)
		{
			String recordId = data.getStringExtra("INTENT_RECORD_ID_KEY");
			String commentCount = data.getStringExtra("INTENT_RECORD_COMMENT_COUNT_KEY");
			ArrayList<String> evaluationList = data.getStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY");
			recordAdapter.updateRecordEvaluation(recordId, evaluationList, commentCount);
		}
		else if(requestCode==36 && resultCode==3) //成员筛选
		{
			ArrayList<GroupUser> users = 
					(ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			
			selectedUsers.clear();
			
			if(users!=null && !users.isEmpty())
			{
				GroupUser selectedUser = GroupDataService.getInstance().getUserById(users.get(0).getUser_id());
				if(selectedUser!=null)
				{
					memberFilterText.setText(selectedUser.getNickname());
					
					filterType = 1; //负责人
					filterId = selectedUser.getUser_id();
					selectedGroupId = "";
					
					departmentFilterText.setText("全部部门");
					
					selectedUsers.add(selectedUser);
				}	
			}
			else
			{
				filterType = 3;
				filterId = "";
				memberFilterText.setText("全部成员");
			}
			
			// Clears the old filter's rows before the refresh so they are not shown while the new
			// page loads.
			recordAdapter.setRecords(new ArrayList<WorkRecordListContent.WorkRecordItemContent>());
			recordListView.startRefresh();
			
		}
		else if(requestCode==36 && resultCode==RESULT_OK) //部门筛选
		{
			ArrayList<GroupInfo> groups = 
					(ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			
			selectedUsers.clear();
			if(groups!=null && !groups.isEmpty())
			{
				GroupInfo selectedGroup = GroupDataService.getInstance().findGroupInfo(groups.get(0).getGroup_id());
				if(selectedGroup!=null)
				{
					departmentFilterText.setText(selectedGroup.getGroup_name());
					
					filterType = 2; //部门
					filterId = selectedGroup.getGroup_id();
					
					memberFilterText.setText("全部成员");
				}	
			}
			else
			{
				filterType = 3;
				filterId = "";
				departmentFilterText.setText("全部部门");
			}
			
			// Copies filterId whichever branch ran: "" after an all-departments result, or the
			// earlier filterId if the returned group no longer resolves.
			selectedGroupId = filterId;
			recordAdapter.setRecords(new ArrayList<WorkRecordListContent.WorkRecordItemContent>());
			recordListView.startRefresh();
		}
	}
	
}
