/*
 * Shows one user's log detail as up to two list sections: project-progress rows and work-record
 * rows. setData copies the given lists and rebuilds the sections through the base
 * SectionedAdapter. The base class asks getChildViewType for each child, and getChildView then
 * sends the row to bindProjectView or bindLogView by that type. Both row kinds share one holder
 * class, and each fills only the fields of its own layout. Tapping a row opens the project detail
 * or the work-record detail for that item.
 */
package com.jalvenix.base.adapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.content.UserLogDetailContent;
import com.jalvenix.custom.AdvanceProcessbarView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class LogDetailAdapter extends SectionedAdapter {
	/**
	 * Private copies of the lists passed to setData; each list, when non-empty, is handed to
	 * addSection as one section's items.
	 */
	private ArrayList<UserLogDetailContent.ProjectStatusContent> projectStatuses = new ArrayList<UserLogDetailContent.ProjectStatusContent>();
	private ArrayList<UserLogDetailContent.LogItemContent> logItems = new ArrayList<UserLogDetailContent.LogItemContent>();
	
	private static final int TYPE_PROJECT_STATUS = 1;
	private static final int TYPE_LOG_ITEM = 2;
	private static final int TYPE_OTHER = 3;
	
	private GroupsBaseActivity activity = null;
	
	public LogDetailAdapter(GroupsBaseActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public View getChildView(int position, View convertView) {
		// The type tested here comes from getChildViewType, so an item of any other class gets
		// TYPE_OTHER and this method returns null for it.
		int type = getItemViewType(position);
		
		if(type == TYPE_PROJECT_STATUS) {
			return bindProjectView(position, convertView);
		} else if(type == TYPE_LOG_ITEM) {
			return bindLogView(position, convertView);
		}
		
		return null;
	}

	@Override
	public int getChildViewType(Object item) {
		if(item instanceof UserLogDetailContent.ProjectStatusContent)
			return TYPE_PROJECT_STATUS;
		else if(item instanceof UserLogDetailContent.LogItemContent)
			return TYPE_LOG_ITEM;
		
		return TYPE_OTHER;
	}

	@Override
	public View getSectionView(int position, View convertView) {
		// The section row is inflated anew on every call and shows the section title in a fixed
		// text color.
		Section section = (Section) getItem(position);
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section,  null);
		TextView sectionText = (TextView)view.findViewById(R.id.section_text);
		sectionText.setTextColor(0xff97989a);
		sectionText.setText(section.getTitle());
		return view;
	}
	
	/**
	 * Holds the child views of either row layout: project rows fill the first three fields and log
	 * rows fill the last four. The other group stays null.
	 */
	public class LogDetailHolder {
		TextView projectText;
		AdvanceProcessbarView progressBar;
		ImageView projectDivider;
		
		TextView time;
		TextView content;
		ImageView divider;
		LinearLayout root;
	}

	public View bindProjectView(int position, View convertView) {
		LogDetailHolder holder;
		
		// A recycled row already carries its holder in its tag. The cast relies on the list
		// handing back only rows of the same view type.
		if(convertView == null) {
			holder = new LogDetailHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.project_process_listarray,  null);
			holder.projectText = (TextView)convertView.findViewById(R.id.project_process_text);
			holder.progressBar = (AdvanceProcessbarView)convertView.findViewById(R.id.project_process_bar);
			holder.projectDivider = (ImageView)convertView.findViewById(R.id.project_bottom_divider);
			convertView.setTag(holder);
		} else {
			holder = (LogDetailHolder)convertView.getTag();
		}
		
		// getItem is cast to the child class, so this method must be reached only for positions
		// that getChildViewType classed as TYPE_PROJECT_STATUS.
		final UserLogDetailContent.ProjectStatusContent item = (UserLogDetailContent.ProjectStatusContent)getItem(position);
		
		holder.progressBar.setBitmapResources(R.drawable.bg_progress_gray, R.drawable.bg_progress_green);
		
		// Counts arrive as strings and fall back to 0. For example, total "8" and complete "3"
		// give 3/8 = 0.375 and a progress of 37. A total of 0 leaves the progress at 0 instead of
		// dividing by zero.
		int total = GroupsHelper.parseIntOr(item.getTotal_count(), 0);
		int complete = GroupsHelper.parseIntOr(item.getComplete_count(), 0);
		float percent = 0.0f;
		if(total > 0) {
			percent = (float)complete/total;
		}
		int percentNum = (int) (percent * 100);
		holder.progressBar.setProgress(percentNum);
		holder.projectText.setText(item.getProject_title());
		// The bottom divider shows only under the last item of the project section, as reported by
		// the base class's isLastItem.
		if(isLastItem(item, position)) {
			holder.projectDivider.setVisibility(View.VISIBLE);
		} else {
			holder.projectDivider.setVisibility(View.GONE);
		}
		
		// The listener is set again on every bind so that a recycled row opens the project it now
		// shows rather than the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openProjectDetail(activity, item.getProject_id());
			}
		});
		
		return convertView;
	}
	
	public View bindLogView(final int position, View convertView) {
		
		LogDetailHolder holder;
		
		if(convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_log_detail_work_record,  null);
			holder = new LogDetailHolder();
			holder.root = (LinearLayout)convertView.findViewById(R.id.root);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.content = (TextView)convertView.findViewById(R.id.content);
			holder.divider = (ImageView)convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
			Log.v("holder", "setTag"); 
		} else {
			holder = (LogDetailHolder)convertView.getTag();
		}
		Log.v("position", "" + position);
		final UserLogDetailContent.LogItemContent item = (UserLogDetailContent.LogItemContent)getItem(position);
		Log.v("holder == null ? ", "" + (holder == null));
		holder.time.setText(GroupsHelper.getTimeOfDay(item.getCreated()));
		// For types "4" and "6" that carry task info, the task text is appended after a colon.
		// Content "A" with task content "B" shows "A: B".
		if(item.getType().equals("4") || item.getType().equals("6")) {
			if(item.getTask_info() != null) {
				holder.content.setText(item.getContent() + ": " + item.getTask_info().getTask_content());
			} else {
				holder.content.setText(item.getContent());
			}
		} else {
			holder.content.setText(item.getContent());
		}
		// The divider is hidden only on the final row of the whole list, compared against
		// getCount.
		if(position == getCount() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmWorkRecordDetail(activity, item.getId());
			}
		});
		
		return convertView;
	}
	
	public void setData(ArrayList<UserLogDetailContent.ProjectStatusContent> projects,
			ArrayList<UserLogDetailContent.LogItemContent> logs) {
		// Sections are cleared before the lists are copied, so a repeated call replaces the old
		// rows rather than adding to them. A null list is treated as empty.
		clearSections();
		
		projectStatuses.clear();
		if(projects != null) {
			projectStatuses.addAll(projects);
		}
		
		logItems.clear();
		if(logs != null) {
			logItems.addAll(logs);
		}
		
		// A section is added only when its list has items, and the project section always comes
		// before the work-record section.
		if(!projectStatuses.isEmpty()) {
			addSection("项目进展", projectStatuses, null);
		}
		if(!logItems.isEmpty()) {
			addSection("所有工作记录", logItems, null);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

}
