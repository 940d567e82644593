/*
 * Lets the user pick one related record (a project, task, sales opportunity or sales target) and
 * hands it back to the calling screen. The choice is returned as RESULT_OK with the chosen id and
 * name written into the ShenpiCustomValueContent that came in the intent. onCreate reads that
 * object, the caller component and the last-used group, project and customer ids, then initViews
 * wires the title bar, the two lists and the search cover, and loadData fills relatedItems from
 * cached service data or starts paged AsyncTasks. Searches clear searchItems, cancel running
 * search tasks, and then either filter tasks locally or run a server search task. Each task nulls
 * its own field when it finishes, and that null field is what allows the next page request to
 * start. When the caller is SmartCoverActivity or WorkTimeCountBoardActivity, the search cover
 * opens at once and a header row lets the user create a new task from the typed text.
 */
package com.jalvenix.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.JobSaver;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.JobSearchContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.SaleTargetContent;
import com.jalvenix.content.SaleTargetListContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.RoundProgressBar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.UserIdNetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * currentUser and topActivity are used throughout but not declared here; they are inherited from
 * GroupsBaseActivity.
 */
public class ApplicationChooseRelatedActivity extends GroupsBaseActivity {
	
	/**
	 * Row kinds returned by ChooseListAdapter.getItemViewType and switched on in getView. Tasks
	 * split into JOB and COMPLETED_JOB rows; each of the other modes uses one kind for every row.
	 */
	private static final int JOB_VIEW_TYPE = 0;
	private static final int COMPLETED_JOB_VIEW_TYPE = 1;
	private static final int SALES_OPPORTUNITY_VIEW_TYPE = 2;
	private static final int SALE_TARGET_VIEW_TYPE = 3;
	private static final int PROJECT_VIEW_TYPE = 4;
	private static final int EMPTY_VIEW_TYPE = 5;
	/**
	 * Header row views exist only in direct-search mode, where initSearchHeader creates them; in
	 * other modes they stay null, which the TextWatcher checks before touching searchHeadRoot.
	 */
	private View searchHeadView;
	private RelativeLayout searchHeadRoot;
	private TextView headBelongText;
	
	/**
	 * Source of a task created from the search box. Seeded in onCreate from the last-used values,
	 * replaced in onActivityResult, and read by getSourceType, buildJobDetail and
	 * updateHeaderText.
	 */
	private String groupId;
	private String projectId;
	private String customerId;		
	/**
	 * Default visibility for a new task; buildJobDetail may downgrade it to "owner_only", and it
	 * is also passed to the project search launcher.
	 */
	private String visibleScope = "group_all";
	/**
	 * Activity that opened this screen. Matching its class name against SmartCoverActivity or
	 * WorkTimeCountBoardActivity switches on direct-search mode: the search cover opens at once,
	 * the create-task header appears, and cancel or back closes the whole screen.
	 */
	private ComponentName callerComponent;
	/**
	 * Time window for a task created from the search box, set by initDateRange as formatted
	 * strings.
	 */
	private String endDate;
	private String startDate;
	
	private RelativeLayout searchCover;
	private RelativeLayout searchButton;
	private EditText searchEdit;
	private LinearLayout searchClearButton;
	private LinearLayout searchTitlebarLeftButton;
	private TextView titlebarRightText;                  //搜索标题里的取消
	private LinearLayout titlebarRightButton;            //搜索标题里的取消按钮
	private ListView searchList;
	private ListView relatedList;
	private LoadingView searchWaitLoading;
	private LoadingView relatedWaitLoading;
	private RelativeLayout searchEmptyHint;
	private LinearLayout titlebarLeftButton;
	private TextView titlebarLeftText;
	
	/**
	 * Object passed in and returned. Its type code selects the mode: "11" projects, "13" tasks,
	 * "10" sales opportunities, "14" sales targets, as getTitleText labels them; every other code
	 * gets the empty row view.
	 */
	private ShenpiCustomValueContent customValue;
	/**
	 * Each adapter holds a reference to its list below, so code changes the lists in place and
	 * then calls notifyDataSetChanged. Assigning a new list object to these fields would leave the
	 * adapters showing the old one.
	 */
	private ChooseListAdapter relatedAdapter;
	private ChooseListAdapter searchAdapter;
	
	private ArrayList<Object> relatedItems = new ArrayList<Object>();
	private ArrayList<Object> searchItems = new ArrayList<Object>();

	/**
	 * Load-more footers created in initViews; tapping them calls loadMoreSearch or
	 * loadMoreRelated.
	 */
	private LoadMoreFooter searchPager = null;
	private LoadMoreFooter relatedPager = null;
	
	private String searchKeyword;
	
	/**
	 * Next page to request. A task sets it to its page + 1 only when it receives a full page of
	 * 20. For example, page 1 with 20 rows makes it 2, while page 1 with 7 rows leaves it
	 * unchanged and idles the footer.
	 */
	private int searchPageIndex = 0;
	private int relatedPageIndex = 0;
	
	/**
	 * These task references also serve as busy flags. New loads and load-more requests start only
	 * when the field is null, and each task's onPostExecute sets it back to null.
	 */
	private SalesOpportunityLoadTask salesOpportunityLoadTask = null;
	private SaleTargetLoadTask saleTargetLoadTask = null;
	
	private UserIdNetTask jobSearchTask = null;
	private SaleTargetSearchTask saleTargetSearchTask = null;
	private SalesOpportunitySearchTask salesOpportunitySearchTask = null;
	private ProjectSearchTask projectSearchTask = null;
	
	/**
	 * Users a newly created task could be assigned to. loadGroupUsers fills this list, and the
	 * header's project search launcher receives it.
	 */
	private ArrayList<GroupInfoContent.GroupUser> groupUsers = new ArrayList<GroupInfoContent.GroupUser>();
	
	
	/**
	 * Rebuilds groupUsers from the source type. A customer source delegates to loadCustomerUsers,
	 * and a p2p chat adds only the current user. Otherwise a cross-department project gives the
	 * current user if they are an owner or member, and the project owners if they are not. Any
	 * remaining source falls through to the group rules further down.
	 */
	private void loadGroupUsers(){
		groupUsers.clear();
		UserProfile currentUser = SessionManager.getCurrentUser();
		if(getSourceType().equals("customer_id")){
			groupUsers.addAll(loadCustomerUsers());
		}else if(getSourceType().equals("another_user_id")){
			GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
			groupUser.setUser_id(currentUser.getId());
			groupUser.setNickname(currentUser.getNickname());
			groupUser.setAvatar(currentUser.getAvatar());
			groupUsers.add(groupUser);
		}else{
			
			//先判断是否是跨部门项目
			if(isCrossDepProject())
			{
				// The project is looked up again, even though isCrossDepProject just checked it,
				// because its owner and member lists are needed here.
				ProjectListContent.ProjectItemContent targetProject = GroupDataService.getInstance().findProject(projectId);
				if(targetProject!=null && targetProject.getIs_crossdep().equals("true"))
				{
					if(targetProject.isOwner(currentUser.getId())||targetProject.isMember(currentUser.getId()))
					{
						GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
						groupUser.setUser_id(currentUser.getId());
						groupUser.setNickname(currentUser.getNickname());
						groupUser.setAvatar(currentUser.getAvatar());
						groupUsers.add(groupUser);
					}
					else
					{
						//非项目成员,只能选择项目负责人
						if(targetProject.getOwner_uids()!=null)
						{
							for(String uid : targetProject.getOwner_uids())
							{
								GroupInfoContent.GroupUser groupUser = GroupDataService.getInstance().getUserById(uid);
								if(groupUser!=null)
									groupUsers.add(groupUser);
							}
						}
						
					}
					// Returning here skips the department rules below, so a cross-department
					// project never falls back to group membership.
					return;
					
				}
				
			}
			
			// A user outside the department may only pick members whose user_role is 2. If the
			// group is not in the cache, or the user belongs to it, only the current user is
			// offered.
			GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
			//如果不是该部门成员
			if(groupInfo!=null&&groupInfo.getUser(currentUser.getId())==null){
				for(GroupUser user : groupInfo.getGroup_users()){
					if(user.getUser_role() == 2){
						groupUsers.add(user);
					}
				}
			}else{
				GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
				groupUser.setUser_id(currentUser.getId());
				groupUser.setNickname(currentUser.getNickname());
				groupUser.setAvatar(currentUser.getAvatar());
				groupUsers.add(groupUser);
			}
			
		}
	}
	
	/**
	 * Cancels the four search tasks and nulls their fields; the related-list load tasks are left
	 * running. The fields have to be nulled here because a cancelled AsyncTask runs onCancelled
	 * instead of onPostExecute, so it would never clear them itself. Until they are null,
	 * loadMoreSearch would refuse to start a new page.
	 */
	private void cancelRunningTasks() {
		if(jobSearchTask != null)
		{
			jobSearchTask.cancelTask();
			jobSearchTask = null;
		}
		
		if(saleTargetSearchTask != null)
		{
			saleTargetSearchTask.cancel(true);
			saleTargetSearchTask = null;
		}
		
		if(salesOpportunitySearchTask != null)
		{
			salesOpportunitySearchTask.cancel(true);
			salesOpportunitySearchTask = null;
		}
		
		if(projectSearchTask!=null)
		{
			projectSearchTask.cancel(true);
			projectSearchTask = null;
		}
		
		
		
	}
	
	/**
	 * Builds the task record sent to JobSaver. The current user is creator and sole owner, and the
	 * time window comes from initDateRange. Exactly one source field is set, chosen by
	 * getSourceType. createTaskFromSearch calls this twice: first with an empty id for the save,
	 * then with the server id for the local copy.
	 */
	private JobDetailContent buildJobDetail(String id, String title) {
		JobDetailContent jobDetail = new JobDetailResultContent.JobDetailContent();
		jobDetail.setAvatar(currentUser.getAvatar());
		jobDetail.setContent(title);
		jobDetail.setContent_rich("");
		jobDetail.setCreated("");
		jobDetail.setCycle_type("");
		jobDetail.setCycle_end("");
		jobDetail.setEnd_date(endDate);
		jobDetail.setStart_date(startDate);
		jobDetail.setSchedule_duration(null);
		jobDetail.setEnd_minutes("");
		jobDetail.setFeeds(null);
		jobDetail.setProject_id(projectId);
						
		// When both groupId and customerId are empty, getSourceType returns "" and the else branch
		// runs; getP2pUid then yields an empty string.
		if(getSourceType().equals("from_group_id"))
		{
			jobDetail.setFrom_group_id(groupId);				
			jobDetail.setFrom_group_name("");
		}
		else if(getSourceType().equals("customer_id"))
		{
			jobDetail.setCustomer_id(customerId);
		}
		else
			jobDetail.setP2p_another_uid(getP2pUid());
		jobDetail.setVisible(visibleScope);
		
		//如果没有选择部门
		if(jobDetail.getFrom_group_id().equals(""))
		{
			//如果项目也没有选择，则设置成对个人可见
			if(jobDetail.getProject_id().equals(""))
			{
				jobDetail.setVisible("owner_only");
			}
			else
			{
				//普通项目设置成对自己可见
				if(!isCrossDepProject())
				{
					jobDetail.setVisible("owner_only");
				}
			}
		}
		jobDetail.setId(id);
		jobDetail.setIs_cycle("0");
		jobDetail.setLevel("1-normal");
		jobDetail.setModified("");
		jobDetail.setNickname(currentUser.getNickname());
		ArrayList<GroupUser> owners = new ArrayList<GroupUser>();
		owners.add(GroupDataService.getInstance().getUserById(currentUser.getId()));
		jobDetail.setOwners(owners);
		jobDetail.setNotice_set(new ArrayList<String>());				
		jobDetail.setProject_id(projectId);
		jobDetail.setProject_title("");
		jobDetail.setStatu("2-normal");
		jobDetail.setUser_id(currentUser.getId());	
		
		
		
		return jobDetail;
	}
	
	/**
	 * Creates a task titled with the search box text and returns it as the selection. The text is
	 * not trimmed here, so a title made only of spaces passes the empty check. The keyboard is
	 * hidden before saving, and the JobSaver listener drives the progress dialog, the failure
	 * toast and the success path.
	 */
	private void createTaskFromSearch() {
		final String title = searchEdit.getText().toString();
		if (title.equals("")) {
			GroupsHelper.showToast("请在搜索框中填写标题", 10);
			return;
		}
		
		GroupsHelper.hideKeyboard(topActivity, searchEdit);
		
		JobDetailContent jobDetail = buildJobDetail("", title);
		
		JobSaver saver = new JobSaver(jobDetail, getSourceType(), new JobSaver.SaveListener() {

			@Override
			public void onSaveStart() {
				topActivity.showSubmittingDialog();
			}

			@Override
			public void onSaveEnd() {
				topActivity.dismissProgressDialog();
			}


			@Override
			public void onSaveFailed() {
				GroupsHelper.showToast("创建任务失败", 10);
				return;
			}

			@Override
			public void onItemSaved(JobItemContent result) {
				// Stores a local copy carrying the server id and refreshes the cached job, so the
				// new task appears in task lists without a reload.
				OfflineTaskSyncTask.saveTaskLocally(buildJobDetail(result.getId(), title));
				GroupDataService.getInstance().updateJob(result);
				
				//保存一个任务以后，设置一下默认创建时的来源
				GlobalDefine.defaultTaskGroupId = groupId;
				GlobalDefine.defaultTaskProjectId = projectId;
				GlobalDefine.defaultTaskCustomerId = customerId;
				
				// Success follows the same return path as tapping a row: the value and name are
				// filled in, RESULT_OK is set, and the screen finishes.
				customValue.setValue(result.getId());
				customValue.setValue_name(result.getContent());		
				
				Intent intent = new Intent();
				intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
				setResult(RESULT_OK, intent);
				finish();			
			}
			
		}, false);
		
		saver.startSave();	
	}
	
	/**
	 * Requires customValue and callerComponent to be set already, because the title text, the
	 * type-13 text watcher and the direct-search branches all read them; onCreate sets both before
	 * calling this method.
	 */
	private void initViews() {
		searchWaitLoading = (LoadingView) findViewById(R.id.search_wait_loading);
		searchWaitLoading.setVisibility(View.INVISIBLE);
		
		relatedWaitLoading = (LoadingView) findViewById(R.id.related_wait_loading);
		relatedWaitLoading.setVisibility(View.INVISIBLE);
		
		titlebarLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText(getTitleText());
		
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		searchButton = (RelativeLayout) findViewById(R.id.choose_related_search_btn);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEmptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
		searchClearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchTitlebarLeftButton = (LinearLayout) findViewById(R.id.search_titlebar_left_btn);
		searchTitlebarLeftButton.setVisibility(View.GONE);
		
		titlebarRightButton = (LinearLayout) findViewById(R.id.search_titlebar_right_btn);
		titlebarRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In direct-search mode, cancel closes the screen. Otherwise it only hides the
				// search cover, its spinner and its empty hint. In both cases running searches are
				// cancelled and the keyboard is hidden.
				if((callerComponent!=null && callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
						||(callerComponent!= null&&callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))){
					finish();
				}else{
					searchCover.setVisibility(View.GONE);
					searchWaitLoading.setVisibility(View.INVISIBLE);
					searchEmptyHint.setVisibility(View.GONE);
				}
				cancelRunningTasks();
				GroupsHelper.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
			}
		});
		titlebarRightText = (TextView) findViewById(R.id.search_titlebar_right_text);
		titlebarRightText.setText("取消");
		
		relatedList = (ListView) findViewById(R.id.related_list);
		relatedAdapter = new ChooseListAdapter(relatedItems);
		relatedList.setAdapter(relatedAdapter);

		searchList = (ListView) findViewById(R.id.search_list);
		searchAdapter = new ChooseListAdapter(searchItems);
		
		// Header views are attached before setAdapter, which older ListView versions require.
		if(callerComponent!= null&&callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity")){
			initSearchHeader();
			searchList.addHeaderView(searchHeadView);
		}else if(callerComponent!= null&&callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity")){
			initSearchHeader();
			searchList.addHeaderView(searchHeadView);
		}
		searchList.setAdapter(searchAdapter);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles only the keyboard's search action. The trimmed keyword is stored in the
				// field so that loadMoreSearch reuses it for later pages; a blank keyword only
				// shows a toast. Returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchKeyword = searchEdit.getText().toString().trim();

					if (searchKeyword.equals("")) {
						GroupsHelper.showToast("请输入搜索关键词", 10);
					}
					else {
						ApplicationChooseRelatedActivity.this.searchKeyword = searchKeyword;
						GroupsHelper.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
						searchByKeyword(ApplicationChooseRelatedActivity.this.searchKeyword);
					}
					
					return true;
				}
				return false;
			}
		});
		
		// In task mode every text change runs a search, because task filtering works on the
		// already-loaded relatedItems rather than the network. The create-task header is shown
		// only while the trimmed text is non-empty.
		if(customValue.getType().equals("13")){
			searchEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable edit) {
					ApplicationChooseRelatedActivity.this.searchKeyword = edit.toString().trim();
					if(searchHeadRoot != null){
						if(edit.toString().trim().length() > 0){
							searchHeadRoot.setVisibility(View.VISIBLE);
						}else{
							searchHeadRoot.setVisibility(View.GONE);
						}
					}
					
					searchByKeyword(ApplicationChooseRelatedActivity.this.searchKeyword);
				}
			});
		}
		
		// Makes the keyboard offer the search action that the editor listener checks for.
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		searchPager = new LoadMoreFooter(this, searchList, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMoreSearch();
			}
		});
		
		relatedPager = new LoadMoreFooter(this, relatedList, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMoreRelated();
			}
		});
		
		// Direct-search mode opens the cover immediately with page index 0. searchItems is not
		// cleared here; in task mode loadData, which runs after this method, copies the loaded
		// tasks into it.
		if((callerComponent!=null && callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
				||(callerComponent!= null&&callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))){
			searchCover.setVisibility(View.VISIBLE);
			searchEdit.setText("");
			searchEdit.requestFocus();
			searchPager.showIdle();
			searchEmptyHint.setVisibility(View.INVISIBLE);
			searchAdapter.notifyDataSetChanged();
			searchPageIndex = 0;
			GroupsHelper.focusAndShowKeyboard(this, searchEdit);
		}else{
			// In other modes the cover opens only through the search button, and each open resets
			// the text, results, pager, empty hint and page index.
			searchButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {			
					searchCover.setVisibility(View.VISIBLE);
					searchEdit.setText("");
					searchEdit.requestFocus();
					searchItems.clear();
					searchPager.showIdle();
					searchEmptyHint.setVisibility(View.INVISIBLE);
					searchAdapter.notifyDataSetChanged();
					searchPageIndex = 0;
					GroupsHelper.focusAndShowKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
				}
			});		
		}
	}
	
	/**
	 * Maps the type code to the title-bar label; unknown codes show the generic back label.
	 */
	private String getTitleText(){
		String title = "返回";
		
		if(customValue.getType().equals("11")){
			title = "选择项目";
		}else if(customValue.getType().equals("13")){
			title = "选择任务";
		}else if(customValue.getType().equals("10")){
			title = "选择销售机会";
		}else if(customValue.getType().equals("14")){
			title = "选择销售目标";
		}else{
			title = "返回";
		}
		
		return title;
	}
	
	/**
	 * Sets the new-task window to start now and end one hour later (the fourth plus argument is
	 * hours), both formatted to the minute. Spillover lets a start of 23:30 roll into the next day
	 * at 00:30 instead of failing.
	 */
	private void initDateRange() {
		DateTime startDate = DateTime.now(TimeZone.getDefault());			
		DateTime endDate = startDate.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
		
		//格式化时间
		this.startDate = startDate.format("YYYY-MM-DD hh:mm");		
		this.endDate = endDate.format("YYYY-MM-DD hh:mm");
		
	}
	
	//加载客户的跟踪人员
		private ArrayList<GroupUser> loadCustomerUsers()
		{
			CustomerItemContent customerItemContent = GroupDataService.getInstance().findCustomerById(customerId);
			ArrayList<GroupUser> groupUsers = new ArrayList<GroupUser>();
			
			if(customerItemContent!=null)
			{
				if(customerItemContent.isCustomerManager(currentUser.getId()))
				{
					GroupInfoContent.GroupUser groupUser = new GroupInfoContent.GroupUser();
					groupUser.setUser_id(currentUser.getId());
					groupUser.setNickname(currentUser.getNickname());
					groupUser.setAvatar(currentUser.getAvatar());
					groupUsers.add(groupUser);
				}				
				else
				{
					if(customerItemContent.getOwner_uids()!=null)
					{
						for(String uid : customerItemContent.getOwner_uids())
						{
							GroupInfoContent.GroupUser groupUser = GroupDataService.getInstance().getUserById(uid);
							if(groupUser!=null)
								groupUsers.add(groupUser);
						}
					}
				}
				
				
			}
			
			return groupUsers;
		}
		
		/**
		 * Classifies the task source, with customer taking precedence over group. A group id
		 * beginning with "p2p_" marks a one-to-one chat: "p2p_42" gives "another_user_id", "d7"
		 * gives "from_group_id", and null or empty ids for both give "".
		 */
		private String getSourceType()
		{
			if(customerId==null||customerId.equals(""))
			{
					if(groupId==null||groupId.equals(""))
					{
						return "";
					}
					else
					{
						if(groupId.startsWith("p2p_"))
						{
							return "another_user_id";
						}
						else
							return "from_group_id";
					}
						
			}
			else
				return "customer_id";
		}
	
	/**
	 * Projects and tasks come straight from cached service lists; opportunities and targets start
	 * a page-1 network load instead. loadGroupUsers and initDateRange run in every mode, since the
	 * header's launcher and createTaskFromSearch read their results.
	 */
	private void loadData() {
		
		if(customValue.getType().equals("11")){
			
			ArrayList<ProjectListContent.ProjectItemContent> projects = GroupDataService.getInstance().getProjects();
			if(projects != null){
				relatedItems.addAll(projects);				
			}
			relatedAdapter.notifyDataSetChanged();
			
		}else if(customValue.getType().equals("13")){
			
			// Today's jobs are added before later jobs, so they appear first in the list.
			ArrayList<JobListContent.JobItemContent> jobList = GroupDataService.getInstance().getTodayJobs();
			if(jobList != null){
				relatedItems.addAll(jobList);
			}
			
			jobList = GroupDataService.getInstance().getLaterJobs();
			if(jobList != null){
				relatedItems.addAll(jobList);
			}
			relatedAdapter.notifyDataSetChanged();
			if((callerComponent!=null && callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity"))
					||(callerComponent!= null&&callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))){
				// Seeds the search list with every task, so direct-search mode shows them all
				// before anything is typed.
				searchItems.addAll(relatedItems);
			}
		}else if(customValue.getType().equals("10")){
			loadSalesOpportunities(1);
		}else if(customValue.getType().equals("14")){
			loadSaleTargets(1);
		}
		
		//加载可分配的人员列表
		loadGroupUsers();
		initDateRange();
		
	}
	/**
	 * Builds the header row with a create-task button and a "belongs to" label. The row starts
	 * hidden; the task-mode TextWatcher shows it once text is typed. updateHeaderText fills the
	 * label from the current source.
	 */
	private void initSearchHeader(){
		searchHeadView = View.inflate(topActivity, R.layout.task_search_list_headview, null);
		headBelongText = (TextView) searchHeadView.findViewById(R.id.task_belong);
		searchHeadRoot = (RelativeLayout) searchHeadView.findViewById(R.id.root_headview);
		searchHeadRoot.setVisibility(View.GONE);
		searchHeadView.findViewById(R.id.task_start).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createTaskFromSearch();
			}
		});
		headBelongText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				
				// A p2p chat id is not passed on as a group id; the launcher receives an empty
				// string instead.
				String groupIds = groupId;
				if(getSourceType().equals("another_user_id"))
					groupIds = "";
				ActivityLauncher.openSearchProject(ApplicationChooseRelatedActivity.this, 8, groupIds, "", "", 
						visibleScope, "", "", "", "", "", "", "1", projectId, groupUsers, currentUser.getId());			
			}
		});
		updateHeaderText();
	}
	
	/**
	 * True only when no group is set, a project is set, and the cached project has is_crossdep
	 * equal to "true". An unknown project counts as not cross-department.
	 */
	private boolean isCrossDepProject() {
				
		if(groupId.equals("") && !projectId.equals(""))
		{
			ProjectListContent.ProjectItemContent targetProject = GroupDataService.getInstance().findProject(projectId);			
			if(targetProject!=null && targetProject.getIs_crossdep().equals("true"))
			{
				return true;
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Only opportunities and targets are paged; projects and tasks are loaded from cache all at
	 * once. relatedPageIndex was advanced by the last full page, and the null guard in the loaders
	 * ignores taps while a page is loading.
	 */
	private void loadMoreRelated() {
		if(customValue.getType().equals("10")){
			loadSalesOpportunities(relatedPageIndex);		
		}else if(customValue.getType().equals("14")){
			loadSaleTargets(relatedPageIndex);
		}
	}

	/**
	 * Fetches the next page of the current search with the stored keyword and searchPageIndex.
	 * Server searches start only if no search task of that kind is running, and task mode runs the
	 * local filter again.
	 */
	private void loadMoreSearch() {
		if(customValue.getType().equals("11")){
			if (projectSearchTask == null) 
			{				
				projectSearchTask = new ProjectSearchTask(searchPageIndex, searchKeyword);
				projectSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}else if(customValue.getType().equals("13")){
			
			filterJobItems(searchKeyword);
			
		}else if(customValue.getType().equals("10")){
			if (salesOpportunitySearchTask == null) {				
				salesOpportunitySearchTask = new SalesOpportunitySearchTask(searchPageIndex, searchKeyword);
				salesOpportunitySearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}else if(customValue.getType().equals("14")){
			if (saleTargetSearchTask == null) {				
				saleTargetSearchTask = new SaleTargetSearchTask(searchPageIndex, searchKeyword);
				saleTargetSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
			}
		}
	}

	/**
	 * Appends, without clearing, every task whose lower-cased content contains the keyword. The
	 * keyword is compared as given, so callers lower-case it first, as searchByKeyword does; for
	 * example, "rep" matches "Weekly Report". The unchecked cast relies on relatedItems holding
	 * only jobs, which loadData ensures in task mode.
	 */
	private void filterJobItems(String keyword) {
		for(JobListContent.JobItemContent job : (ArrayList<JobListContent.JobItemContent>)(ArrayList)relatedItems){
			
			String jobStr = job.getContent().toLowerCase();
			
			if(jobStr.contains(keyword)){
				searchItems.add(job);
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Ignored while a load is in flight; the task clears the field in onPostExecute.
	 */
	private void loadSalesOpportunities(int page) {
		if (salesOpportunityLoadTask == null) {
			salesOpportunityLoadTask = new SalesOpportunityLoadTask(page);
			salesOpportunityLoadTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}

	private void loadSaleTargets(int page) {
		if (saleTargetLoadTask == null) {
			saleTargetLoadTask = new SaleTargetLoadTask(page);
			saleTargetLoadTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}

	/**
	 * Starts a fresh search at page 1: results are cleared, running searches are cancelled, and
	 * the list is redrawn before dispatching. Task mode filters using the keyword field, not the
	 * parameter; both callers set the field to the same value first.
	 */
	private void searchByKeyword(String searchKeyword) {
		searchItems.clear();
		cancelRunningTasks();
		searchAdapter.notifyDataSetChanged();
		
		if(customValue.getType().equals("11")){
			projectSearchTask = new ProjectSearchTask(1, searchKeyword);
			projectSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}else if(customValue.getType().equals("13")){
			
			searchAdapter.notifyDataSetChanged();
			filterJobItems(this.searchKeyword.toLowerCase());
			
		}else if(customValue.getType().equals("10")){
			salesOpportunitySearchTask = new SalesOpportunitySearchTask(1, searchKeyword);
			salesOpportunitySearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}else if(customValue.getType().equals("14")){	
			saleTargetSearchTask = new SaleTargetSearchTask(1, searchKeyword);
			saleTargetSearchTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}

	/**
	 * The task is created only if none exists, but executeTask is called on every invocation. The
	 * result listener follows the same paging rules as the AsyncTask searches below.
	 */
	private void loadJobSearch(final int pageIndex, final String searchKeyword) {
		
		if (jobSearchTask == null) {
			jobSearchTask = new UserIdNetTask(pageIndex, searchKeyword);
			jobSearchTask.setListener(new TaskListener() {

				@Override
				public void onStart() {
					// Page 1 resets the list and shows the full spinner; later pages show the
					// footer spinner instead.
					if (pageIndex == 1) {
						searchWaitLoading.setVisibility(View.VISIBLE);
						searchPager.showIdle();
						searchEmptyHint.setVisibility(View.GONE);
						searchItems.clear();
						searchAdapter.notifyDataSetChanged();
					}
					else {
						searchPager.showLoading();
					}
				}

				@Override
				public void onResult(BaseContent content) {
					
					JobSearchContent result = (JobSearchContent) content;
					
					jobSearchTask = null;
					if (pageIndex == 1) {
						searchItems.clear();
					}
					
					searchWaitLoading.setVisibility(View.INVISIBLE);
					
					if (GroupsHelper.checkResponse(content, ApplicationChooseRelatedActivity.this, false)) {
						ArrayList<JobListContent.JobItemContent> jobResult = null;
						
						if (result.getData()!= null && result.getData().getItems() != null) 
						{
							jobResult = result.getData().getItems();
							
							searchItems.addAll(jobResult);					
						}
						
						// A page of exactly 20 is taken to mean more may follow. For example, page
						// 2 with 20 items sets the next index to 3, while 19 items idles the
						// footer.
						if (jobResult != null && jobResult.size() == 20) {
							searchPager.showLoadMore();
							searchPageIndex = pageIndex+1;
						}
						else {
							searchPager.showIdle();
						}
					}
					else if (pageIndex != 1) {
						searchPager.showLoadMore();
					}
					
					if (searchItems.isEmpty()) {
						searchEmptyHint.setVisibility(View.VISIBLE);
					}
					else {
						searchEmptyHint.setVisibility(View.GONE);
					}
					searchAdapter.notifyDataSetChanged();
				}
				
			});
		}
		jobSearchTask.executeTask();
	}
	
	/**
	 * Fills the header label as an HTML string so the source name is shown in colour. A customer
	 * takes priority. With no project, the label says personal, or names the department when the
	 * source is a group. Otherwise it names the project. If the customer or project is not cached,
	 * the label ends up empty.
	 */
	private void updateHeaderText() {
		
		String headText = "";
		
		
		//首先判断客户
		if(!customerId.equals("")){
			CustomerListContent.CustomerItemContent customerItemContent = GroupDataService.getInstance().findCustomerById(customerId);
			
			if(customerItemContent!=null){
				headText += "在<font color=#4385f5>[客户]"+ customerItemContent.getName() +"</font>";
			}
			
		}
		else if(projectId.equals("")){
			headText = "在<font color=#4385f5>个人</font>";
			if(getSourceType().equals("from_group_id")){
				GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);			
				if(groupInfo!=null){
					headText = "在<font color=#4385f5>[部门]" + groupInfo.getGroup_name() + "</font>";
				}
			}
		}else{
			ProjectItemContent itemContent = GroupDataService.getInstance().findProject(projectId);
			if(itemContent != null){
				headText += "在<font color=#4385f5>[项目]" + itemContent.getTitle() + "</font>";
			}
		}
	
		headBelongText.setText(Html.fromHtml(headText));
	}

	//获取与我私聊的用户
	public String getP2pUid()
	{
		// Only the first "p2p_" is removed, so "p2p_42" becomes "42".
		return groupId.replaceFirst("p2p_", "");
	}
	
	//在已加载的项目中按标题过滤
	public void filterProjects(String keyword) {
		searchItems.clear();
		if(keyword.equals("")){
			searchItems.addAll(relatedItems);
		}else{
			for(ProjectListContent.ProjectItemContent project : (ArrayList<ProjectListContent.ProjectItemContent>)(ArrayList)relatedItems){
				if(project.getTitle().toLowerCase().contains(keyword.toLowerCase())){
					searchItems.add(project);
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows one of the two item lists, using the list passed in by reference. The row layout
	 * depends on the screen mode, and task rows also depend on completion. Every row click outside
	 * an offline task writes the record's id and display name into customValue, sets RESULT_OK and
	 * finishes.
	 */
	public class ChooseListAdapter extends KeyedMapAdapter {
		
		private ArrayList<Object> items = new ArrayList<Object>();
		
		public ChooseListAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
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
		public int getViewTypeCount() {
			return 5;
		}
		
		@Override
		public int getItemViewType(int position) {
			int viewType = 0;
			if(customValue.getType().equals("11")){
				viewType = PROJECT_VIEW_TYPE;
			}else if(customValue.getType().equals("13")){
				// A task counts as completed when the current user has finished their part or the
				// whole job is complete; such tasks use the strike-through layout.
				JobItemContent item = (JobItemContent) getItem(position);			
				if(item.isUserFinish(currentUser.getId()) ||item.isJobComplete())
				{
					viewType = COMPLETED_JOB_VIEW_TYPE;
				}
				else {
					viewType = JOB_VIEW_TYPE;
				}
			}
			else if(customValue.getType().equals("10")){
				viewType = SALES_OPPORTUNITY_VIEW_TYPE;
			}
			else if(customValue.getType().equals("14")){
				viewType = SALE_TARGET_VIEW_TYPE;
			}else{
				viewType = EMPTY_VIEW_TYPE;
			}
			return viewType;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view = null;	
			
			// Dispatches on the same type that ListView uses to recycle rows, so each convertView
			// arriving here was built by the matching method.
			int itemType = getItemViewType(position);
			
			if(itemType == PROJECT_VIEW_TYPE){
				view = getProjectView(position, convertView);
			}else if(itemType == JOB_VIEW_TYPE){
				view = getJobView(position, convertView);
			}else if(itemType == COMPLETED_JOB_VIEW_TYPE){
				view = getCompletedJobView(position, convertView);
			}else if(itemType == SALES_OPPORTUNITY_VIEW_TYPE){
				view = getSalesOpportunityView(position, convertView);
			}else if(itemType == SALE_TARGET_VIEW_TYPE){
				view = getSaleTargetView(position, convertView);
			}else{
				view = getEmptyView(position, convertView);
			}
			
			return view;
		}
		
		/**
		 * 各类列表项共用的控件
		 */
		public class ViewHolder{
			TextView taskMemberText;
			TextView timeText;
			TextView taskContentText;
			ImageView stateIcon;
			TextView taskTimeTip;
			RelativeLayout rootView;
			public TextView projectNumText;
			LinearLayout taskContentRoot;
			LinearLayout taskTimeRoot;
			
			TextView nameText;
			TextView customerText;
			ImageView bottomDivider;
			public TextView progressText;
			public TextView progressPercentText;

			public TextView groupNameText;
			TextView statusText;
			TextView moneyText;
			public LinearLayout collectRoot;
			RoundProgressBar progressBar;
		}
		
		/**
		 * 已完成的任务
		 */
		public View getCompletedJobView(final int position, View convertView){
			final JobItemContent job = (JobItemContent) getItem(position);
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
				
				viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.task_root);
				viewHolder.taskMemberText = (TextView) convertView.findViewById(R.id.task_member);
				viewHolder.taskContentText = (TextView) convertView.findViewById(R.id.task_content);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			TextView contentText = viewHolder.taskContentText;
	        // The strike-through flag is OR-ed onto the existing paint flags so that the other
	        // flags are kept.
	        int flag = contentText.getPaintFlags();
	        flag |= Paint.STRIKE_THRU_TEXT_FLAG;
	        contentText.getPaint().setFlags(flag);
	        contentText.setTextColor(0xffaaaaaa);
			
			CharSequence content = GroupsHelper.buildJobTitleSpan(job, ApplicationChooseRelatedActivity.this);
			viewHolder.taskContentText.setText(content);
			
			// The member line is always shown here; joinOwnerNames returns "" when there are no
			// owners.
			String memberText = joinOwnerNames(job.getFrom_group_id(), job.getOwners());
			viewHolder.taskMemberText.setText(memberText);
			
			

			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Ids beginning with "offline" belong to tasks not yet created on the server,
					// so they cannot be chosen; a dialog explains this instead.
					if (job.getId().startsWith("offline")) {
						DialogHelper.createTitledDialog(ApplicationChooseRelatedActivity.this, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("知道了", null)
							.show();
					}else {
						
						customValue.setValue(job.getId());
						customValue.setValue_name(GroupsHelper.getContentSummary(job));
						
						Intent intent = new Intent();
						intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * 连接所有owner的名字
		 */
		public String joinOwnerNames(String group_id, ArrayList<GroupUser> owners) 
		{
			String names = "";
			if(owners!=null&&!owners.isEmpty())
			{
				for(int i=0;i<owners.size();i++)
				{
					GroupUser groupUser = owners.get(i);
					names+=groupUser.getNickname();
					if(i==2&&owners.size()>3)
					{
						names = names+"等"+owners.size()+"人"+"负责";
						break;
					}
					if(i<owners.size()-1)
					{
						names = names+",";
					}
					else
						names +="负责";
					
				}
			}
			
			return names;
		}
		
		/**
		 * 任务
		 */
		private View getJobView(int position, View convertView){
			// Binds an open task row with its owners, title, time column and importance icon.
			// Clicking it returns the task unless its id marks it as offline.
			final JobItemContent job = (JobItemContent) getItem(position);
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				
				viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.task_root);
				viewHolder.taskMemberText = (TextView) convertView.findViewById(R.id.task_member);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.task_time);
				viewHolder.taskContentText = (TextView) convertView.findViewById(R.id.task_content);
				viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.task_state_icon);
				viewHolder.taskTimeTip = (TextView) convertView.findViewById(R.id.task_time_tip);
				viewHolder.taskContentRoot = (LinearLayout) convertView.findViewById(R.id.task_content_root);
				viewHolder.taskTimeRoot = (LinearLayout) convertView.findViewById(R.id.task_time_root);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The owner line is hidden when the task has no owners, so recycled rows do not show
			// stale names.
			if(job.getOwners() != null && !job.getOwners().isEmpty())
			{
				viewHolder.taskMemberText.setText(joinOwnerNames(job.getFrom_group_id(), job.getOwners()));		
				viewHolder.taskMemberText.setVisibility(View.VISIBLE);
			}else {
				viewHolder.taskMemberText.setVisibility(View.GONE);
			}
			
			CharSequence content = GroupsHelper.buildJobTitleSpan(job, ApplicationChooseRelatedActivity.this);
			viewHolder.taskContentText.setText(content);
			
			//是否过期
			boolean isExpire = job.isJobExired();
			
			String startDate = job.getStart_date();
			String endDate = job.getEnd_date_normal();
			
			DateTime today = DateTime.today(TimeZone.getDefault());
			
			try {
				new DateTime(startDate).isSameDayAs(today);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The content margin is edited in place and set back at the end of the time logic so
			// the change takes effect.
			LinearLayout.LayoutParams contentParam = (LinearLayout.LayoutParams) viewHolder.taskContentRoot.getLayoutParams();
			//如果没有时间
			if(startDate.equals("") && endDate.equals("")){
				viewHolder.taskTimeRoot.setVisibility(View.GONE);
				contentParam.leftMargin = GroupsHelper.dpToPx(10);
			}else{
				contentParam.leftMargin = 0;
				viewHolder.taskTimeRoot.setVisibility(View.VISIBLE);
				viewHolder.taskTimeTip.setVisibility(View.VISIBLE);
				if(isExpire){
					viewHolder.timeText.setText("过期");
					viewHolder.taskTimeTip.setVisibility(View.GONE);
					viewHolder.timeText.setTextColor(0xffea6363);
					
				}else{
					viewHolder.timeText.setTextColor(0xff555555);	
					
					viewHolder.taskTimeTip.setVisibility(View.VISIBLE);
					if(startDate.equals("")){
						viewHolder.taskTimeTip.setText("到期");
						
						if(job.isJobEndToday()){
							viewHolder.timeText.setText(GroupsHelper.getTimeOfDay(endDate));
						}
						else{
							viewHolder.timeText.setText(GroupsHelper.toMonthDayHourMinute(endDate));
						}
						
					}
					else{
						if(endDate.equals("")){
							viewHolder.taskTimeTip.setText("开始");
							if(job.isJobStartToday()){
								viewHolder.timeText.setText(GroupsHelper.getTimeOfDay(startDate));
							}
							else{
								viewHolder.timeText.setText(GroupsHelper.toMonthDayHourMinute(startDate));
							}
						}
						else{
							
							if(job.isJobEndToday()){
								viewHolder.taskTimeTip.setText(GroupsHelper.getTimeOfDay(endDate));
							}
							else{
								viewHolder.taskTimeTip.setText(GroupsHelper.toMonthDayHourMinute(endDate));
							}
							
							if(job.isJobStartToday()){
								viewHolder.timeText.setText(GroupsHelper.getTimeOfDay(startDate));
							}
							else
								viewHolder.timeText.setText(GroupsHelper.toMonthDayHourMinute(startDate));
						}
					}
				}
			}
			viewHolder.taskContentRoot.setLayoutParams(contentParam);
			
			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					
					if (job.getId().startsWith("offline")) {
						DialogHelper.createTitledDialog(ApplicationChooseRelatedActivity.this, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("知道了", null)
							.show();
						return;
					}
										
					customValue.setValue(job.getId());
					customValue.setValue_name(GroupsHelper.getContentSummary(job));
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			LinearLayout.LayoutParams stateParam = (LinearLayout.LayoutParams) viewHolder.stateIcon.getLayoutParams();
			// The importance icon is set on every bind, with a 50dp width for very important and
			// 30dp for important, because recycled rows keep the previous row's icon and width.
			if(job.getLevel().equals("3-very_important")){
				viewHolder.stateIcon.setVisibility(View.VISIBLE);
				viewHolder.stateIcon.setImageResource(R.drawable.veryimportant);
				stateParam.width = GroupsHelper.dpToPx(50);
				viewHolder.stateIcon.setLayoutParams(stateParam);
			}else if(job.getLevel().equals("2-important")){
				viewHolder.stateIcon.setVisibility(View.VISIBLE);
				viewHolder.stateIcon.setImageResource(R.drawable.important);
				stateParam.width = GroupsHelper.dpToPx(30);
				viewHolder.stateIcon.setLayoutParams(stateParam);
			}else{
				viewHolder.stateIcon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Placeholder row for unknown type codes, inflated only when there is nothing to reuse.
		 */
		public View getEmptyView(int position, View convertView) {
			View view = convertView;	
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
			}
			return view;
		}

		/**
		 * 销售目标
		 */
		private View getSaleTargetView(int position, View convertView) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_target, null);
				viewHolder = new ViewHolder();
				
				viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.sales_target_item_root);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.sales_target_name);
				viewHolder.moneyText = (TextView) convertView.findViewById(R.id.sales_target_money);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.sales_target_time);
				viewHolder.statusText = (TextView) convertView.findViewById(R.id.sales_target_status);
				viewHolder.bottomDivider = (ImageView) convertView.findViewById(R.id.bottom_divider);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final SaleTargetContent target = (SaleTargetContent) getItem(position);
			
			viewHolder.nameText.setText(target.getTitle());
			
			viewHolder.moneyText.setTextColor(0xff333333);
			viewHolder.statusText.setTextColor(0xff6a6e71);
			
			// Unparseable sums count as 0, and a zero sum is shown as "0" rather than being passed
			// to formatNumber.
			Double sumReal = GroupsHelper.parseDoubleOr(target.getSum_real(), 0D);
			Double sumTarget = GroupsHelper.parseDoubleOr(target.getSum_target(), 0D);
			
			String sum_real = "0";
			String sum_target = "0";
			if (sumReal != 0) {
				sum_real = GroupsHelper.formatNumber(sumReal + "", 2);
			}
			if (sumTarget != 0) {
				sum_target = GroupsHelper.formatNumber(sumTarget + "", 2);
			}
			
			viewHolder.moneyText.setText(sum_real + "/" + sum_target);
			
			//完成度
			int percent = 0;
			
			if(sumReal > 0 && sumTarget > 0)
			{				
				// Integer truncation means that 1500 of 2000 gives 75, and 1999 of 2000 gives 99,
				// not 100. With either sum at zero or below, the percentage stays 0.
				percent = (int) (100*sumReal/sumTarget);
			}
			
			String statusText = "";
			
			DateTime today = DateTime.today(TimeZone.getDefault());
			
			try 
			{
				DateTime startDate = new DateTime(target.getDate_start());
				DateTime endDate = new DateTime(target.getDate_end());
				
				// Status rules: a range starting or ending today shows the percentage, and a range
				// that has not started shows nothing. A finished range shows the percentage in
				// green at 100% or more and in red below that. A range in progress shows the plain
				// percentage.
				if(startDate.isSameDayAs(today) || endDate.isSameDayAs(today))
				{
					statusText = "完成度"+percent+"%";
				}
				else if(startDate.gt(today))
				{
					statusText = "";
				}
				else if(endDate.lt(today))
				{
					statusText = "完成度"+percent+"%";
					if(percent>=100)
					{
						viewHolder.moneyText.setTextColor(0xff7fd242);
						viewHolder.statusText.setTextColor(0xff7fd242);
					}
					else
					{
						viewHolder.moneyText.setTextColor(0xfffb5130);
						viewHolder.statusText.setTextColor(0xfffb5130);
					}
				}
				else
				{
					statusText = "完成度"+percent+"%";
				}
				
				viewHolder.statusText.setText(statusText);
						
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			viewHolder.timeText.setText(GroupsHelper.toDateOnly(target.getDate_start()) + "~" + GroupsHelper.toDateOnly(target.getDate_end()));
			
			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customValue.setValue(target.getId());
					customValue.setValue_name(target.getTitle());
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, intent);
					finish();	}
			});
			
			return convertView;
		}
		
		/**
		 * 销售机会
		 */
		private View getSalesOpportunityView(int position, View convertView) {
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.listarray_sales_opportunity_item, null);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.sales_opportunity_name);
				viewHolder.customerText = (TextView) convertView.findViewById(R.id.sales_opportunity_customer);
				viewHolder.statusText = (TextView) convertView.findViewById(R.id.sales_opportunity_status_text);
				viewHolder.moneyText = (TextView) convertView.findViewById(R.id.sales_opportunity_status_money);
				viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.sales_opportunity_item_root);
				viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.sales_opportunity_state_img);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final SalesOpportunityContent opportunity = (SalesOpportunityContent) getItem(position);
			
			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customValue.setValue(opportunity.getId());
					customValue.setValue_name(opportunity.getName());
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			viewHolder.nameText.setText(opportunity.getName());
			
			// The customer line reads "name-company" when a company name is available and just the
			// name otherwise; it is blank when the customer is not in the cache.
			CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(opportunity.getCustomer_id());					
			String ownerName = "";
			if(customer != null){
				if (customer.getShowCompanyname().equals("")) {
					ownerName = customer.getName();
				}else {
					ownerName = customer.getName()+"-"+customer.getShowCompanyname();
				}
			}
			viewHolder.customerText.setText(ownerName);				
			
			
			//显示金额, 完成度
			String statusMoney = "";			
			String statusText = "";
			// A lost opportunity, with is_miss set to "1", shows its estimated amount and the lost
			// label without the icon. Otherwise a set sale phase shows "phase value%". At 100% the
			// row shows the real amount with the icon; below that it shows the estimated amount
			// without it.
			if (opportunity.getIs_miss().equals("1")) {
				statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
				statusText = "机会流失";
				viewHolder.stateIcon.setVisibility(View.GONE);		
			}else {
				statusText = "";
				if (!opportunity.getSale_phase_key().equals("")) {
					statusText = opportunity.getSale_phase_key() +" "+opportunity.getSale_phase_value()+"%";
					
					//显示真实和预估
					if (opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
						statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getReal_deal_sum(), 2);
						viewHolder.stateIcon.setVisibility(View.VISIBLE);
					}
					else {
						statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
						viewHolder.stateIcon.setVisibility(View.GONE);	
					}		
					
				}	
			}		
							
			viewHolder.moneyText.setText(statusMoney);
			viewHolder.statusText.setText(statusText);
			
			return convertView;
		}
		
		/**
		 * 项目
		 */
		private View getProjectView(int position, View convertView){
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				viewHolder = new ViewHolder();

				viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.project_root);
				viewHolder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
				viewHolder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.project_name);
				viewHolder.progressPercentText = (TextView) convertView.findViewById(R.id.project_progress_percent);

				viewHolder.projectNumText = (TextView) convertView.findViewById(R.id.project_num_text);

				viewHolder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
				viewHolder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.project_sector_root);

				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final ProjectItemContent project = (ProjectItemContent) getItem(position);
			
			viewHolder.nameText.setText(project.getTitle());
			
			viewHolder.rootView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customValue.setValue(project.getId());
					customValue.setValue_name(project.getTitle());
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			viewHolder.collectRoot.setVisibility(View.GONE);
			// Archived projects, with is_archive set to "1", show the archived label instead of
			// progress. Others show the integer progress (0 when unparseable) on both the text and
			// the round bar, plus completed over total task counts.
			if(project.getIs_archive().equals("1"))
			{
				viewHolder.collectRoot.setVisibility(View.GONE);		
				viewHolder.progressPercentText.setVisibility(View.GONE);
				viewHolder.projectNumText.setVisibility(View.GONE);
				viewHolder.progressText.setText("已归档");
			}else{
				viewHolder.progressPercentText.setVisibility(View.VISIBLE);
				viewHolder.projectNumText.setVisibility(View.VISIBLE);
				int percent = GroupsHelper.parseIntOr(project.getProgress(), 0);
				viewHolder.progressText.setText(percent+"");
				viewHolder.projectNumText.setText(project.getComplete_count()+"/"+project.getTotal_count());
				
				viewHolder.progressBar.setProgress(percent);
			}
			
			String expiredText = "";
			
			// The second line names the owners for cross-department projects and the department
			// otherwise, followed by a red delayed tag or a grey not-started tag.
			if(project.getIs_crossdep().equals("true"))
				expiredText += "<font color=#AAAAAA>"+project.getOwnerString()+ "&nbsp&nbsp</font>";
			else
				expiredText += "<font color=#AAAAAA>"+project.getFrom_group_name()+ "&nbsp&nbsp</font>";
			
			if(project.getProjectStatusText().equals("延期"))
			{
				expiredText += "<font color=#FE6363>延期</font>";
			}
			else if(project.getProjectStatusText().equals("未开始"))
			{
				expiredText += "<font color=#AAAAAA>未开始</font>";
			}
			
			if(expiredText.equals(""))
				viewHolder.groupNameText.setVisibility(View.GONE);
			else
			{
				viewHolder.groupNameText.setVisibility(View.VISIBLE);
				viewHolder.groupNameText.setText(Html.fromHtml(expiredText));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Loads one page of sales opportunities into the related list. onPreExecute prepares the UI on
	 * the main thread, the fetch runs on NetTask.executor, and onPostExecute merges the results
	 * and updates the pager.
	 */
	public class SalesOpportunityLoadTask extends AsyncTask<Void, Void, Void>{
		
		private SalesOpportunityListContent result;
		private int pageIndex = 1;
		
		public SalesOpportunityLoadTask(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		protected Void doInBackground(Void... param) {
			result = GroupApi.listSalesOpportunities(currentUser.getId(), currentUser.getToken(), pageIndex+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Page 1 empties the list and shows the full spinner; later pages show the footer
			// spinner.
			if (pageIndex == 1) {
				relatedWaitLoading.setVisibility(View.VISIBLE);
				relatedPager.showIdle();
				searchEmptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			}
			else {
				relatedPager.showLoading();
			}
		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void err) {
			super.onPostExecute(err);
			
			// Clearing the field first lets loadMoreRelated start the next page.
			salesOpportunityLoadTask = null;
			relatedWaitLoading.setVisibility(View.GONE);
			
			if (pageIndex == 1) {
				// Page 1 is cleared again on arrival so the list holds only this response.
				relatedItems.clear();
			}
			
			if (GroupsHelper.checkResponse(result, ApplicationChooseRelatedActivity.this, false)) {
				
				if (result.getData() != null) {
					relatedItems.addAll(result.getData());
					
					if (result.getData().size() == 20) {
						relatedPager.showLoadMore();
						relatedPageIndex = pageIndex+1;
					}
					else {
						relatedPager.showIdle();
					}
				}
				
				relatedAdapter.notifyDataSetChanged();
			}
			else if (pageIndex != 1) {
				relatedPager.showLoadMore();
			}
			
			if (searchItems.isEmpty()) {
				searchEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Loads one page of sales targets into the related list through the same steps as the
	 * opportunity loader, using the target list API.
	 */
	public class SaleTargetLoadTask extends AsyncTask<Void, Void, Void>{
		
		private SaleTargetListContent result;
		private int pageIndex = 1;
		
		public SaleTargetLoadTask(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		protected Void doInBackground(Void... param) {
			result = GroupApi.getSaleTargetList(currentUser.getId(), currentUser.getToken(), pageIndex+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (pageIndex == 1) {
				relatedWaitLoading.setVisibility(View.VISIBLE);
				relatedPager.showIdle();
				searchEmptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			}
			else {
				relatedPager.showLoading();
			}
		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void err) {
			super.onPostExecute(err);
			
			// Clearing the field re-enables loadSaleTargets; a full page of 20 advances
			// relatedPageIndex for the footer.
			saleTargetLoadTask = null;
			relatedWaitLoading.setVisibility(View.GONE);
			
			if (pageIndex == 1) {
				relatedItems.clear();
			}
			
			if (GroupsHelper.checkResponse(result, ApplicationChooseRelatedActivity.this, false)) {
				
				if (result.getData() != null) {
					relatedItems.addAll(result.getData());
					
					if (result.getData().size() == 20) {
						relatedPager.showLoadMore();
						relatedPageIndex = pageIndex+1;
					}
					else {
						relatedPager.showIdle();
					}
				}
				
				relatedAdapter.notifyDataSetChanged();
			}
			else if (pageIndex != 1) {
				relatedPager.showLoadMore();
			}
			
			if (searchItems.isEmpty()) {
				searchEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Searches sales targets by keyword, one page per run, and puts the results in the search
	 * list. searchByKeyword starts page 1, and loadMoreSearch starts later pages with
	 * searchPageIndex.
	 */
	public class SaleTargetSearchTask extends AsyncTask<Void, Void, Void>{
		
		private SaleTargetListContent result;
		private int pageIndex = 1;
		private String searchKeyword;
		
		public SaleTargetSearchTask(int pageIndex, String searchKeyword) {
			this.pageIndex = pageIndex;
			this.searchKeyword = searchKeyword;
		}

		@Override
		protected Void doInBackground(Void... param) {
			result = GroupApi.searchSaleTarget(currentUser.getId(), currentUser.getToken(), searchKeyword, pageIndex+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (pageIndex == 1) {
				searchWaitLoading.setVisibility(View.VISIBLE);
				searchPager.showIdle();
				searchEmptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}
			else {
				searchPager.showLoading();
			}
		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void err) {
			super.onPostExecute(err);
			
			// Clearing the field re-enables loadMoreSearch; cancelRunningTasks clears it instead
			// when the task is cancelled.
			saleTargetSearchTask = null;
			searchWaitLoading.setVisibility(View.GONE);
			
			if (pageIndex == 1) {
				searchItems.clear();
			}
			
			// If the server response is rejected, page 1 stays empty and shows the empty hint,
			// while a later page brings back the load-more footer for a retry.
			if (GroupsHelper.checkResponse(result, ApplicationChooseRelatedActivity.this, false)) {
				
				if (result.getData() != null) {
					searchItems.addAll(result.getData());
					
					if (result.getData().size() == 20) {
						searchPager.showLoadMore();
						searchPageIndex = pageIndex+1;
					}
					else {
						searchPager.showIdle();
					}
				}
				
				searchAdapter.notifyDataSetChanged();
			}
			else if (pageIndex != 1) {
				searchPager.showLoadMore();
			}
			
			if (searchItems.isEmpty()) {
				searchEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Searches sales opportunities by keyword, one page per run, following the same page-1 reset
	 * and page-of-20 continuation rules as the target search.
	 */
	public class SalesOpportunitySearchTask extends AsyncTask<Void, Void, Void>{
		
		private SalesOpportunityListContent result;
		private int pageIndex = 1;
		private String searchKeyword;
		
		public SalesOpportunitySearchTask(int pageIndex, String searchKeyword) {
			this.pageIndex = pageIndex;
			this.searchKeyword = searchKeyword;
		}

		@Override
		protected Void doInBackground(Void... param) {
			result = GroupApi.searchSaleChance(currentUser.getId(), currentUser.getToken(), searchKeyword, pageIndex+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (pageIndex == 1) {
				searchWaitLoading.setVisibility(View.VISIBLE);
				searchPager.showIdle();
				searchEmptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}
			else {
				searchPager.showLoading();
			}
		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void err) {
			super.onPostExecute(err);
			
			// Clearing the field is what lets the next load-more tap start a new page.
			salesOpportunitySearchTask = null;
			searchWaitLoading.setVisibility(View.GONE);
			
			if (pageIndex == 1) {
				searchItems.clear();
			}
			
			if (GroupsHelper.checkResponse(result, ApplicationChooseRelatedActivity.this, false)) {
				
				if (result.getData() != null) {
					searchItems.addAll(result.getData());
					
					if (result.getData().size() == 20) {
						searchPager.showLoadMore();
						searchPageIndex = pageIndex+1;
					}
					else {
						searchPager.showIdle();
					}
				}
				
				searchAdapter.notifyDataSetChanged();
			}
			else if (pageIndex != 1) {
				searchPager.showLoadMore();
			}
			
			if (searchItems.isEmpty()) {
				searchEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Searches projects on the server by keyword, one page per run, even though filterProjects can
	 * filter the loaded projects locally.
	 */
	public class ProjectSearchTask extends AsyncTask<Void, Void, Void>{
		
		private ProjectListContent result;
		private int pageIndex = 1;
		private String searchKeyword;
		
		public ProjectSearchTask(int pageIndex, String searchKeyword) {
			this.pageIndex = pageIndex;
			this.searchKeyword = searchKeyword;
		}

		@Override
		protected Void doInBackground(Void... param) {
			result = GroupApi.searchProject(currentUser.getId(), currentUser.getToken(), searchKeyword, pageIndex+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (pageIndex == 1) {
				searchWaitLoading.setVisibility(View.VISIBLE);
				searchPager.showIdle();
				searchEmptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}
			else {
				searchPager.showLoading();
			}
		
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void err) {
			super.onPostExecute(err);
			
			// Clearing the field re-enables loadMoreSearch for project mode.
			projectSearchTask = null;
			searchWaitLoading.setVisibility(View.GONE);
			
			if (pageIndex == 1) {
				searchItems.clear();
			}
			
			if (GroupsHelper.checkResponse(result, ApplicationChooseRelatedActivity.this, false)) {
				
				if (result.getData() != null) {
					searchItems.addAll(result.getData());
					
					if (result.getData().size() == 20) {
						searchPager.showLoadMore();
						searchPageIndex = pageIndex+1;
					}
					else {
						searchPager.showIdle();
					}
				}
				
				searchAdapter.notifyDataSetChanged();
			}
			else if (pageIndex != 1) {
				searchPager.showLoadMore();
			}
			
			if (searchItems.isEmpty()) {
				searchEmptyHint.setVisibility(View.VISIBLE);
			}
			else {
				searchEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 89 && resultCode == RESULT_OK){
			String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			String projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
			
			if(customerId != null)
			{
				this.customerId = customerId;
				this.groupId = "";
				this.projectId = "";	
			}
			
			if(groupId != null){
				this.groupId = groupId;
				this.customerId = "";	
				this.projectId = "";
			}
			
			if(projectId != null)
			{
				this.projectId = projectId;
				this.customerId = "";
				this.groupId = "";
			}
			
			updateHeaderText();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_choose_related);
		
		customValue = (ShenpiCustomValueContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		callerComponent = (ComponentName) getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");				
		groupId	= AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_GROUPID");
		projectId 	= AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_PROJECTID");
		customerId	= AppSettingsStore.getUserCompanyString("LAST_CREATE_TASK_CUSTOMERID");
				
		if (customValue == null) {
			finish();
		}else{
			initViews();
			loadData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK ){ 
			if(!(callerComponent!=null && callerComponent.getClassName().equals("com.jalvenix.activity.SmartCoverActivity")
					||callerComponent!=null&&callerComponent.getClassName().equals("com.jalvenix.activity.WorkTimeCountBoardActivity"))){
			if(searchCover.getVisibility() == View.VISIBLE){
				searchCover.setVisibility(View.GONE);
				return true;
			}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCurrentUserChanged(boolean stored) {
	
		
	}
	

}
