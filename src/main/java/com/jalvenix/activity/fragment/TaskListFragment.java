/*
 * Shows one tab of unfinished tasks for a scope picked by the prefixed key given to bind:
 * customer_, project_, workplan_, p2p_, or anything else as a group id. loadTasks runs
 * LoadTasksTask on the shared network executor, and its result goes to setTasks, which sorts a
 * copy and has sortAndShowTasks split it into day sections of TaskListAdapter. Pull-to-refresh
 * does not reload; it opens task creation with ids taken from the key. For project keys, a footer
 * shows how many tasks the user may not view. bind must run before onCreateView and any load,
 * because both read filterKey.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BottomAlignPullToRefreshUISwipeTableView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.JobListContent.JobSortNoRemindCompartor;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class TaskListFragment extends TabBaseFragment {

	private BottomAlignPullToRefreshUISwipeTableView taskListView;
	/**
	 * Stays null until the first successful load or setTasks call, and refreshData uses that null
	 * to decide whether to load.
	 */
	private ArrayList<JobListContent.JobItemContent> tasks = null;
	private TextView emptyHint;
	private TaskListAdapter adapter = null;
	/**
	 * The running load, or null; it is reset in onPostExecute so only one load runs at a time.
	 */
	private LoadTasksTask loadTask      = null;
	
	private static final int ITEM_VIEW_TYPE = 1;
	private static final int SECTION_VIEW_TYPE = 2;
	
	/**
	 * Only set for project keys, which is why updateNoPermissionTip touches it only under
	 * isProject.
	 */
	private RelativeLayout sectionRoot;
	private TextView sectionText;

	private String filterKey;
	private String groupId;

	@Override
	public void bind(GroupsBaseActivity activity, Object params, int tabId, TabPagerAdapter adapter) {
		super.attachHost(activity, tabId, adapter);

		// The filter key comes from the tab's params and must be a String.
		filterKey = (String) params;
		groupId = ((GroupTaskListActivity) activity).getWorkPlanId();
		Log.v("GroupDoingTask", filterKey);
	}

	private boolean isCustomer() {
		if (filterKey.startsWith("customer_")) {
			return true;
		}

		return false;
	}
	
	private String getCustomerId() {
		return filterKey.replaceFirst("customer_", "");
	}
	
	private boolean isProject() {
		if (filterKey.startsWith("project_")) {
			return true;
		}

		return false;
	}

	private String getProjectId() {
		return filterKey.replaceFirst("project_", "");
	}

	/**
	 * Also true for customer_ keys, so callers test isCustomer first.
	 */
	private boolean isGroupTask() {
		if (filterKey.startsWith("p2p_")) {
			return false;
		} else if (filterKey.startsWith("project_")) {
			return false;
		} else if (filterKey.startsWith("workplan_")) {
			return false;
		}

		return true;
	}

	private boolean isWorkplan() {
		if (filterKey.startsWith("workplan_")) {
			return true;
		}

		return false;
	}

	private String getP2pId() {
		return filterKey.replaceFirst("p2p_", "");
	}

	@Override
	public void refreshData(boolean forceRefresh) {
		// A forced refresh does nothing here; only the first, unforced call with no data yet
		// starts a load.
		if (!forceRefresh && tasks == null) {
			loadTasks();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_group_task_list, null);
		taskListView = (BottomAlignPullToRefreshUISwipeTableView) v.findViewById(R.id.task_list);
		taskListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
		taskListView.setBottomView(((GroupTaskListActivity)activity).getBottomRoot());
		taskListView.setSectionClass(SectionedAdapter.Section.class);
		taskListView.setOnRefreshListener(new BottomAlignPullToRefreshUISwipeTableView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is dismissed at once because pulling opens a create screen instead
				// of reloading.
				taskListView.finishRefreshing();
				
				// Creation goes ahead only when this helper returns true.
				if (GroupsHelper.showProfessionalUpgradeDialog(activity, ""))
				{
					if (isCustomer()) {
						//通过客户进来的，创建任务时需要直接传递客户ID
						ActivityLauncher.openCreateTaskWithIds(activity, "", "", getCustomerId(), false);
					} else if (isWorkplan()) {
						String startTime    = GroupsHelper.getDefaultTaskStartTime();
						String endTime      = GroupsHelper.getDefaultTaskEndTime();
						String workPlanId   = groupId;
						
						ActivityLauncher.openCreateTaskWithPlan(activity, startTime, endTime, workPlanId);
					} else if (isProject()) {
						ActivityLauncher.openCreateTaskWithIds(activity, ((GroupTaskListActivity)activity).getGroupId(), getProjectId(), "", false);
					} else {
						// For group keys the whole filter key is passed as the group id.
						ActivityLauncher.openCreateTaskWithIds(activity, filterKey, "", "", false);
					}
				}
			}
		});
		
		// 底部合计控件
		if (isProject()) {
			View bottomView = inflater.inflate(R.layout.listarray_crm_sale_target_section, null);
			taskListView.addFooterView(bottomView);
			sectionRoot = (RelativeLayout) bottomView.findViewById(R.id.section_root);
			sectionText = (TextView) bottomView.findViewById(R.id.section_text);
			sectionRoot.setVisibility(View.GONE);
			
		}
		
		adapter = new TaskListAdapter();
		taskListView.setAdapter(adapter);
		emptyHint = (TextView) v.findViewById(R.id.empty_hint);
		emptyHint.setText("没有待处理的任务");
		return v;
	}
	
	/**
	 * The list passed in is copied, not kept, so later changes to it do not reach the view. A null
	 * list leaves the current tasks as they are but still updates the empty hint.
	 */
	public void setTasks(ArrayList<JobListContent.JobItemContent> t){
		if (tasks == null) {
			tasks = new ArrayList<JobItemContent>();
		}
		
		if (t != null) {
			tasks.clear();
			tasks.addAll(t);
			// Sorting first is required: sortAndShowTasks only joins jobs into one section when
			// they come one after another.
			Collections.sort(tasks, new JobSortNoRemindCompartor());
			sortAndShowTasks();
		}
		updateEmptyHint();
	}
	
	private void sortAndShowTasks() {
		adapter.clearSections();

		ArrayList<JobItemContent> group = null;
		ArrayList<JobItemContent> emptyTimeGroup = new ArrayList<JobItemContent>();
		int oldDays = Integer.MIN_VALUE;
		ArrayList<JobItemContent> looseTaskGroup = new ArrayList<JobItemContent>();

		// Jobs whose submit is still pending locally are hidden here but stay in tasks, so
		// openTaskDetail still counts them.
		for (JobItemContent job : tasks) {
			// 求本地的任务状态
			if (TaskSubmitTask.isPending(job.getId())) {
				continue;
			}
			String time = job.getSortTime(false);

			// Expired jobs go to the today group, and oldDays becomes 0 so the next dated job
			// opens a new section.
			if (job.isJobExired()) {
				looseTaskGroup.add(job);
				oldDays = 0;
				continue;
			}

			// Jobs with no sort time are gathered and added after every dated section. They do not
			// change oldDays.
			if ((time == null) || time.equals("")) {
				emptyTimeGroup.add(job);
			} else {
				int days = GroupsHelper.getDaysToDate(time);

				if (days == 0) {
					looseTaskGroup.add(job);
					oldDays = days;
				} else if (days != oldDays) {
					group = new ArrayList<JobItemContent>();
					group.add(job);
					adapter.addSection(GroupsHelper.getDayLabel(days), group, null);
					oldDays = days;
				} else {
					// This branch is reached only when days equals a nonzero oldDays, which only
					// the branch above sets, so group is never null here.
					group.add(job);
				}
			}
		}

		if (!emptyTimeGroup.isEmpty()) {
			adapter.addSection("无截止日期", emptyTimeGroup, null);
		}

		if (!looseTaskGroup.isEmpty()) {
			// The today group is inserted rather than added at the end, under the same day-0 label
			// that getChildView checks.
			adapter.insertSection(GroupsHelper.getDayLabel(0), looseTaskGroup, null, true);
		}

		adapter.notifyDataSetChanged();
		taskListView.setSelection(0);
	}

	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {

		private JobListContent taskData = null;
		private UserProfile profile;

		public LoadTasksTask() {
			profile = UserSession.getCurrentUser();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The branch order matters: customer, then project, then group (any key that is not
			// p2p_, project_ or workplan_), then work plan, and the last branch handles p2p_ keys.
			// Every fetch asks for page 1 with up to 1000 items.
			if (isCustomer()) {
				taskData = GroupApi.listCustomerTasks(profile.getId(), profile.getToken(), getCustomerId(), "1", 1, 1000);
			}else if (isProject()) {
				taskData = GroupApi.listProjectTasks(profile.getId(), profile.getToken(), getProjectId(), 1, 1000, false, true, false);
			} else if (isGroupTask()) {
				
					taskData = GroupApi.listGroupTasks(profile.getId(), profile.getToken(), filterKey, 1, 1000, true, false,
							true, false);
			}else if(isWorkplan()){
				taskData = GroupApi.getTask4WorkPlan(groupId,"not_complete", "1", "1000");
			}else {
				taskData = GroupApi.listGroupTasks(profile.getId(), profile.getToken(), getP2pId(), 1, 1000, false, false, true,
						false);
			}

			return null;

		}

		@Override
		protected void onPreExecute() {

			((GroupTaskListActivity) activity).showRotateImage(tabId);

			emptyHint.setVisibility(View.GONE);
			updateNoPermissionTip(false);
			// On the first load of non-customer tabs, a fetch is made here with the last flag set.
			// For group, p2p and work plan keys its data is shown at once when it is valid and not
			// empty. In the project branch it only fills taskData, which doInBackground then
			// replaces.
			if ((tasks == null) && !isCustomer()) {
				if (isProject()) {
					taskData = GroupApi.listProjectTasks(profile.getId(), profile.getToken(), getProjectId(), 1, 1000, false, true,
							true);
				} else {
					if (isGroupTask()) {
						taskData = GroupApi.listGroupTasks(profile.getId(), profile.getToken(), filterKey, 1, 1000, true, false,
								true, true);
					}else if(isWorkplan()){
						taskData = GroupApi.getTask4WorkPlan(groupId,"not_complete", "1", "1000");
					}else {
						taskData = GroupApi.listGroupTasks(profile.getId(), profile.getToken(), getP2pId(), 1, 1000, false, false,
								true, true);
					}

					if (GroupsHelper.checkResponse(taskData, activity, false) && (taskData.getData() != null)
							&& !taskData.getData().isEmpty()) {
						setTasks(taskData.getData());
					}
				}
			}

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			loadTask = null;

			// On failure the fail image is shown and the tasks already on screen stay.
			if (GroupsHelper.checkResponse(taskData, activity, false) && (taskData.getData() != null)) {
				((GroupTaskListActivity) activity).hideRotateImage(tabId);

				if (tasks == null) {
					tasks = new ArrayList<JobItemContent>();
				}

				tasks.clear();
				taskListView.finishRefreshing();
				setTasks(taskData.getData());
				// This runs before setDoingCount, so the footer compares against the host's count
				// from before this load.
				updateNoPermissionTip(true);
				((GroupTaskListActivity) activity).setDoingCount(taskData.getData()
						.size());
			} else {
				((GroupTaskListActivity) activity).showFailImage(tabId);
				updateEmptyHint();
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The tab loads when the host's pending request or its depth matches this tab.
		if ((activity.getPendingRequest() == tabId) || (activity.getDepth() == tabId)) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}

	public void loadTasks() {
		if (loadTask == null) {
			loadTask = new LoadTasksTask();
			loadTask.executeOnExecutor(NetTask.executor);
		}
	}

	public class TaskListAdapter extends SectionedAdapter {

		public class ViewHolder {

			RelativeLayout rowRoot;
			LinearLayout contentRoot;
			TextView memberText;
			TextView contentText;
			LinearLayout timeRoot;
			TextView timeText;
			TextView timeTipText;
			ImageView stateIcon;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getChildViewType(Object item) {
			return ITEM_VIEW_TYPE;
		}
		
		

		@Override
		public View getChildView(int position, View convertView) {
			ViewHolder holder = null;
			View row = null;

			// Rows are reused through the ViewHolder tag, so each branch below must set every
			// visibility and text it relies on.
			if (convertView == null) {
				holder = new ViewHolder();
				row = activity.getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				holder.rowRoot = (RelativeLayout) row.findViewById(R.id.task_root);
				holder.memberText = (TextView) row.findViewById(R.id.task_member);
				holder.timeText = (TextView) row.findViewById(R.id.task_time);
				holder.contentText = (TextView) row.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView) row.findViewById(R.id.task_state_icon);
				holder.timeTipText = (TextView) row.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout) row.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout) row.findViewById(R.id.task_time_root);
				row.setTag(holder);

			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			Section section = getSectionForPosition(position);
			final JobItemContent job = (JobItemContent) getItem(position);

			holder.memberText.setText(GroupsHelper.getOwnerSummary(job.getFrom_group_id(), job.getOwners()));
			// A job with no owners hides the member line.
			if ((job.getOwners() == null) || job.getOwners().isEmpty()) {
				holder.memberText.setVisibility(View.GONE);
			} else {
				holder.memberText.setText(GroupsHelper.getOwnerSummary(job.getFrom_group_id(), job.getOwners()));
				holder.memberText.setVisibility(View.VISIBLE);
			}

			holder.contentText.setText(GroupsHelper.buildJobTitleSpan(job, activity));
			holder.rowRoot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openTaskDetail(job.getId());
				}
			});

			boolean isTaskExired = job.isJobExired();

			// True for rows in the today section, which holds both today's jobs and expired ones.
			boolean displayExiredContext = GroupsHelper.getDayLabel(0)
					.equals(section.getTitle());
			 
			String startDate = job.getStart_date();
			String endDate = job.getEnd_date_normal();

			 
 			LinearLayout.LayoutParams contentLayoutParam = (LinearLayout.LayoutParams) holder.contentRoot.getLayoutParams();

			// Both dates are compared with equals, so the job getters must not return null.
			if (startDate.equals("") && endDate.equals("")) 
			{
				holder.timeRoot.setVisibility(View.GONE);
				contentLayoutParam.leftMargin =  GroupsHelper.dpToPx(10);
			 
 			} else {
				
 				contentLayoutParam.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTipText.setVisibility(View.VISIBLE);
				// Expired jobs show the expired label in red, with no tip text.
				if (isTaskExired) {
					holder.timeText.setText("过期");
					holder.timeTipText.setVisibility(View.GONE);
					holder.timeText.setTextColor(0xffea6363);
				} else {
					holder.timeText.setTextColor(0xff555555);
					holder.timeTipText.setVisibility(View.VISIBLE);
					if (!startDate.equals("")) {
						// In the today section, a job that started on another day shows its full
						// month, day and time. In other sections the time of day is enough.
						if(!displayExiredContext || job.isJobStartToday()) {
							holder.timeText.setText(GroupsHelper.getTimeOfDay(startDate));
						}else {
							holder.timeText.setText(GroupsHelper.toMonthDayHourMinute(startDate));
						}
						 					

						// With no end date the tip says start. Otherwise it shows the end time, as
						// time of day only when start and end fall on the same day.
						if (endDate.equals("")) 
						{
 							holder.timeTipText.setText("开始");
						} 
						else 
						{
							 
 							if(job.isStartEndSameday()) {
								holder.timeTipText.setText(GroupsHelper.getTimeOfDay(endDate));
 							}else {
								holder.timeTipText.setText(GroupsHelper.toMonthDayHourMinute(endDate));
 							}
 						}
					} 
					else if (!endDate.equals("")) 
					{
						holder.timeTipText.setText("到期");
						holder.timeText.setText(GroupsHelper.getTimeOfDay(endDate));
					 
					}
				}
			}
			
			holder.contentRoot.setLayoutParams(contentLayoutParam);

			int width = 0;
			LinearLayout.LayoutParams stateLayoutParam = (LinearLayout.LayoutParams) holder.stateIcon
					.getLayoutParams();

			// The level string sets the icon: very important is 50dp wide, important is 30dp, and
			// any other value hides it.
			if (job.getLevel()
					.equals("3-very_important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
			

				width = GroupsHelper.dpToPx(50);

				stateLayoutParam.width = width;
				holder.stateIcon.setLayoutParams(stateLayoutParam);
			} else if (job.getLevel()
					.equals("2-important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.important);
			

				width = GroupsHelper.dpToPx(30);

				stateLayoutParam.width = width;
				holder.stateIcon.setLayoutParams(stateLayoutParam);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}
		
 
		
			return row;
		}

		/**
		 * Builds the ids of all loaded tasks in list order and opens the detail pager at the
		 * clicked one. If the id appears twice, the last match wins; if it is not found, nothing
		 * opens.
		 */
		public void openTaskDetail(String jobId) {
			ArrayList<String> jobIdLists = new ArrayList<String>();
			int activeIndex = -1;
			
			for(int i=0; i<tasks.size(); i++) {
				jobIdLists.add(tasks.get(i).getId());
				if(tasks.get(i).getId().equals(jobId)) {
					activeIndex = i;
				}
			}
			
			if(activeIndex != -1) {
				ActivityLauncher.openJobDetailWithIndex(activity, "", activeIndex, jobIdLists);
			}
		}
		 
		
		@Override
		public View getSectionView(int position, View convertView) {

			// A new header view is inflated on every call; convertView is not reused.
			View layout = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);

			Section section = (Section) this.getItem(position);
			 TextView taskText = (TextView) layout.findViewById(R.id.task_section_text);
 			taskText.setText(section.getTitle());
 			
 			layout.setBackgroundColor(Color.WHITE);
		
			return layout;
		}
	}

	/**
	 * Counts the loaded tasks plus every task's subtasks_order entries and compares this with the
	 * host's count, which is 0 if it cannot be parsed. For example, 5 tasks, one with 2 subtasks,
	 * give 7; a host count of 10 shows 3 hidden tasks. If the host count is not larger, the footer
	 * is left as it is.
	 */
	private void updateNoPermissionTip(boolean isRefresh) {
		if (isProject()) {
			if (isRefresh) {
				
				int allTaskCount = 0;
				
				allTaskCount = tasks.size();
				
				for(JobItemContent itemContent : tasks) {
					if(itemContent.getSubtasks_order()!= null) {
						allTaskCount += itemContent.getSubtasks_order().size();
					}
				}
				
				
				int projectTaskCount = GroupsHelper.parseIntOr(((GroupTaskListActivity)activity).getDoingCount() , 0);
				
				if(projectTaskCount > allTaskCount) {
					sectionRoot.setVisibility(View.VISIBLE);
					sectionText.setText( projectTaskCount-allTaskCount +"条无权限查看任务");
				}
				
			} else {
				// Before each load the footer is hidden, so a stale count never stays on screen
				// during loading.
				sectionRoot.setVisibility(View.GONE);
			}
		}
	}

	private void updateEmptyHint() {
		// While nothing has loaded, tasks is null and the hint is left unchanged. A non-empty list
		// makes the hint INVISIBLE, so its space is kept.
		if (tasks != null) {
			if (tasks.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
}
