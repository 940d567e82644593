/*
 * Shows a pull-to-refresh list of the tasks handed over for one job, whose id comes from the
 * launching intent. Each pull runs a TaskDataLoader. Its result replaces jobItems, and a new
 * TaskAdapter is installed. The adapter picks one of two row layouts per item, depending on
 * whether the session user has finished it. Tapping either kind of row records selectedPosition
 * and opens the job detail screen with every task id and the tapped index. When a result comes
 * back with request code 21 and result code 5, the returned detail is copied onto the item at
 * selectedPosition and the list is redrawn.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.WorkHandOverContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;

public class WorkHandTaskActivity extends GroupsBaseActivity 
{
	private TextView titleLeftText;
	private LinearLayout titleLeftBtn;
	private TextView titleRightText;
	private LinearLayout titleRightBtn;
	private PullToRefreshListView taskListView;
	private TaskAdapter taskAdapter;
	private TaskDataLoader taskLoader;
	/**
	 * Null until a load succeeds with data. Each successful load replaces the list rather than
	 * clearing it, so the adapter and selectedPosition always index into the current list.
	 */
	private ArrayList<JobListContent.JobItemContent> jobItems;
	private String jobId;
	/**
	 * Index into jobItems of the row last tapped. A row click sets it, and onActivityResult reads
	 * it back to find the item to update.
	 */
	private int selectedPosition = 0;
	/**
	 * These ids are returned by getItemViewType. They must stay within 0 to VIEW_TYPE_COUNT - 1,
	 * because BaseAdapter uses them to recycle rows.
	 */
	private static int TYPE_PENDING = 1;
	private static int TYPE_COMPLETED = 0;
	private static int VIEW_TYPE_COUNT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_work_hand_task);
		// May be null if the extra is absent; it is handed unchanged to the loader's request.
		jobId = this.getIntent().getStringExtra("INTENT_JOB_ITEM_ID");
		this.initViews();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode,data);
		// Any other request code or result code is ignored. The extra carries the edited job
		// detail. Its status, owners, start date and both end-date forms are copied onto the
		// tapped item, so the row shows the edit without a reload. end_date_normal takes
		// getEnd_date and end_date takes getEnd_minutes, matching the two fields the rows read.
		if(resultCode == 5&&requestCode==21)
		{
			JobDetailResultContent.JobDetailContent content = (JobDetailResultContent.JobDetailContent) data.getSerializableExtra("PROJECT_ITEM_CONTENT");
			jobItems.get(this.selectedPosition).setStatu(content.getStatu());
			jobItems.get(this.selectedPosition).setOwners(content.getOwners());
			jobItems.get(this.selectedPosition).setEnd_date_normal(content.getEnd_date());
			jobItems.get(this.selectedPosition).setStart_date(content.getStart_date());
			jobItems.get(this.selectedPosition).setEnd_date(content.getEnd_minutes());
			taskAdapter.notifyDataSetChanged();
		}
	}
	
	private void initViews()
	{
		this.titleLeftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		this.titleLeftBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				WorkHandTaskActivity.this.finish();
			}
		});
		this.titleLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);

        this.titleLeftText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
        this.titleLeftText.setText("交接任务");
        this.titleRightBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);

		this.titleRightText = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
		this.titleRightText.setText("");

		this.taskListView = (PullToRefreshListView) this.findViewById(R.id.work_hand_task_listview);
		// The refresh listener is the only path in this class that calls loadTasks, so it is
		// attached before refresh() below.
		this.taskListView.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh() 
			{
				loadTasks();
			}
		});
		
		this.taskListView.refresh();
	}

    private void loadTasks()
    {
    	// Each pull builds a new loader, and its request uses the jobId current at that moment.
    	this.taskLoader = new TaskDataLoader();
    	this.taskLoader.setListener(new TaskListener()
		{
			@Override
			public void onStart() 
			{
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				// The refresh indicator is stopped first, whatever the outcome of the response
				// check.
				taskListView.finishRefresh();
				WorkHandOverContent content = (WorkHandOverContent) result;
				// If the check fails or data is null, jobItems keeps its previous value (null on
				// the first load), and the new adapter below shows that list.
				if (ResponseUtils.checkResponse(content, WorkHandTaskActivity.this, false)) 
				{
					if(content.getData() != null)
					{
						content.getData().getProjects();
						// A fresh list is created even when tasks is null, so a null task list
						// gives zero rows rather than stale ones.
						jobItems = new ArrayList<JobItemContent>();
						if(content.getData().getTasks()!=null)
						{
							jobItems.addAll(content.getData().getTasks());
						}
					}
				}
				// A new adapter is set on every result, including failures, so the list always
				// redraws from the current jobItems.
				taskAdapter = new TaskAdapter();
				taskListView.setAdapter(taskAdapter);
			}
    	});
    	this.taskLoader.executeTask();
    }
    
    private class TaskAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			// Before the first successful load there is no list, so the adapter reports no rows.
			if(jobItems == null)
				return  0;
			return jobItems.size();
		}

		@Override
		public Object getItem(int index)
		{
			return jobItems.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}
		
		/**
		 * A row counts as completed when the item reports that the session user finished it.
		 * getView calls this same method, so a recycled convertView always matches the holder type
		 * it is cast to.
		 */
		@Override
		public int getItemViewType(int position) 
		{
			JobListContent.JobItemContent item = (JobItemContent) getItem(position);
			if(item.isUserFinish(SessionManager.getUserId()))
			{
				return TYPE_COMPLETED;
			}
			else
			{
				return TYPE_PENDING;
			}
		}

		@Override
		public int getViewTypeCount() 
		{
			return VIEW_TYPE_COUNT;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			int type = getItemViewType(position);
			View view = null;
			if(type==TYPE_COMPLETED)
			{
				view = this.getCompletedView(convertView, position);
			}
			else if(type==TYPE_PENDING)
			{
				view = this.getPendingView(convertView, position);
			}
			
			return view;
		}
		
		/**
		 * Builds the owner line from nicknames. An owner whose user id GroupDataService cannot
		 * find gets the suffix "(已离职)". Names are joined by commas and followed by "负责". With more
		 * than three owners, it stops after the third and appends the count instead. Example with
		 * owners A to E: i=0 gives "A,", i=1 gives "B,", and at i=2 "C" plus "等5人负责" is appended
		 * before the loop breaks, giving "A,B,C等5人负责". Three owners give "A,B,C负责". Null or empty
		 * input gives "".
		 */
		public String buildMemberNames(String group_id, ArrayList<GroupUser> owners)
		{

			if(owners == null || owners.isEmpty())
			{
				return "";
			}
			
			StringBuilder memberNames = new StringBuilder();
			for(int i=0;i<owners.size();i++)
			{
				GroupInfoContent.GroupUser groupUser = GroupDataService.getInstance().getUserById(owners.get(i).getUser_id());
				if(groupUser!=null)
				{
					memberNames.append(owners.get(i).getNickname());
				}
				else
				{
					memberNames.append(owners.get(i).getNickname()+"(已离职)");
				}
				if(i==2&&owners.size()>3)
				{
					memberNames.append("等" + owners.size() + "人负责");
					break;
				}
				else
				{
					if(i<owners.size()-1)
					{
						memberNames.append(",");
					}
					else
					{
						memberNames.append("负责");
					}
				}
			}
			
			return memberNames.toString();
		}
		
		/**
		 * True only when the deadline text built by ResponseUtils begins with the literal "今天".
		 */
		public boolean isDueToday(JobItemContent item)
		{
			String title = ResponseUtils.getDeadlineText(item);
			if(title.startsWith("今天"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * The completed layout is inflated with no parent. A recycled view reuses the holder
		 * stored in its tag.
		 */
		public View getCompletedView(View convertView, final int position) 
		{
			CompletedViewHolder holder = null;
			View rowView = null;
			if(convertView==null)
			{
				holder = new CompletedViewHolder();
				rowView = topActivity.getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
				holder.root = (RelativeLayout) rowView.findViewById(R.id.task_root);
				holder.member = (TextView) rowView.findViewById(R.id.task_member);
				holder.content = (TextView)rowView.findViewById(R.id.task_content);
				rowView.setBackgroundColor(Color.WHITE);
			    rowView.setTag(holder);
			}
			else
			{
				rowView = convertView;
				holder = (CompletedViewHolder) rowView.getTag();
			}

			final JobItemContent item = (JobItemContent) this.getItem(position);
			
			this.bindMemberRow(holder, item, position);

			// OR-ing in the strike-through flag does nothing if it is already set, so rebinding a
			// recycled completed row leaves it unchanged. Pending rows never reuse these views,
			// because their view type differs.
			int flag = holder.content.getPaintFlags();
			flag |= Paint.STRIKE_THRU_TEXT_FLAG; //设置中间线
			holder.content.getPaint().setFlags(flag);
			holder.content.setTextColor(0xFFAAAAAA);
			holder.content.setText(ResponseUtils.buildJobTitleSpan(item, topActivity));
			return rowView;
		}
		
		/**
		 * The click listener is replaced on every bind, so a recycled row opens its current item,
		 * not the one it first showed.
		 */
		public void bindMemberRow(CompletedViewHolder holder, final JobItemContent item, final int position)
		{
			holder.root.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectedPosition = position;
					openTaskDetail(item.getId());
				}

			});
			
			holder.member.setText(this.buildMemberNames(item.getFrom_group_id(),item.getOwners()));
		}
		
		/**
		 * Builds the pending row: owner summary, title, a time column and a priority icon. Each
		 * visibility and margin is set on every bind, because a recycled row may still carry the
		 * previous item's state.
		 */
		public View getPendingView(View convertView, final int position) 
		{
			TaskViewHolder holder = null;
			View rowView = null;
			if(convertView==null)
			{
				holder = new TaskViewHolder();
				rowView = topActivity.getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				holder.root = (RelativeLayout) rowView.findViewById(R.id.task_root);
				holder.member = (TextView) rowView.findViewById(R.id.task_member);
				holder.time = (TextView) rowView.findViewById(R.id.task_time);
				holder.content = (TextView)rowView.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView)rowView.findViewById(R.id.task_state_icon);
				holder.timeTip = (TextView)rowView.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout) rowView.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout) rowView.findViewById(R.id.task_time_root);
			    rowView.setTag(holder);
			}
			else
			{
				rowView = convertView;
				holder = (TaskViewHolder) rowView.getTag();
			}
			
			final JobItemContent item = (JobItemContent) this.getItem(position);
			String membersNames = ResponseUtils.getOwnerSummary(item.getFrom_group_id(),item.getOwners());
			holder.member.setText(membersNames);
			// The member line is hidden when there are no owners. Otherwise it must be made
			// visible again, since a recycled row may have been hidden.
			if(item.getOwners()==null||item.getOwners().isEmpty())
			{
				holder.member.setVisibility(View.GONE);
			}
			else
			{
				holder.member.setText(ResponseUtils.getOwnerSummary(item.getFrom_group_id(),item.getOwners()));
				holder.member.setVisibility(View.VISIBLE);
				
			}
			holder.content.setText(ResponseUtils.buildJobTitleSpan(item, topActivity));
			holder.root.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectedPosition = position;
					openTaskDetail(item.getId());
				}

			});
			
			boolean isProjectExpired = item.isJobExired();
			boolean isToday = this.isDueToday(item); 
			
			// Both dates are taken to be non-null, with "" meaning unset; equals("") would throw
			// on null.
			String startDate = item.getStart_date() ;
			String endDate =   item.getEnd_date_normal();

			LinearLayout.LayoutParams timeLayoutChildParams =(LinearLayout.LayoutParams) holder.contentRoot.getLayoutParams();
			// With neither date, the time column is hidden and the content gets a 10dp left margin
			// in its place. With either date, the margin is 0.
			if (startDate.equals("")&&endDate.equals("")) 
			{
				holder.timeRoot.setVisibility(View.GONE);
				timeLayoutChildParams.leftMargin = ResponseUtils.dpToPx(10);
			} 
			else
			{
				timeLayoutChildParams.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTip.setVisibility(View.VISIBLE);
				// An expired item shows "过期" in red and hides the tip, whatever its dates are.
				if(isProjectExpired)
				{
					holder.time.setText("过期");
					holder.timeTip.setVisibility(View.GONE);
					holder.time.setTextColor(0xFFEA6363);
					
				}
				else
				{
					holder.time.setTextColor(0xFF555555);
					holder.timeTip.setVisibility(View.VISIBLE);
					// When a start date exists, the time shows the start: month, day, hour and
					// minute when the item is due today but does not start today, otherwise only
					// the time of day. The tip then shows "开始" if there is no end date. If there
					// is one, it shows the end time of day when start and end fall on the same
					// day, or the full end date when they do not.
					if(!startDate.equals(""))
					{
						//需要显示的是 开始时间
						if(isToday&&!item.isJobStartToday())
						{
							holder.time.setText(ResponseUtils.toMonthDayHourMinute(startDate));
						}
						else
						{
							holder.time.setText(ResponseUtils.getTimeOfDay(startDate));
						}
						
						//需要显示到期时间
						if (endDate.equals("")) {
							holder.timeTip.setText("开始");
						} 
						else
						{
							if (item.isStartEndSameday()) {
								holder.timeTip.setText(ResponseUtils.getTimeOfDay(endDate));// 起始时间同一天的显示结束时间
							} 
							else
							{
								holder.timeTip.setText(ResponseUtils.toMonthDayHourMinute(endDate));// 起始时间不是同一天的显示结束日期
							}
						}
					}
					else if(!endDate.equals(""))
					{
						holder.timeTip.setText("到期");
						holder.time.setText(ResponseUtils.getTimeOfDay(endDate));
					}
				}
					
			}	
			// The params are reapplied so the margin change above takes effect.
			holder.contentRoot.setLayoutParams(timeLayoutChildParams);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
			// The level must be non-null and must match these strings exactly. A very important
			// item gets a 50dp-wide icon, an important one 30dp, and any other level hides the
			// icon.
			if (item.getLevel().equals("3-very_important"))
			{
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
				layoutParams.width = ResponseUtils.dpToPx(50);
				holder.stateIcon.setLayoutParams(layoutParams);
			}
			else if(item.getLevel().equals("2-important"))
			{
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.important);
				layoutParams.width = ResponseUtils.dpToPx(30);	
				holder.stateIcon.setLayoutParams(layoutParams);
			}
			else
			{
				holder.stateIcon.setVisibility(View.GONE);
			}
			
			return rowView;
		}
		
		/**
		 * Collects every id in list order and keeps the last index whose id equals job_id. If none
		 * matches, nothing opens. The detail screen gets the whole id list with that index.
		 */
		public void openTaskDetail(String job_id)
		{
			ArrayList<String> taskIds = new ArrayList<String>(); 
			int index = -1;
			for(int i=0;i<jobItems.size();i++)
			{
				taskIds.add(jobItems.get(i).getId());
				if(jobItems.get(i).getId().equals(job_id))
				{
					index = i;
				}
			}
			if(index!=-1)
			{
				ActivityLauncher.openJobDetailWithIndex(topActivity, "", index,taskIds);
			}
		}
	}
    
    /**
     * Holders are stored as row tags so recycled rows skip findViewById.
     */
    public class CompletedViewHolder
    {
    	RelativeLayout root;
    	TextView member;
    	TextView content;
    }
    public class TaskViewHolder
    {
    	RelativeLayout root;
    	TextView member;
    	TextView time;
    	TextView content;
    	ImageView stateIcon;
    	TextView timeTip;
    	LinearLayout contentRoot;
    	LinearLayout timeRoot;
    }    
    
    /**
     * Each instance issues one handover request for jobId with the fixed type "task".
     */
    private class TaskDataLoader extends NetTask
	{
		@Override
		protected BaseContent buildContent() 
		{
			return GroupApi.listWorkHandOverData(jobId, "task");
		}
	}
    
	@Override
	public void onCurrentUserChanged(boolean loggedIn) 
	{
	}
}
