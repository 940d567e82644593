/*
 * Shows a team work board: the current user's running task and hour totals in a list header, and
 * below it an expandable list with one group per team plus an "all" group. WorkBoardLoadTask
 * fetches the board and the hour counts off the main thread. refreshBoardData then splits the
 * fetched users and works, takes the current user's own work out into myWork, and rebuilds the
 * adapter through getWorkBoardList. The handler refreshes the header two seconds after each reload
 * and then once a minute until onPause removes its messages. Stopping or starting work changes
 * only myWork and the header, not the lists.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.adapter.WorkBoardAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.DepartmentWorkBoardContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorkingCountContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.ProgressWheel;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.LocationNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SingleStringNetTask2;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkTimeCountBoardActivity extends GroupsBaseActivity implements OnClickListener{
	public static final String ACTION_NOTIFY_WORKBOARD = "action.notify.workboard";
	private LinearLayout titleBarLeftRoot;
	private TextView titleBarLeftText;
	private ExpandableListView boardList;
	private View headerView;
	private ImageView avatarView;
	private ProgressWheel progressWheel;
	private LinearLayout progressTextRoot;
	private TextView progressText;
	private TextView taskNameText;
	private LinearLayout taskRoot;
	private Button stopButton;
	private LinearLayout stopButtonRoot;
	private LinearLayout fromRoot;
	private ImageView fromIcon;
	private TextView fromText;
	private TextView workTodayText;
	private TextView workWeekText;
	private TextView workMonthText;
	private LoadingView loadingView;
	private WorkBoardAdapter adapter;

	/**
	 * Server data from the last successful load; users and works are replaced by refreshBoardData
	 * and read by getWorkBoardList.
	 */
	private DepartmentWorkBoardContent.WorkBoardContent boardContent = null;
	private ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> users = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
	private ArrayList<WorksInOneDayContent> works = new ArrayList<WorksInOneDayContent>();
	/**
	 * Current user's running work, kept out of the works list; null means the header shows the
	 * idle prompt.
	 */
	private WorksInOneDayContent myWork = null;
	private ArrayList<GroupInfoContent.GroupInfo> groups = null;

	private WorkingCountContent.IndexWorkingCountContent workCount;
	private String serverTime;
	
	/**
	 * Group to expand after a load, from the launching intent; -1 means none.
	 */
	int indexPosition;
	
	/**
	 * Non-null while a load is running, so loadData never starts a second one.
	 */
	private WorkBoardLoadTask loadTask = null;
	
	private static final int MSG_REFRESH_PROGRESS = 0;
	private static final int MSG_REFRESH_MINUTE = 1;

	/**
	 * Created on the main thread, so its messages run on the UI thread and can touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_REFRESH_PROGRESS:
				refreshViews(true);
				break;
			// Reschedules itself every 60 s, so one send starts a repeating chain; callers remove
			// any pending copy first so two chains never run at once.
			case MSG_REFRESH_MINUTE:
				refreshViews(true);
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessageDelayed(MSG_REFRESH_MINUTE, 60*1000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads the board and then the counts in the background; the counts are fetched only if the
	 * board response passes checkResponse.
	 */
	private class WorkBoardLoadTask extends AsyncTask<Void, Void, Void>
	{
		private boolean showLoading;
		private DepartmentWorkBoardContent boardResult = null;
		private WorkingCountContent workCountResult;

		private WorkBoardLoadTask(boolean showLoading)
		{
			this.showLoading = showLoading;
		}
		
		@Override
		protected void onPreExecute() {
			if(showLoading)
			{
				loadingView.setVisibility(View.VISIBLE);
				boardList.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			boardResult = GroupApi.getTeamWorking();
			if(GroupsHelper.checkResponse(boardResult, topActivity, false))
			{
				workCountResult = GroupApi.getTeamWorkingCount();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that a later loadData can start a new task, even when this result
			// is rejected.
			loadTask = null;
			loadingView.setVisibility(View.GONE);
			boardList.setVisibility(View.VISIBLE);
			// Only the count response is checked here, and boardResult is applied in the same
			// branch, which assumes the board call passed too.
			if(GroupsHelper.checkResponse(workCountResult, WorkTimeCountBoardActivity.this, false))
			{
				boardContent = boardResult.getData();
				serverTime = boardResult.getServer_time();
				// workCount is assigned after this call, so the header totals update on the next
				// refreshViews, which refreshBoardData schedules for 2 s later.
				refreshBoardData();
				workCount = workCountResult.getData();
			}
			else
			{
				// A failed first load (the one from onCreate, which shows the loading view) closes
				// the screen; a failed quiet reload leaves the old data shown.
				if(showLoading)
				{
					finish();
				}
			}
		}
	}
	
	private ArrayList<GroupInfoContent.GroupInfo> getMyGroupList()
	{
		// Returns an empty list when no company group info is cached yet, so callers never get
		// null.
		ArrayList<GroupInfoContent.GroupInfo> groups = new ArrayList<GroupInfoContent.GroupInfo>();
		
		if(GroupDataService.getInstance().getCompanyGroupInfo() != null)
		{
			groups.addAll(GroupDataService.getInstance().getCompanyGroupInfo().getBelongAndDownGroups(UserSession.getUserId()));
		}
		
		return groups;
	}
	
	private void initHeaderView()
	{
		headerView = getLayoutInflater().inflate(R.layout.workboard_onworking_item, null);
		// Added before initViews calls setAdapter, which older ListView versions require for
		// header views.
		boardList.addHeaderView(headerView);
		avatarView = (ImageView) headerView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		progressWheel = (ProgressWheel) headerView.findViewById(R.id.progress_bar);
		progressTextRoot = (LinearLayout) headerView.findViewById(R.id.progress_text_root);
		progressText = (TextView) headerView.findViewById(R.id.progress_text);
		taskNameText = (TextView) headerView.findViewById(R.id.task_name);
		taskRoot = (LinearLayout) headerView.findViewById(R.id.task_root);
		taskRoot.setOnClickListener(this);
		stopButton = (Button) headerView.findViewById(R.id.stop_btn);
		stopButton.setOnClickListener(this);
		stopButtonRoot = (LinearLayout) headerView.findViewById(R.id.stop_btn_root);
		fromRoot = (LinearLayout) headerView.findViewById(R.id.from_root);
		fromIcon = (ImageView) headerView.findViewById(R.id.from_icon);
		fromText = (TextView) headerView.findViewById(R.id.from_text);
		workTodayText = (TextView) headerView.findViewById(R.id.work_today);
		workWeekText = (TextView) headerView.findViewById(R.id.work_week);
		workMonthText = (TextView) headerView.findViewById(R.id.work_month);
	}

	/**
	 * Sends the running work's id; on success the cached today-work is cleared and the header is
	 * reset to idle.
	 */
	private void stopWork()
	{
		if(myWork != null)
		{
			NetTask netTask = new SingleStringNetTask2(myWork.getId());
			netTask.setListener(new TaskListener()
			{
				@Override
				public void onStart()
				{
					showSubmittingDialog();
				}

				@Override
				public void onResult(BaseContent result)
				{
					dismissProgressDialog();
					if(GroupsHelper.checkResponse(result, WorkTimeCountBoardActivity.this, false))
					{
						myWork = null;
						GroupDataService.getInstance().setTodayWorks(null);
						GroupsHelper.showToast("操作成功", 10);
						refreshViews(false);
					}
				}
			});
			netTask.executeTask();
		}
	}
	/**
	 * Normalises the loaded data so that users holds only people with no work and works holds the
	 * others' work, with the current user in neither list.
	 */
	private void refreshBoardData()
	{
		if(boardContent != null)
		{
			users = boardContent.getUsers();
			works = boardContent.getWorks();
		}

		if(users == null)
		{
			users = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
		}
		if(works == null)
		{
			works = new ArrayList<WorksInOneDayContent>();
		}

		if(users != null && !users.isEmpty() && works != null && !works.isEmpty())
		{
			// Walks backwards so that remove(i) does not shift the entries not yet visited.
			// Example: users [A,B,C] with works for B gives users [A,C].
			for(int i = users.size() - 1; i > -1; i--)
			{
				for(WorksInOneDayContent work : works)
				{
					if(work.getUser_id().equals(users.get(i).getUser_id()))
					{
						users.remove(i);
						break;
					}
				}
			}
		}

		myWork = null;
		if(works != null && !works.isEmpty())
		{
			for(int i = works.size() - 1; i > -1; i--)
			{
				if(works.get(i).getUser_id().equals(UserSession.getUserId()))
				{
					// Takes the current user's work out of works so it appears only in the header.
					myWork = works.remove(i);
					break;
				}
			}
		}


		if(myWork != null)
		{
			// Recomputes the start time against the server clock from this response.
			myWork.refreshStartTime(serverTime);
		}
		
		GroupDataService.getInstance().setTodayWorks(myWork);
		
		// An idle current user is removed from users too, so they never show in the lists.
		if(myWork == null)
		{
			if(users != null && !users.isEmpty())
			{
				for(int i = users.size() - 1; i > -1; i--)
				{
					if(users.get(i).getUser_id().equals(UserSession.getUserId()))
					{
						users.remove(i);
						break;
					}
				}
			}
		}

		refreshViews(false);

		// Rebuilt from the new users and works, then scrolled to the top.
		adapter.setData(getWorkBoardList());
		adapter.notifyDataSetChanged();
		boardList.setSelection(0);
		handler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 2000);
		handler.removeMessages(MSG_REFRESH_MINUTE);
		handler.sendEmptyMessageDelayed(MSG_REFRESH_MINUTE, 60*1000);
		
		// indexPosition is used as a group index of the adapter data, in which the "all" group
		// sits at 0.
		if ( indexPosition != -1 && users.size() > 1 ) {
			boardList.expandGroup(indexPosition);
		}
	}

	/**
	 * Updates only the header. With isRefreshProgress false it shows the avatar; with true it
	 * shows the minutes text and source info instead, which is what the delayed handler messages
	 * switch to.
	 */
	private void refreshViews(boolean isRefreshProgress)
	{
		if(myWork != null)
		{
			stopButtonRoot.setVisibility(View.VISIBLE);

			// Scales the percent by 3.6, so 25 becomes 90 and 100 becomes 360.
			progressWheel.setProgress((int)(myWork.getPercent() * 3.6f));
			if(isRefreshProgress)
			{
				avatarView.setVisibility(View.GONE);
				progressTextRoot.setVisibility(View.VISIBLE);
				progressText.setText("" + myWork.getLastMinute());
			
				WorkBoardAdapter.bindFromInfo(topActivity, fromRoot, fromIcon, fromText, myWork);
			}
			else
			{
				avatarView.setVisibility(View.VISIBLE);
				progressTextRoot.setVisibility(View.GONE);
			}
			taskNameText.setText(myWork.getContent());
			taskNameText.setTextColor(0xff333333);
		}
		else
		{
			avatarView.setVisibility(View.VISIBLE);
			progressWheel.setProgress(0);
			progressTextRoot.setVisibility(View.GONE);
			stopButtonRoot.setVisibility(View.GONE);
			taskNameText.setText("你现在正在做什么任务?");
			taskNameText.setTextColor(0xff999999);
			fromRoot.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayDisk(GroupsBaseActivity.currentUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);

		// Today and week get an "h" suffix and the month value does not; a missing count shows
		// zeros.
		workTodayText.setText("今日 " + (workCount == null ? "0h" : workCount.getToday() + "h"));
		workWeekText.setText("本周 " + (workCount == null ? "0h" : workCount.getThisWeek() + "h"));
		workMonthText.setText("本月 " + (workCount == null ? "0" : workCount.getThisMonth() + ""));
	}

	/**
	 * Opens the application chooser for type "13"; the chosen value comes back in
	 * onActivityResult.
	 */
	private void openWorkApply()
	{
		ShenpiCustomValueContent wrapper = new ShenpiCustomValueContent();
		wrapper.setType("13");
		ActivityLauncher.openApplicationChooseRelatedWithComponent(this, wrapper, "");
	}

	private void initViews()
	{
		titleBarLeftRoot = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftRoot.setOnClickListener(this);
		titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text); 
		titleBarLeftText.setText("工作板");
		boardList = (ExpandableListView) findViewById(R.id.workboard_list);

		initHeaderView();

		adapter = new WorkBoardAdapter(this, boardList, getWorkBoardList());
		boardList.setAdapter(adapter);
		boardList.setOnGroupClickListener(adapter);
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
	}
	
	/**
	 * Does nothing while a load is already running, so repeated calls cannot overlap.
	 */
	private void loadData(boolean showLoading)
	{
		if(loadTask == null)
		{
			loadTask = new WorkBoardLoadTask(showLoading);
			loadTask.execute();
		}
	}

	@Override
	public void onCurrentUserChanged(boolean sameUser) {
		// Sends the minute message at once, which refreshes the header and list and restarts the
		// 60 s chain.
		handler.sendEmptyMessage(MSG_REFRESH_MINUTE);
	}

	@Override
	public void handleEvent(int eventtype, Object data) {
		super.handleEvent(eventtype, data);
		// event carrying the current user's updated work
		if(eventtype == 19)
		{
			// Replaces the running work directly and restarts both timers, without reloading the
			// lists.
			myWork = (WorksInOneDayContent) data;
			refreshViews(false);
			handler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 2000);
			handler.removeMessages(MSG_REFRESH_MINUTE);
			handler.sendEmptyMessageDelayed(MSG_REFRESH_MINUTE, 60*1000);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// result of the application chooser opened by openWorkApply()
		if(requestCode == 79)
		{
			if(resultCode == RESULT_OK && data != null)
			{
				ShenpiCustomValueContent content = (ShenpiCustomValueContent)(data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY"));
				if(content != null)
				{				
					// Starts the work from the chosen value and its name; the dialog is shown just
					// below, before the location request, so onStart has nothing to do.
					LocationNetTask netTask = new LocationNetTask(content.getValue(), content.getValue_name());
					netTask.setListener(new TaskListener()
					{
						@Override
						public void onStart()
						{
						}

						@Override
						public void onResult(BaseContent result)
						{
							dismissProgressDialog();
							if(GroupsHelper.checkResponse(result, WorkTimeCountBoardActivity.this, false))
							{
								GroupsHelper.showToast("操作成功", 10);
								WorkBoardMyNowContent myNowResult = (WorkBoardMyNowContent) result;
								// The new work is cached, aligned to the server time and shown in
								// the header; the lists are not reloaded.
								GroupDataService.getInstance().setTodayWorks(myNowResult.getData());
								myNowResult.getData().refreshStartTime(myNowResult.getServer_time());
								myWork = myNowResult.getData();
								refreshViews(false);
								handler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 2000);
								handler.removeMessages(MSG_REFRESH_MINUTE);
								handler.sendEmptyMessageDelayed(MSG_REFRESH_MINUTE, 60*1000);
								boardList.setSelection(0);
							}
						}
					});

					showSubmittingDialog();
					netTask.requestLocation(this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.groups_titlebar_left_btn:
			finish();
			break;
		case R.id.task_root:
			// While working, the header opens the task's details; when idle, it starts choosing
			// new work.
			if(myWork != null)
			{
				ActivityLauncher.openJobDetailWithId(this, myWork.getTask_id());
			}
			else
			{
				openWorkApply();
			}
			break;
		case R.id.stop_btn:
			stopWork();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_timecount_board);
		
		// Read before initViews and loadData, because refreshBoardData uses it after the first
		// load.
		indexPosition = getIntent().getIntExtra("INTENT_INDEX_POSITION_KEY", -1);
		
		// Views must exist before loadData, since the task's onPreExecute shows loadingView and
		// hides boardList.
		initViews();
		loadData(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops both timers while paused; they start again only from a reload, an event, a new
		// work result or a user change.
		handler.removeMessages(MSG_REFRESH_PROGRESS);
		handler.removeMessages(MSG_REFRESH_MINUTE);
	}

	/**
	 * Builds one entry per group from the current users and works, then puts an "all" entry first.
	 * Before the first load both lists are empty, so every group starts empty.
	 */
	public ArrayList<DepartmentWorkBoardContent.WorkBoardContent> getWorkBoardList()
	{
		ArrayList<DepartmentWorkBoardContent.WorkBoardContent> bList = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent>();

		groups = getMyGroupList();

		if(groups != null)
		{
			DepartmentWorkBoardContent.WorkBoardContent boardContent;
			for(GroupInfoContent.GroupInfo group : groups)
			{
				ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> cuser = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
				ArrayList<WorksInOneDayContent> cWorks = new ArrayList<WorksInOneDayContent>();
				if(group != null)
				{
					boolean isUnAll = false;
					// Each member is looked up first among idle users and only then among works,
					// taking the first match, so one member adds at most one entry to a group.
					for(GroupInfoContent.GroupUser gUser : group.getGroup_users())
					{
						isUnAll = false;
						for(DepartmentWorkBoardContent.WorkBoardContent.UserInfo ui : users)
						{
							if(gUser.getUser_id().equals(ui.getUser_id()))
							{
								isUnAll = true;
								cuser.add(ui);
								break;
							}
						}

						if(!isUnAll)
						{
							for(WorksInOneDayContent myWork : works)
							{
								if(gUser.getUser_id().equals(myWork.getUser_id()))
								{
									cWorks.add(myWork);
									break;
								}
							}
						}
					}

					boardContent = new DepartmentWorkBoardContent.WorkBoardContent();
					boardContent.setGroup(group);
					boardContent.setUsers(cuser);
					boardContent.setWorks(cWorks);
					bList.add(boardContent);
				}

			}
			
			ArrayList<GroupInfoContent.GroupUser>  tempGroupUser = new ArrayList<GroupInfoContent.GroupUser>();
			ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo> cuser = new ArrayList<DepartmentWorkBoardContent.WorkBoardContent.UserInfo>();
			// Keyed by user id, so a member of several groups is counted once in the "all" entry;
			// its order follows the HashMap's order rather than the group order.
			HashMap<String, GroupInfoContent.GroupUser> groupUserHashMap = new HashMap<String, GroupInfoContent.GroupUser>();
			ArrayList<WorksInOneDayContent> cWorks = new ArrayList<WorksInOneDayContent>();
			boardContent = new DepartmentWorkBoardContent.WorkBoardContent();
			GroupInfoContent.GroupInfo groupInfo = new GroupInfoContent.GroupInfo();
			groupInfo.setGroup_name("全部");
			boardContent.setGroup(groupInfo);
			for(GroupInfoContent.GroupInfo group : groups) {
				ArrayList<GroupInfoContent.GroupUser> groupUsers = group.getGroup_users();
				for ( GroupInfoContent.GroupUser user : groupUsers ) {
					if ( user.getUser_id() == GroupsBaseActivity.currentUser.getId() ) {
						continue;
					}
					
					groupUserHashMap.put(user.getUser_id(), user);
				}
			}
			for ( Map.Entry<String, GroupInfoContent.GroupUser> entry : groupUserHashMap.entrySet() ) {
				tempGroupUser.add(entry.getValue());
			}
			
			// These loops do not break, so every work and every user row that matches a member is
			// added.
			for(GroupInfoContent.GroupUser gUser : tempGroupUser) {
				for(WorksInOneDayContent myWork : works)
				{
					if(gUser.getUser_id().equals(myWork.getUser_id()))
					{
						cWorks.add(myWork);
					}
				}
			}
			
			for(GroupInfoContent.GroupUser gUser : tempGroupUser) {
				for(DepartmentWorkBoardContent.WorkBoardContent.UserInfo ui : users)
				{
					if(ui.getUser_id().equals(gUser.getUser_id()))
					{
						cuser.add(ui);
					}
				}
			}

			boardContent.setUsers(cuser);
			boardContent.setWorks(cWorks);
			// Inserted at index 0, so the combined entry is always the first group, ahead of the
			// teams.
			bList.add(0, boardContent);
		}
		
		return bList;
	}
}
