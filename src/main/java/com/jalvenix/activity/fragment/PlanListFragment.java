/*
 * Lists the work plans of the target string passed to bind in a pull-to-refresh list, fetched 20
 * per page. Pulling to refresh runs PlanLoadTask for page 1, which replaces the list, while the
 * load-more footer asks for page plans.size()/20+1, which appends. At most one load runs at a
 * time: loadTask stays non-null while a task is in flight and is cleared in onPostExecute. After
 * each load the empty-list hint and the footer state are updated. Returning from certain
 * activities triggers a refresh, and tapping a row opens that plan's tree.
 */
package com.jalvenix.activity.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.WorkPlanContent;
import com.jalvenix.content.WorkPlanListContent;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/*Tab listing the work plans of one target, loaded 20 per page*/
public class PlanListFragment extends TabBaseFragment {

	private PullToRefreshListView refreshList;
	private TextView hintView;
	private LoadMoreFooter loadMoreFooter;
	private PlanAdapter adapter;
	private PlanLoadTask loadTask;
	/**
	 * Shared by every row in getView; each row sets it from the parsed date before formatting.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Used both to parse the server's date strings and to format them back, so only values in
	 * year-month-day form survive.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Replaced wholesale by a page-1 load and appended to by later pages; the adapter reads this
	 * field directly.
	 */
	ArrayList<WorkPlanContent> plans = new ArrayList<WorkPlanContent>();
	/**
	 * Set from bind's param and sent with every request; it also fills the empty-list hint text.
	 */
	private String target = "";
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, tabId, pagerAdapter);
		// A non-String param makes this cast throw.
		target = (String) data;
		}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 76 refreshes only when the returned intent carries INTENT_WORK_PLAN_DELETE set
		// to true; request 100 refreshes whatever comes back.
		if(requestCode == 76 && requestCode == 76)
		{
			if (data != null && data.getBooleanExtra("INTENT_WORK_PLAN_DELETE", false))
			{
				refreshList.refresh();
			}
		}
		else if(requestCode == 100)
		{
			refreshList.refresh();
		}
	}

	@Override
	public void refreshData(boolean force) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    View view = inflater.inflate(R.layout.fragmnet_work_plan, container, false);
	 
	    refreshList = (PullToRefreshListView) view.findViewById(R.id.plan_list);
	    hintView = (TextView) view.findViewById(R.id.hint);
	    refreshList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
			
				// Ignores a pull while any load is running, so overlapping requests cannot
				// interleave their results into plans.
				if (loadTask == null)
				{
					loadTask = new PlanLoadTask(1, target);
					loadTask.execute();
				}
			}
		});
	        
	    refreshList.refresh();
	    
	    loadMoreFooter = new LoadMoreFooter(activity, refreshList,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (loadTask == null) {
							// Integer division picks the next page: 40 loaded plans gives 40/20+1
							// = 3, and 45 plans also gives 3.
							loadTask = new PlanLoadTask(plans.size()/20+1, target);
							loadTask.execute();
						}
					}
				});
			
		adapter = new PlanAdapter();
		refreshList.setAdapter(adapter);
		refreshList.refresh();
		return view;
	}

	private class PlanLoadTask extends AsyncTask<Object, Object, Object> {
		private int page;
		private String target;
		private WorkPlanListContent result;

		public PlanLoadTask(int page, String target) {
			this.page = page;
			this.target = target;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The page goes out as a decimal string; the response is kept in a field because
			// doInBackground returns null.
			result = GroupApi.getWorkPlanList(page+"", target);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On a failed response the list stays as it was and only a toast is shown.
			if (GroupsHelper.checkResponse(this.result,activity,false))
			{
				if (page == 1)
				{
					plans.clear();
					// Page 1 swaps in the returned list object itself.
					plans = this.result.getData();
				}
				else
				{
					plans.addAll(this.result.getData());
				}
				if (plans.size() == 0)
				{
					hintView.setText("你当前还没有"+target + "的工作计划");
					hintView.setVisibility(View.VISIBLE);
				}
				else
				{
					hintView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				// Only a full page of 20 suggests more exist; a short page, say 13, sets the
				// footer to idle, ending further loads.
				if (this.result.getData().size() == 20) {
					loadMoreFooter.showLoadMore();
				} else {
					loadMoreFooter.showIdle();
				}

			}else
			{
				GroupsHelper.showToast("请求失败",10);
			}
			// Both steps run on success and failure alike, so the pull header always stops and the
			// next pull or tap can start a task.
			refreshList.finishRefresh();
			loadTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 shows progress through the pull header, so the footer spinner is only for
			// later pages.
			if (page > 1) {
				loadMoreFooter.showLoading();
			}
		}
	}
	
	private class PlanAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			if (plans == null)
				return 0;
			return plans.size();
		}

		@Override
		public Object getItem(int position) {
			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.listarray_plan_itme, null);
				holder = new ViewHolder();
				holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.item_root);
				holder.titleView = (TextView) convertView.findViewById(R.id.plan_title);
				holder.statusView = (TextView) convertView.findViewById(R.id.plan_status);
				holder.timeView = (TextView)convertView.findViewById(R.id.plan_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final WorkPlanContent item = (WorkPlanContent) getItem(position);
			holder.titleView.setText(item.getPlan_name());
			holder.statusView.setText(item.getStatus_str());
			String text_start = "";
			String text_end = "";
			// The start date is formatted before the end is parsed, so if only the end fails the
			// row shows the start followed by a bare tilde.
			try {
				{
					Date d = DATE_FORMAT.parse(item.getTime().getDate_start());
					calendar.setTime(d);
					text_start = DATE_FORMAT.format(calendar.getTime());
				}
				Date d = DATE_FORMAT.parse(item.getTime().getDate_end());
				calendar.setTime(d);
				 text_end = DATE_FORMAT.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
			holder.timeView.setText(text_start +"~"+ text_end);
			// Set on every bind, so a recycled row opens the plan now at its position, not the one
			// it first showed.
			holder.itemRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openPlanTree(activity,item.getId());
					
				}
			});
			return convertView;
		}

		class ViewHolder {
	
			TextView statusView;
			TextView titleView;
			TextView timeView;
			RelativeLayout itemRoot;
		}

		
	}
	}
