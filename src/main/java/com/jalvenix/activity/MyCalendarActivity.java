/*
 * Shows a month calendar and a task list as two fragments and keeps their selected dates in step.
 * A tap on a date in the month view selects it in the task list, and a date selected in the task
 * list is selected in the month view. onCreate only sets up the title bar. The fragments are built
 * lazily by the first refreshJobs, which runs from onCurrentUserChanged or after a successful
 * loadJobs. That method merges offline and pending jobs from GroupDataService, sorts them, and
 * hands the same list to both fragments.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jalvenix.activity.fragment.HomeTaskFragment;
import com.jalvenix.activity.fragment.MonthCalendarFragment;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.UserGroupListTask;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.JobDetailResultContent.JobDetailContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.calendar.CalendarListener;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MyCalendarActivity extends GroupsBaseActivity{

	private MonthCalendarFragment monthFragment ;
	private HomeTaskFragment jobFragment ;
	/**
	 * Shared by shouldAcceptClick and the task list's date-selected callback.
	 */
	private long lastClickTime=0;
	private ArrayList<JobListContent.JobItemContent> jobs = new ArrayList<JobListContent.JobItemContent>();	
	/**
	 * Created on the first loadJobs and reused afterwards.
	 */
	private UserGroupListTask jobTask = null;
	
	private void initTitleBar()
	{
		final LinearLayout back = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final TextView title = (TextView) findViewById(R.id.groups_titlebar_left_text);
		title.setText("我的日历");
		
		
	}
	
	private void initCalendar(){
		
		monthFragment = new MonthCalendarFragment() ;
		monthFragment.setActivity(MyCalendarActivity.this);
				
		jobFragment = new HomeTaskFragment();
		jobFragment.setListener(new HomeTaskFragment.TaskLoadListener() {
			
			@Override
			public void onLoadStarted() {
			}
			
			@Override
			public void onLoadFinished(boolean isEmpty) {
			}

		});
		jobFragment.setActivity(MyCalendarActivity.this);
		
		Bundle arg = new Bundle() ;
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so adding 1 gives a 1-based month; January is sent as 0 +
		// 1 = 1.
		arg.putInt("month", calendar.get(Calendar.MONTH) + 1);
		arg.putInt("year", calendar.get(Calendar.YEAR));

		arg.putBoolean("enableSwipe", true);
		
		monthFragment.setArguments(arg);
		
		FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
		fr.replace(R.id.home_task_calendar, monthFragment);
		fr.replace(R.id.home_calendar_task, jobFragment);
		// commit only schedules the transaction, so the listeners set below are in place before
		// the fragments attach.
		fr.commit();
		
		monthFragment.setListener(new CalendarListener() {
			
			@Override
			public void onDateClick(DateTime dateTime,View view) {
				jobFragment.setSelectedDate(dateTime);
			}
		});

		jobFragment.setCalendar(new CalendarListener() {
	
			@Override
			public void onDateSelected(DateTime date) {
				monthFragment.selectDate(date);
				// A date selected from the task list also stamps lastClickTime, so
				// shouldAcceptClick rejects clicks for the next 300 ms.
				lastClickTime=System.currentTimeMillis();
			}

			@Override
			public void onDateClick(DateTime dateTime, View view) {
			}
			
		});
	}

	/**
	 * Creates the fragments on first use. Offline jobs come first, then each pending job is
	 * inserted at index 0, so pending jobs [P1, P2] end up as [P2, P1, ...]. The sort then decides
	 * the final order, and since Collections.sort is stable, that insertion order matters only for
	 * ties.
	 */
	private void refreshJobs(){

		if(monthFragment == null)
			initCalendar();

		jobs.clear();
		jobs.addAll(GroupDataService.getInstance().getOfflineJobs());
		List<JobDetailContent> jobDetails = GroupDataService.getInstance().getPendingJobs();
		if(jobDetails != null)
		{
			for (JobDetailContent jobDetail : jobDetails)
			{
				jobs.add(0, ResponseUtils.toJobItem(jobDetail));
			}
		}
		
		Collections.sort(jobs, new JobListContent.JobSortNoRemindCompartor());
		monthFragment.setJobs(jobs);
		jobFragment.setTasks(jobs);
	}
	
	@Override
	public void onCurrentUserChanged(boolean messageChanged) {

		// Cleared before refreshing so the task list does not keep selected-day results from the
		// previous user.
		if(jobFragment != null)
			jobFragment.clearSelectedDayCache();
		refreshJobs();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode,resultCode,data);
		// Only these four result codes trigger a reload; any other result leaves the lists
		// unchanged.
		if (resultCode == 5 ||
				resultCode == 3 ||
				resultCode == 6 ||
				resultCode == 51) {
			loadJobs(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The calendar fragments are not created here; they appear on the first refreshJobs call.
		setContentView(R.layout.activity_my_calendar);
		initTitleBar();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	//快速点击时不执行相应的操作	
	public boolean shouldAcceptClick(){
		// For example, with lastClickTime 1000, a click at 1200 is 200 ms later and is rejected
		// without moving the stamp. A click at 1400 is 400 ms later, so it is accepted and the
		// stamp becomes 1400.
		long current=System.currentTimeMillis();
		if ((current-lastClickTime)>300){
			lastClickTime=current;
			return true;
		}
		return false;
	}	
	
	/**
	 * The first call creates the task with its listener and starts it. Later calls restart it only
	 * when it is not already loading, so overlapping requests are dropped. A passing response with
	 * data is saved to GroupDataService, and then the views are rebuilt.
	 */
	public void loadJobs(boolean isForceRefresh)
	{
		if(jobTask == null)
		{
			jobTask = new UserGroupListTask();
			jobTask.setListener(new TaskListener() {

				@Override
				public void onStart() 
				{
				}

				@Override
				public void onResult(BaseContent result) {
					JobListContent jobContent = (JobListContent) result;
					if(ResponseUtils.checkResponse(result, MyCalendarActivity.this,false) && jobContent.getData() != null)
					{
						GroupDataService.getInstance().saveJobList(jobContent.getData());
						if(jobFragment != null)
							jobFragment.clearSelectedDayCache();
						refreshJobs();
					}
				}
			});
			jobTask.executeTask();
		}
		else
		{
			if(!jobTask.isLoading())
				jobTask.executeTask();
		}
		return;
	}
	
}
