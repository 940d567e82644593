/*
 * Shows one project's jobs in a list split into date sections, and passes list scroll and swipe
 * gestures to a header callback. bind stores the project, onCreateView builds the list, adapter
 * and empty hint, and refreshData or onResume then start LoadTasksTask. The task's result goes
 * through setJobs into jobList, which groupJobsByDate turns into adapter sections.
 * HeaderScrollListener and syncHeaderOffset share firstVisibleItem to decide whether the header is
 * collapsed or offset. setJobs needs onCreateView to have run, because it uses adapter, listView
 * and emptyHintView.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.ProjectTaskListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ProjectTaskListFragment2 extends TabBaseFragment {
	/**
	 * getChildViewType returns this for every job row, and getViewTypeCount reports
	 * VIEW_TYPE_HEADER (2) as the number of view types.
	 */
	private static final int VIEW_TYPE_ITEM = 1;
	private static final int VIEW_TYPE_HEADER = 2;

	private ProjectListContent.ProjectItemContent selectedProject;
	/**
	 * Stays null until the first result arrives, so refreshData uses null to mean no load has
	 * finished yet.
	 */
	private ArrayList<JobListContent.JobItemContent> jobList = null;
	private UITableView listView = null;
	private TaskListAdapter adapter = null;
	private TextView emptyHintView;

	private LoadTasksTask loadTask = null;
	
	private ProjectTaskListActivity.ScrollListener headerCallback = null;
	private int touchStartY;
	/**
	 * A vertical drag of half this distance (25dp) fires one bottom bar toggle in the touch
	 * listener.
	 */
	private int switchThreshold = GroupsHelper.dpToPx(50);
	private boolean isDragging = false;
	
    /**
     * The most the header can be pushed up, in pixels. A first row top below minus this value is
     * clamped to it.
     */
    private int headerOffsetLimit = GroupsHelper.dpToPx(180);

	
    public void setHeaderCallback(ProjectTaskListActivity.ScrollListener headerCallback) {
		this.headerCallback = headerCallback;
	}
	
	/**
	 * A null argument keeps the current contents but still updates the hint. Otherwise the list is
	 * replaced with a copy and the sections are rebuilt.
	 */
	public void setJobs(ArrayList<JobListContent.JobItemContent> _jobList) {
		if (jobList == null) {
			jobList = new ArrayList<JobListContent.JobItemContent>();
		}
		if (_jobList != null) {
			
			jobList.clear();
			jobList.addAll(_jobList);
			groupJobsByDate();
		}

		updateEmptyHint();
	}

	/**
	 * Reads jobList rather than the sections, so jobs hidden as pending still count as content.
	 */
	private void updateEmptyHint() {
		if (jobList != null) {
			if (jobList.isEmpty() == true) {
				emptyHintView.setVisibility(View.VISIBLE);
			} else {
				emptyHintView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Consecutive jobs with the same day count share a section, so the grouping relies on the list
	 * order. For example, day counts 3, 3, 5 give a section for 3 holding two jobs and a section
	 * for 5 holding one. A day count that reappears after a different one opens a second section.
	 * Expired jobs and jobs due today go into one list that is inserted after the loop. Jobs
	 * without an end date get a trailing section.
	 */
	private void groupJobsByDate() {
		adapter.clearSections();
		int currentSectionDays = Integer.MIN_VALUE;
		ArrayList<JobListContent.JobItemContent> currentList = null;
		ArrayList<JobListContent.JobItemContent> noEndDateJobs = new ArrayList<>();
		ArrayList<JobListContent.JobItemContent> outDateJobs = new ArrayList<>();
		for (JobListContent.JobItemContent jobItem : jobList) {
			// Jobs that TaskSubmitTask still reports as pending are left out of every section.
			if(TaskSubmitTask.isPending(jobItem.getId())){
				continue;
			}
			String endDate = jobItem.getEnd_date_normal();

			if (jobItem.isJobExired()) {
				outDateJobs.add(jobItem);
				// Resets the running day count, so a following job due in 0 days never reuses a
				// stale currentList.
				currentSectionDays = 0;
			} else if (endDate == null || endDate.equals("")) {
				noEndDateJobs.add(jobItem);
			} else {
				int daysDiff = GroupsHelper.getDaysToDate(endDate);
				if (daysDiff == 0) {
					outDateJobs.add(jobItem);
					currentSectionDays = daysDiff;
				} else if (daysDiff == currentSectionDays) {
					currentList.add(jobItem);
				} else {
                	currentList = new ArrayList<>();
					currentList.add(jobItem);
					currentSectionDays = daysDiff;
					adapter.addSection(getDateLabel(currentSectionDays), currentList, null);
				}
			}
		}
		if (!noEndDateJobs.isEmpty()) {
			adapter.addSection("\u65e0\u622a\u6b62\u65e5\u671f", noEndDateJobs, null);
		}
		if (!outDateJobs.isEmpty()) {
			// Inserted with insertSection instead of appended, and labelled as today even though
			// it also holds expired jobs.
			adapter.insertSection(getDateLabel(0), outDateJobs, null, true);
		}
		adapter.notifyDataSetChanged();
		// Scrolls back to the top after each rebuild, so the old scroll position is not kept.
		listView.setSelection(0);
	}

	/**
	 * Day 0 and day 1 get a fixed prefix in front of the helper's date text. Other values use the
	 * helper text alone. getChildView compares titles against getDateLabel(0) to recognise the
	 * today section.
	 */
	public String getDateLabel(int sectionDays) {
		if (sectionDays == 0) {
			return "\u4eca\u5929 " + GroupsHelper.getDateLabel(0);
		} else if (sectionDays == 1) {
			return "\u660e\u5929 " + GroupsHelper.getDateLabel(1);
		}

		return GroupsHelper.getDateLabel(sectionDays);
	}

	/**
	 * loadTask is non-null while a load is running, so calls made during a load are ignored.
	 * onPostExecute clears it.
	 */
	public void startLoadTask() {
		if (loadTask == null) {
			loadTask = new LoadTasksTask();
			loadTask.executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}

	
	
	public class TaskListAdapter extends SectionedAdapter {
		
		/**
		 * Every recycled row has each field reset (visibility, margin, colour, icon width), so
		 * values from an earlier job do not carry over.
		 */
		@Override
		public View getChildView(int position, View convertView) {
			TaskViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new TaskViewHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.listarray_group_task_list, null);
				viewHolder.rootLayout = (RelativeLayout) convertView
						.findViewById(R.id.task_root);
				viewHolder.memberText = (TextView) convertView
						.findViewById(R.id.task_member);
				viewHolder.timeText = (TextView) convertView
						.findViewById(R.id.task_time);
				viewHolder.contentText = (TextView) convertView
						.findViewById(R.id.task_content);

				viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.task_state_icon);
				viewHolder.timeTipText = (TextView) convertView
						.findViewById(R.id.task_time_tip);
				viewHolder.contentRoot = (LinearLayout) convertView
						.findViewById(R.id.task_content_root);
				viewHolder.timeRoot = (LinearLayout) convertView
						.findViewById(R.id.task_time_root);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (TaskViewHolder) convertView.getTag();
			}

			final JobListContent.JobItemContent li = (JobListContent.JobItemContent) getItem(position);
			if (li.getOwners() != null && li.getOwners().isEmpty() == false) {
				viewHolder.memberText.setText(buildOwnerNames(
						li.getFrom_group_id(), li.getOwners()));
				viewHolder.memberText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.memberText.setVisibility(View.GONE);
			}
			viewHolder.contentText.setText(GroupsHelper.buildJobTitleSpan(li,
					activity));

			Section section = getSectionForPosition(position);
			boolean isOverdate = li.isJobExired();
			// Matches by title text, so this is true only for the section built from
			// getDateLabel(0).
			boolean isTodaySection = getDateLabel(0).equals(
					section.getTitle());

			String startDate = li.getStart_date();
			String endDate = li.getEnd_date_normal();

			LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) viewHolder.contentRoot
					.getLayoutParams();
			// With neither date, the time column is hidden and the content gets a 10dp left margin
			// to make up for the gap.
			if (startDate.equals("") && endDate.equals("")) {
				viewHolder.timeRoot.setVisibility(View.GONE);
				contentParams.leftMargin = GroupsHelper.dpToPx(10);
			} else {
				contentParams.leftMargin = 0;
				viewHolder.timeRoot.setVisibility(View.VISIBLE);
				viewHolder.timeTipText.setVisibility(View.VISIBLE);
				// Expired jobs show a fixed label in red and hide the tip line, whatever their
				// dates are.
				if (isOverdate) {
					viewHolder.timeText.setText("\u8fc7\u671f");
					viewHolder.timeTipText.setVisibility(View.GONE);
					viewHolder.timeText
							.setTextColor(Color.rgb(234, 99, 99));
				} else {
					viewHolder.timeText.setTextColor(Color.rgb(85, 85,
							85));
					viewHolder.timeTipText.setVisibility(View.VISIBLE);
					if (!startDate.equals("")) {
						// In the today section, a job that did not start today shows its full
						// month, day and time, so an earlier start is not read as today.
						if (isTodaySection && !li.isJobStartToday()) {
							viewHolder.timeText
									.setText(GroupsHelper
											.toMonthDayHourMinute(startDate));
						} else {
							viewHolder.timeText
									.setText(GroupsHelper
											.getTimeOfDay(startDate));
						}
						if (endDate.equals("")) {
							viewHolder.timeTipText.setText("\u5f00\u59cb");
						} else if (li.isStartEndSameday()) {
							viewHolder.timeTipText.setText(GroupsHelper
									.getTimeOfDay(endDate));
						} else {
							viewHolder.timeTipText
									.setText(GroupsHelper
											.toMonthDayHourMinute(endDate));
						}
					} else if (!endDate.equals("")) {
						viewHolder.timeTipText.setText("\u5230\u671f");
						viewHolder.timeText.setText(GroupsHelper
								.getTimeOfDay(endDate));
					}
				}
			}
			viewHolder.contentRoot.setLayoutParams(contentParams);

			viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openJobDetail(li.getId());
				}
			});
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.stateIcon
					.getLayoutParams();
			// Only these two exact level strings show an icon, at 50dp or 30dp wide. Any other
			// level hides it.
			if (li.getLevel().equals("3-very_important")) {
				viewHolder.stateIcon.setVisibility(View.VISIBLE);
				viewHolder.stateIcon.setImageResource(R.drawable.veryimportant);
				layoutParams.width = GroupsHelper.dpToPx(50);
				viewHolder.stateIcon.setLayoutParams(layoutParams);
			} else if (li.getLevel().equals("2-important")) {
				viewHolder.stateIcon.setVisibility(View.VISIBLE);
				viewHolder.stateIcon.setImageResource(R.drawable.important);
				layoutParams.width = GroupsHelper.dpToPx(30);
				viewHolder.stateIcon.setLayoutParams(layoutParams);
			} else {
				viewHolder.stateIcon.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		@Override
		public View getSectionView(int position, View convertView) {
			convertView = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
			Section section = (Section) getItem(position);
			TextView textView = (TextView) convertView.findViewById(R.id.task_section_text);
			textView.setText(section.getTitle());
			convertView.setBackgroundColor(Color.WHITE);
			
			return convertView;
		}

		@Override
		public int getChildViewType(Object item) {
			return VIEW_TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_HEADER;
		}

		/**
		 * Joins nicknames with commas and ends with a fixed suffix. Past three owners it stops
		 * after the third name and appends a text that holds the total. For example, owners A and
		 * B give "A,B" plus the suffix, while five owners give "A,B,C" plus text containing 5.
		 */
		public String buildOwnerNames(String from_group_id,
				ArrayList<GroupInfoContent.GroupUser> owners) {
			String ownerNames = "";
			if (owners == null || owners.isEmpty() == true) {
				return ownerNames;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < owners.size(); ++i) {
				GroupInfoContent.GroupUser uc = owners.get(i);
				sb.append(uc.getNickname());
				if (i == 2 && owners.size() > 3) {
					sb.append("\u7b49" + owners.size() + "\u4eba\u8d1f\u8d23");
					break;
				}
				if (i < owners.size() - 1) {
					sb.append(",");
				} else {
					sb.append("\u8d1f\u8d23");
				}
			}

			ownerNames = sb.toString();
			return ownerNames;
		}

		public class TaskViewHolder {
			RelativeLayout rootLayout;
			ImageView stateIcon;
			TextView contentText;
			TextView timeText;
			TextView timeTipText;
			TextView memberText;
			LinearLayout contentRoot;
			LinearLayout timeRoot;
		}

		/**
		 * The detail screen gets the ids of all jobs in jobList order, including pending ones,
		 * plus the clicked job's index in that list. With duplicate ids the last match wins. If
		 * the id is not found, nothing opens.
		 */
		public void openJobDetail(String clickId) {
			ArrayList<String> jobIds = new ArrayList<String>();

			int currentJobIndex = -1;
			for (int i = 0; i < jobList.size(); ++i) {
				JobListContent.JobItemContent jobItem = jobList.get(i);
				jobIds.add(jobItem.getId());
				if (jobItem.getId().equals(clickId)) {
					currentJobIndex = i;
				}
			}
			if (currentJobIndex != -1) {
				ActivityLauncher.openJobDetailWithIndex(activity, "",
						currentJobIndex, jobIds);
			}
		}

	}

	/**
	 * Runs on NetTask.executor. Requests page 1 with up to 1000 jobs.
	 */
	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {
		private JobListContent jobResult;
		private UserProfile currentUser = UserSession.getCurrentUser();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyHintView.setVisibility(View.GONE);
			((ProjectTaskListActivity) activity).showLoadingIcon(tabId);
			// On the very first load, one request with a different flag set is made on the calling
			// thread and shown right away. The background request then replaces it.
			if(jobList == null){
				jobResult = GroupApi.getProjectJobs(currentUser.getId(), currentUser.getToken(), selectedProject.getId(), 1, 1000, false,false,true);
	            if (GroupsHelper.checkResponse(jobResult, activity, false) && jobResult != null) {
		
	            	setJobs(jobResult.getData());
	            }
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			jobResult = GroupApi.getProjectJobs(currentUser.getId(),
					currentUser.getToken(), selectedProject.getId(), 1, 1000,false,true,false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the response is checked, so a failed load still lets startLoadTask
			// run again.
			loadTask = null;
			
			boolean checkResponse = GroupsHelper.checkResponse(jobResult,activity, false);
			if(checkResponse){
				((ProjectTaskListActivity)activity).hideLoadingIcon(tabId);
				if (jobList == null) {
					jobList = new ArrayList<JobListContent.JobItemContent>();
				} else {
					jobList.clear();
				}
				setJobs(jobResult.getData());
			}else{
				((ProjectTaskListActivity)activity).showFailIcon(tabId);
			}

		}
	}
	
	/**
	 * Written by HeaderScrollListener and read by syncHeaderOffset.
	 */
	private int firstVisibleItem = 0;


    private final class HeaderScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动状态改变时的回调
        }
        
        
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	ProjectTaskListFragment2.this.firstVisibleItem = firstVisibleItem;
        	if(ProjectTaskListFragment2.this.firstVisibleItem != 0){
        		if(headerCallback != null){
        			headerCallback.onHeaderCollapse();
        		}
        		return ;
        	}
        	
            // 获取第一个可见项的滚动偏移
            View firstChild = listView.getChildAt(0);
            if (firstChild == null) return;

            // 计算滚动偏移量，不小于 -headerOffsetLimit
            int scrollOffset = Math.max(firstChild.getTop(), -headerOffsetLimit);
            
            // 如果有回调接口，通知其更新头部偏移
            if (headerCallback != null) {
                headerCallback.onOffsetChanged(scrollOffset);
            }
        }
    }


    
	/**
	 * Position 0 is the added header view, so subtracting one gives the index of the last visible
	 * job. If every job fits on screen, the list is simply returned to the top. Otherwise the
	 * header state is worked out again from firstVisibleItem, just as the scroll listener does.
	 */
	public void syncHeaderOffset(int headOffset) {
		int visibleCount = listView.getLastVisiblePosition() - 1;
		int jsize = jobList != null ? jobList.size() : 0;
		if (visibleCount < jsize - 1) {
			View firstChild = listView.getChildAt(0);
			if (firstChild == null) {
				return;
			}
			if (firstVisibleItem == 0) {
				int scrollOffset = firstChild.getTop();
				headerCallback.onOffsetChanged(scrollOffset);
			} else {
				headerCallback.onHeaderCollapse();
			}
		} else {
			listView.setSelection(0);
		}

	}

 
	
	/**
	 * Only records the host and the project. Loading waits for refreshData or onResume.
	 */
	@Override
	public void bind(GroupsBaseActivity parent, Object data, int position,
			TabPagerAdapter adapter) {
		super.attachHost(parent, position, adapter);
		this.selectedProject = (ProjectListContent.ProjectItemContent) data;
	}
	/**
	 * Loads only while nothing has been loaded yet, and a call with clear set to true does
	 * nothing.
	 */
	@Override
	public void refreshData(boolean clear) {
		if(!clear && jobList == null){
			startLoadTask();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View layoutView = inflater.inflate(R.layout.page_project_task_list, null);

		adapter = new TaskListAdapter();
		View headerView = inflater.inflate(R.layout.head_project_task_empty_header, null);
		listView = (UITableView) layoutView.findViewById(R.id.project_list);
		
		// The header is added before setAdapter, so list positions are one ahead of adapter
		// positions.
		listView.addHeaderView(headerView);
		// 设置 adapter
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new HeaderScrollListener());
		
		// Always returns false, so the list still scrolls while swipes are measured here.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (!isDragging) {
							touchStartY = (int) event.getY();
							isDragging = true;
						}
						break;
	
					case MotionEvent.ACTION_MOVE:
						int currentY = (int) event.getY();
						
						if (!isDragging) {
							isDragging = true;
							touchStartY = currentY;
						}
	
						if (isDragging && headerCallback != null) {
							int deltaY = currentY - touchStartY;
	
							// A downward move past half the threshold calls
							// onBottomBarToggle(false), and an upward move calls it with true. The
							// start point is reset after each call, so a further toggle needs
							// another half-threshold move.
							if (deltaY > switchThreshold / 2) {
								touchStartY = (int) event.getY(); // 记录当前位置，防止重复触发
								if(!headerCallback.onBottomBarToggle(false)){
									touchStartY = (int) event.getY();
								}
							} else if (touchStartY - currentY >= switchThreshold / 2) {
								touchStartY = (int) event.getY(); // 记录当前位置，防止重复触发
								if(!headerCallback.onBottomBarToggle(true)){
									touchStartY = (int) event.getY();
								}
							}
						}
						break;
	
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Ending the gesture lets the next ACTION_DOWN record a new start point.
						isDragging = false;
						break;
				}
	
				return false;
			}
		});

		
		emptyHintView = (TextView) layoutView.findViewById(R.id.empty_hint);

		return layoutView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes only when the host's pending request or depth names this tab, and clears the
		// pending request first.
		if (activity.getPendingRequest() == tabId
				|| activity.getDepth() == tabId) {
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
}
