/*
 * Shows jobs in two row layouts: open jobs with time, owners and an urgency icon, and completed
 * jobs struck through in grey. getItemViewType picks the layout from the job's status. getView
 * inflates a holder of that kind or reuses one, and bindTaskView or bindCompletedView fills it. A
 * tap on a viewable job calls openJobDetail, which passes the ids of all viewable jobs and the
 * tapped job's index in that list to the detail screen.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.valmedor.www.R;

import java.util.ArrayList;

public class JobListAdapter extends BaseAdapter {

	private static final int TYPE_TASK = 0;     // 任务
	private static final int TYPE_COMPLETED = 1;// 已完成任务
	private static final int TYPE_OTHER = 2;    // 其它

	private Activity activity               = null;
	/**
	 * May be null; getCount then reports 0.
	 */
	private ArrayList<JobItemContent> jobs = null;
	
	public JobListAdapter(Activity activity, ArrayList<JobItemContent> jobList)
	{
		this.activity = activity;
		jobs = jobList;
	}
	
	@Override
	public int getCount() {
		if(jobs == null || jobs.isEmpty())
			return 0;
		
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		JobItemContent jobItem = (JobItemContent)getItem(position);
		// A null job, or any status other than GlobalDefine.completeStatus, uses the task layout.
		if ((null == jobItem) || (false == jobItem.getStatu().equals(GlobalDefine.completeStatus)))
		{
			return TYPE_TASK;
		}
		return TYPE_COMPLETED;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two types returned by getItemViewType, so the list keeps separate recycle
		// pools and a recycled view always has the layout of the row being bound.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskHolder taskHolder = null;
		CompletedTaskHolder completedTaskHolder = null;
		
		/**
		 *  获取Item的类型
		 */
		int itemType = getItemViewType(position);
		
		// A view is inflated only when none is recycled; otherwise its tag already holds a holder
		// of the same type.
		if (null == convertView)
		{
			switch (itemType)
			{
			case TYPE_TASK:
			{
				taskHolder = new TaskHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.listarray_group_task_list, null);

				taskHolder.root    = (RelativeLayout)convertView.findViewById(R.id.task_root);
				taskHolder.content = (TextView)convertView.findViewById(R.id.task_content);
				taskHolder.member  = (TextView)convertView.findViewById(R.id.task_member);
				taskHolder.stateIcon    = (ImageView)convertView.findViewById(R.id.task_state_icon);
				taskHolder.time         = (TextView)convertView.findViewById(R.id.task_time);
				taskHolder.timeTip      = (TextView)convertView.findViewById(R.id.task_time_tip);
				taskHolder.contentRoot  = (LinearLayout)convertView.findViewById(R.id.task_content_root);
				taskHolder.timeRoot     = (LinearLayout)convertView.findViewById(R.id.task_time_root);

				convertView.setTag(taskHolder);
			}
			break;
			case TYPE_COMPLETED:
			{
				completedTaskHolder = new CompletedTaskHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
				
				completedTaskHolder.member = (TextView)convertView.findViewById(R.id.task_member);
				completedTaskHolder.root = (RelativeLayout)convertView.findViewById(R.id.task_root);
				completedTaskHolder.content = (TextView)convertView.findViewById(R.id.task_content);
				
				convertView.setTag(completedTaskHolder);
			}
			break;
			default:
				break;
			}
		}
		else
		{
			switch (itemType)
			{
			case TYPE_TASK:
				taskHolder = (TaskHolder)convertView.getTag();
				break;
			case TYPE_COMPLETED:
				completedTaskHolder = (CompletedTaskHolder)convertView.getTag();
				break;
			default:
				break;
			}
		}
		
		JobItemContent jobItem = (JobItemContent)getItem(position);
		if (null != jobItem)
		{
			
			switch (itemType) {
			
			case TYPE_TASK:
				bindTaskView(jobItem, taskHolder);
				break;
			case TYPE_COMPLETED:
				bindCompletedView(jobItem, completedTaskHolder);
				break;
			default:
				break;

			}
			
		}
		
		return convertView;
	}
	
	private void bindTaskView(final JobItemContent jobItem, TaskHolder holder)
	{
		
		holder.content.setText(GroupsHelper.buildJobTitleSpan(jobItem, activity));
		
		// Initial state only; the timing block below recomputes text and visibility whenever a
		// start or end date exists.
		if (null != jobItem.getStart_date() && !jobItem.getStart_date().equals(""))
		{
			holder.time.setVisibility(View.VISIBLE);
			holder.timeTip.setVisibility(View.VISIBLE);
			holder.time.setText(jobItem.getStart_date());
		}
		else
		{
			holder.time.setVisibility(View.GONE);
			holder.timeTip.setVisibility(View.GONE);
		}

		if (null != jobItem.getOwners() && !jobItem.getOwners().isEmpty())
		{
			holder.member.setText(GroupsHelper.getOwnerSummary(jobItem.getFrom_group_id(), jobItem.getOwners()));
			holder.member.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.member.setVisibility(View.GONE);
		}
		
		/**
		 * 设置点击事件
		 */
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only jobs whose can_view is "1" react to a tap; the others ignore the click.
				if(jobItem.getCan_view().equals("1"))
					openJobDetail(jobItem.getId());
			}
		});
		
		/**
		 *  判断是过期是否
		 */
		boolean expired = jobItem.isJobExired();
		
		/**
		 *  获取任务开始时间
		 */
		String startDate = jobItem.getStart_date();
		
		/**
		 *  获取任务结束时间
		 */
		String endDate = jobItem.getEnd_date_normal();
		
		
		/**
		 *  重置Content内间距
		 */
		LinearLayout.LayoutParams contentRootParam = (LinearLayout.LayoutParams)holder.contentRoot.getLayoutParams();
		
		// With neither date, the time column is hidden and the content gets a 10dp left margin
		// instead; otherwise the margin is 0 and the time column shows.
		if (startDate.equals("") && endDate.equals(""))
		{
			holder.timeRoot.setVisibility(View.GONE);
			contentRootParam.leftMargin = GroupsHelper.dpToPx(10);
		}
		else
		{
			contentRootParam.leftMargin = 0;
			holder.timeRoot.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
			holder.timeTip.setVisibility(View.VISIBLE);

			// Expired jobs show a fixed label in a separate colour and hide the tip, whatever
			// their dates.
			if (expired)
			{
				holder.time.setText("过期");
				holder.timeTip.setVisibility(View.GONE);
				holder.time.setTextColor(0xffea6363);
			}
			else
			{
				holder.time.setTextColor(0xff555555);

				holder.timeTip.setVisibility(View.VISIBLE);

				// With a start only, the start time shows with a start label. When start and end
				// fall on the same day, the tip shows the end's time of day; otherwise it shows
				// the end's month, day and time. With an end only, the end's time of day shows
				// with a due label. A start today shows just its time of day, and any other start
				// shows month, day and time.
				if (!startDate.equals(""))
				{
						if (false == jobItem.isJobStartToday())
						{
							holder.time.setText(GroupsHelper.toMonthDayHourMinute(startDate));
						}
						else
						{
							holder.time.setText(GroupsHelper.getTimeOfDay(startDate));
						}

						if (endDate.equals(""))
						{
							holder.timeTip.setText("开始");
						}
						else
						{
							if (true == jobItem.isStartEndSameday())
							{
								holder.timeTip.setText(GroupsHelper.getTimeOfDay(endDate));
							}
							else
							{
								holder.timeTip.setText(GroupsHelper.toMonthDayHourMinute(endDate));
							}
						}
				}
				else if (!endDate.equals(""))
				{
					holder.timeTip.setText("到期");
					holder.time.setText(GroupsHelper.getTimeOfDay(endDate));	
				}
			}
		}
		
		// Applied after both branches so the margin chosen above also takes effect on recycled
		// rows.
		holder.contentRoot.setLayoutParams(contentRootParam);
		
		/**
		 *  设置紧急图标
		 */
		LinearLayout.LayoutParams stateIconImgParam = (LinearLayout.LayoutParams)holder.stateIcon.getLayoutParams();
		// The level string picks the icon: the very-important level gets a 50dp-wide icon, the
		// important level a 30dp one, and any other level hides it.
		if(jobItem.getLevel().equals("3-very_important"))
		{
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.stateIcon.setImageResource(R.drawable.veryimportant);
			stateIconImgParam.width = GroupsHelper.dpToPx(50);
			holder.stateIcon.setLayoutParams(stateIconImgParam);
		}
		else if(jobItem.getLevel().equals("2-important"))
		{

			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.stateIcon.setImageResource(R.drawable.important);
			stateIconImgParam.width = GroupsHelper.dpToPx(30);
			holder.stateIcon.setLayoutParams(stateIconImgParam);
		}
		else
		{
			holder.stateIcon.setVisibility(View.GONE);
		}
	
	}
	
	private void bindCompletedView(final JobItemContent jobItem, CompletedTaskHolder holder)
	{
		// ORs the strike-through flag into the existing paint flags instead of replacing them.
		holder.content.getPaint().setFlags(
                holder.content.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		holder.content.setTextColor(0xffaaaaaa);

		holder.content.setText(GroupsHelper.buildJobTitleSpan(jobItem, activity));
		// The owner summary is always set here, without the empty check that bindTaskView makes.
		holder.member.setText(GroupsHelper.getOwnerSummary(jobItem.getFrom_group_id(), jobItem.getOwners()));

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(jobItem.getCan_view().equals("1"))
					openJobDetail(jobItem.getId());
			}
		});
		
	}
	
	class TaskHolder
	{
		/**
		 *  任务紧急状态ICON
		 */
		ImageView stateIcon;

		/**
		 *  任务整体布局
		 */
		RelativeLayout root;

		/**
		 *  任务内容
		 */
		TextView content;

		/**
		 *  任务时间
		 */
		TextView time;

		/**
		 *  任务时间提示
		 */
		TextView timeTip;

		/**
		 *  任务执行者
		 */
		TextView member;

		/**
		 *  任务内容布局
		 */
		LinearLayout contentRoot;

		/**
		 *  任务时间布局
		 */
		LinearLayout timeRoot;
	}
	
	class CompletedTaskHolder
	{
		/**
		 *  任务整体布局
		 */
		RelativeLayout root;

		/**
		 *  任务内容
		 */
		TextView content;
		
		/**
		 *  任务执行者
		 */
		TextView member;
	}
	
	
	/**
	 * Collects the ids of viewable jobs in list order and finds jobId's index among them; the
	 * detail screen opens only when the id is found. Example: jobs A (can_view 1), B (0) and C (1)
	 * with jobId C give jobIds [A, C] and pos 1, while an id not in that list leaves pos -1 and
	 * nothing opens.
	 */
	public void openJobDetail(String jobId) 
	{
		ArrayList<String> jobIds = new ArrayList<String>();

		for(int i = 0; i < jobs.size(); i++)
		{
			if(jobs.get(i).getCan_view().equals("1"))
				jobIds.add(jobs.get(i).getId());
		}

		int pos = -1;

		for (int i = 0; i < jobIds.size(); ++i)
		{

			if (jobIds.get(i).equals(jobId))
			{
				pos = i;
				break;
			}
		}
		
		if(pos != -1)
		{
			ActivityLauncher.openJobDetailWithIndex(activity, "", pos, jobIds);
		}
	}
}
