/*
 * Shows one day's tasks in a pull-to-refresh list, reading them from a HomeTaskFragment that
 * caches tasks per date and says when a date still needs loading. The caller must call attach and
 * then setDate before the view is created, because refresh dereferences both taskSource and date.
 * refresh either rebuilds the shown list from the cache or, if the date needs loading, starts a
 * list refresh. The refresh listener then runs LoadTasksTask on NetTask.executor. When that task
 * finishes, it stores the result in the cache and calls refresh again, but only if the fragment
 * still shows the same day.
 */
package com.jalvenix.custom.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvenix.activity.fragment.HomeTaskFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class DayTaskFragment extends Fragment {
	protected Context context;
	protected Resources resources;
	private PullToRefreshListView listView;
	private TextView emptyHint;
	private LayoutInflater inflater;
	/**
	 * Shared task cache, set by attach; refresh and LoadTasksTask read it without a null check.
	 */
	private HomeTaskFragment taskSource;
	/**
	 * Tasks shown in the list; the adapter and openTask both read it, and refresh rebuilds it in
	 * place.
	 */
	private java.util.ArrayList<JobItemContent> items = new ArrayList<JobItemContent>();
	private TaskListAdapter adapter;
	/**
	 * Load in flight, or null; a new pull cancels it, and onPostExecute clears it.
	 */
	private LoadTasksTask loadTask;
	/**
	 * Day this page shows; LoadTasksTask compares its own date with this one so a late result for
	 * another day does not redraw the list.
	 */
	protected DateTime date;
	
	public static final String TAG = "DayTaskFragment";
	
	private void initViews(View rootView){
		listView = (PullToRefreshListView) rootView.findViewById(R.id.page_day_task_list);
		listView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Only the latest pull should deliver results, so any older load is cancelled
				// before a new one starts.
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new LoadTasksTask(date);
				loadTask.executeOnExecutor(NetTask.executor);
			}
		});
		
		emptyHint = (TextView)rootView.findViewById(R.id.empty_hint);
		// Hidden until refresh decides whether the day has any tasks.
		emptyHint.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Must run before setDate or onCreateView. If the context passed here is not an Activity,
	 * openTask will fail when it casts it.
	 */
	public void attach(Context context, HomeTaskFragment taskSource){
		this.taskSource = taskSource;
		this.context = context;
	}
	
	/**
	 * Clears the list first, so a day that is still loading shows no stale rows from an earlier
	 * rebuild.
	 */
	public void refresh() {
		items.clear();
		
		if (true == taskSource.needsLoad(date)) {
			// Only the selected day's page starts a refresh, so neighbouring pages that also need
			// loading stay idle until they are selected.
			if (date.isSameDayAs(taskSource.getSelectedDate())) {
				// Views are null between onDestroyView and the next onCreateView, so every view
				// access is guarded.
				if (null != listView) {
					listView.refresh();
				}
			}
			// emptyHint and listView are set and cleared together, so this check also covers
			// listView.
			if (null != emptyHint) {
				emptyHint.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			if (null != listView) {
				listView.finishRefresh();
			}
			
			// addAll throws on a null list, so the cache must return a list, even an empty one.
			ArrayList<JobItemContent> listItems = taskSource.getTasksForDate(date);
			items.addAll(listItems);
			
			if (null != emptyHint) {
				// With zero items the hint shows and the list hides; with one or more items it is
				// the other way round.
				emptyHint.setVisibility((items.size() == 0 ? View.VISIBLE : View.INVISIBLE));
				listView.setVisibility(items.size() == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		}
		
		// The adapter is null until the first onCreateView; before then, setDate only fills items.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		if (null == emptyHint) {
			Log.i(TAG, "refresh no views time =" + date.format("YYYY-MM-DD"));
		} else {
			Log.i(TAG, "refresh has views time =" + date.format("YYYY-MM-DD"));
		}
	}
	
	public void setDate(DateTime date){
		this.date = date;
		refresh();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		
		this.inflater = inflater;
		
		rootView = inflater.inflate(R.layout.page_day_task, container, false);
		initViews(rootView);
		
		// The adapter is kept across view re-creation because it reads the fragment's items list
		// directly.
		if (adapter == null) {
			adapter = new TaskListAdapter();
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		
		// This needs date to be set already, since the log line formats it unconditionally.
		refresh();
		Log.i(TAG, "onCreateView");
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Nulled so that refresh and a late onPostExecute can tell the views are gone.
		emptyHint = null;
		listView = null;
		
		Log.i(TAG, "onDestroyView");
	}
	
	/**
	 * Only changes the in-memory owner entry for the current user; nothing here redraws the list
	 * or sends the change to the server.
	 */
	public void markComplete(JobItemContent jobItem) {
		GroupUser mySelf = jobItem.findOwner(UserSession.getCurrentUser().getId());
		if (null != mySelf) {
			mySelf.setStatu("5-complete");
		}
	}
	
	/**
	 * Opens the job detail at the given job, with all listed jobs available.
	 * @param currentJobId id of the job to show first
	 */
	public void openTask(String currentJobId) {
		// Ids are collected in display order; for example, ids [a, b, c] and currentJobId b give
		// currentIndex 1.
		ArrayList<String> allIds = new ArrayList<String>();
		
		int currentIndex = -1;
		
		for (int i = 0; i < items.size(); i++) {
			JobItemContent jobItem = items.get(i);
			
			allIds.add(jobItem.getId());
			
			if (jobItem.getId().equals(currentJobId)) {
				currentIndex = i;
			}
		}
		
		// An id not in the list opens nothing.
		if (currentIndex != -1) {
			ActivityLauncher.openJobDetailWithIndex((Activity)context, UserSession.getCurrentUser().getNickname(), currentIndex, allIds);
		}
	}
	
	public class TaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView;
			
			// A new row's views are looked up once and kept in a ViewHolder; a recycled row reuses
			// its holder from the tag.
			if (null == convertView) {
				holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.home_task_caldroid_listarray, null);
				holder.rowRoot = (RelativeLayout)rowView.findViewById(R.id.home_task_my_task_root);
				holder.contentText = (TextView)rowView.findViewById(R.id.task_content);
				holder.timeText = (TextView)rowView.findViewById(R.id.task_time);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ViewHolder)convertView.getTag();
			}
			
			final JobItemContent item = (JobItemContent)getItem(position);
			
			holder.contentText.setText(GroupsHelper.getContentSummary(item));
			if (item.isJobComplete()) {
				holder.contentText.getPaint().setFlags(holder.contentText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.contentText.setTextColor(0xffaaaaaa);
				
				holder.timeText.setTextColor(0xffaaaaaa);
				holder.timeText.setText(GroupsHelper.getTimeOfDay(item.getEnd_date_normal()));
			} else {
				// A recycled row may still carry the strike-through from a completed task, so the
				// flag is cleared explicitly.
				holder.contentText.getPaint().setFlags(holder.contentText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.contentText.setTextColor(0xff333333);
				
				// Expired tasks show elapsed time in red: the minutes-until value is negated
				// before formatting and "前" is appended.
				if (item.isJobExired()) {
					holder.timeText.setTextColor(0xffea6363);
					holder.timeText.setText(GroupsHelper.getTimeOfDay(item.getEnd_date_normal()));
					
					int diffMin = GroupsHelper.getMinutesUntil(item.getEnd_date_normal());
					holder.timeText.setText(GroupsHelper.formatDuration(-diffMin) + "前");
				} else {
					holder.timeText.setTextColor(0xff999999);
					holder.timeText.setText(GroupsHelper.getTimeOfDay(item.getEnd_date_normal()));
				}
			}
			
			// Clicks are handled on the row root with the item captured at bind time, because
			// onItemClick below does nothing.
			holder.rowRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openTask(item.getId());
				}
			});
			
			return rowView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public class ViewHolder {
			RelativeLayout rowRoot;
			TextView contentText;
			TextView timeText;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}
		
	}
	
	/**
	 * Keeps its own copy of the date so the result is cached under the day that was requested,
	 * even if the fragment has moved to another day.
	 */
	public class LoadTasksTask extends AsyncTask<Void, Void, Void> {
		private DateTime date;
		private JobListContent result;
		
		LoadTasksTask(DateTime date) {
			this.date = date;
			result = null;
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no signed-in user, result stays null, and checkResponse decides what happens to
			// it.
			UserProfile profile = UserSession.getCurrentUser();
			if (profile != null) {
				result = GroupApi.fetchCompletedTasksByDate(profile.getId(), profile.getToken(), 
						date.format("YYYY-MM-DD"));
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// the view may already be destroyed when the load finishes
			if (null != listView) {
				listView.finishRefresh();
			}
			// Cleared so the next pull does not try to cancel a task that has already finished.
			loadTask = null;
			
			if (GroupsHelper.checkResponse(result, null, false)) {
				taskSource.cacheTasks(date, result.getData());
				
				// The cache is always updated, but the list is only rebuilt if this fragment still
				// shows the loaded day.
				if (date.isSameDayAs(DayTaskFragment.this.date)) {
					refresh();
				}
			}
		}
	}
}
