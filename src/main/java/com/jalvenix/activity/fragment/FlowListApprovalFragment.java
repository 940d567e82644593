/*
 * Lists the current user's approval flows in a pull-to-refresh list, loading them in pages of 20
 * on a background task. A pull-to-refresh replaces the list with page 1 (mode 1), and the
 * load-more footer appends the next page (mode 2). Results land in the shared flowList, which the
 * adapter renders, and after each successful load the count of flows awaiting the current user is
 * pushed to the host FlowListActivity as a badge. currentTask holds the running load, and other
 * loads check it before starting.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.FlowListContent.FlowContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class FlowListApprovalFragment extends TabBaseFragment {
	public static final String TAG = "FlowListApprovalFragment";
	private  PullToRefreshListView listView = null;
	private  ArrayList<FlowContent> flowList = null;
	private  ApprovalAdapter adapter = null;
	private  LoadMoreFooter pageLoader = null;
	private  ApprovalLoadTask currentTask = null;
	private  LayoutInflater inflater = null;
	private  RelativeLayout emptyHint = null;

	
	private void initViews(View v){
		emptyHint = (RelativeLayout) v.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) v.findViewById(R.id.approval_list);
		// A footer click loads the next page only when no load is running, so repeated clicks
		// cannot fetch the same page twice.
		pageLoader = new LoadMoreFooter(activity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(currentTask == null)
				{
					// Page size is 20, so 40 loaded items give page 3. This click assumes flowList
					// exists, which holds once a load has succeeded.
					int loadPage = (flowList.size()/20) + 1;
					currentTask = new ApprovalLoadTask(loadPage,2,false);
					currentTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		adapter = new ApprovalAdapter();
		listView.setAdapter(adapter);
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId,
			TabPagerAdapter parentAdapter) {
		super.attachHost(activity,tabId, parentAdapter);
	}

	@Override
	public void refreshData(boolean forceRefresh) {
		// Starts a refresh only for the very first load, with no data yet and no task running.
		// Later tab switches keep the list that is already loaded.
		if(flowList == null && currentTask == null)
		{
			listView.refresh();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		this.inflater = inflater;
	 	View v = inflater.inflate(R.layout.fragment_flow_list_page_approval, container, false);
	 	initViews(v);
	 	return v;
	}
	
	/**
	 * Counts the flows whose current approver is the signed-in user. The cast means the host
	 * activity must be a FlowListActivity.
	 */
	public void updateApprovalBadge(){
		int approvalCount = 0;
		if(flowList!=null){
			for(FlowContent flow : flowList){
				if(flow.getCur_apr_uid().equals(GroupsBaseActivity.currentUser.getId()))
				{
					++ approvalCount;
				}
			}
		}
		
		((FlowListActivity)activity).updateApprovalBadge(approvalCount);
	}
	
	public void refresh(){
		if(currentTask != null)
		{
			// Cancelling means the old task's onPostExecute never runs, so a stale page cannot be
			// merged into the fresh list.
			currentTask.cancel(true);
		}
		
		currentTask = new ApprovalLoadTask(1,1,false);
		currentTask.executeOnExecutor(NetTask.executor);
	}
	
	/**
	 * mode 1 is a pull-to-refresh that replaces the list with page 1; mode 2 appends a page from
	 * the footer. The network call runs off the UI thread, and the result is kept for
	 * onPostExecute.
	 */
	public class ApprovalLoadTask extends AsyncTask<Void, Void, Void>{
		private int page = 0;
		private int mode = 0;
		private FlowListContent result = null;
		public ApprovalLoadTask(int page, int mode, boolean async){
			super();
			this.page = page;
			this.mode = mode;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.getOwnFlows(activity.currentUser.getId(), activity.currentUser.getToken(), "2", page);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			// Cleared first so that the footer or refreshData can start a new load even when this
			// one failed.
			currentTask = null;

			if(mode == 1)
			{
				// The pull indicator is closed whether or not the response passes the check.
				listView.finishRefresh();
			}
			if(GroupsHelper.checkResponse(result, activity, false))
			{
				if(flowList == null){
					flowList = new ArrayList<FlowListContent.FlowContent>();
				}
				// A refresh clears the list only after a good response, so a failed refresh keeps
				// the old rows.
				if(mode == 1)
				{
					flowList.clear();
				}
				if(result.getData() !=null){
					flowList.addAll(result.getData());
				    // A full page of 20 means more may exist. Anything shorter marks the end, and
				    // the footer goes idle.
				    if(result.getData().size() == 20)
					{
						pageLoader.showLoadMore();
					}
					else
					{
						pageLoader.showIdle();
					}	
				}
				updateApprovalBadge();
				adapter.notifyDataSetChanged();
			}
			else{
				// On failure a load-more leaves the footer clickable for a retry, while a failed
				// refresh sets it idle.
				if(mode == 2)
				{
					pageLoader.showLoadMore();
				}
				else
				{
					pageLoader.showIdle();
				}
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Only footer loads show the footer spinner; refreshes rely on the pull indicator.
			if(mode == 2)
			{
				pageLoader.showLoading();
			}
		}
		
	}

	public class ApprovalAdapter extends KeyedMapAdapter{
		private class ViewHolder{
			CircleAvatar avatar;
			TextView title;
			TextView date;
			TextView status;
			RelativeLayout flipperRoot;
		}
		
		@Override
		public int getCount() {
			return (flowList == null)?0:flowList.size();
		}

		@Override
		public Object getItem(int position) {
			return (flowList == null)?null:flowList.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			// Recycled rows reuse the views cached in the tag, so the lookups run only for newly
			// inflated rows.
			if(convertView == null)
			{
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.listarray_flow_list_approval,null);
				holder.avatar = (CircleAvatar) v.findViewById(R.id.flow_list_approval_user_avatar);
				holder.title = (TextView) v.findViewById(R.id.flow_list_approval_title);
				holder.date = (TextView) v.findViewById(R.id.flow_list_approval_date); 
				holder.status = (TextView) v.findViewById(R.id.flow_list_approval_status);
				holder.flipperRoot = (RelativeLayout) v.findViewById(R.id.flipper_root);
				
				v.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			}
			
			final FlowContent flow = (FlowContent) getItem(position);
			holder.date.setText(GroupsHelper.formatDateSmart(flow.getFlow_stime()));
			GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(flow.getFlow_uid());
			
			flow.getFlow_nickname().equals("");
			// Default name for a poster not found in the group data, with a suffix marking them as
			// departed. A known user's nickname and avatar replace it.
			String name = flow.getFlow_nickname()+"(已离职)";
			if(user != null ){
				ImageLoader.getInstance().displayMemory(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				name = user.getNickname();
			}
			else{
				ImageLoader.getInstance().displayMemory("", holder.avatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
			}
			// Type "7" puts the title in brackets, and "8" uses the flow's own title. Every other
			// type is named through getFlowTypeName.
			if(flow.getFlow_type().equals("7")){
				holder.title.setText(name + "["+ flow.getFlow_title() + "]");
			}else if(flow.getFlow_type().equals("8")){
				holder.title.setText(name + "的" + flow.getFlow_title() + "申请");
			}
			else{
				holder.title.setText(name + "的" + GroupsHelper.getFlowTypeName(flow.getFlow_type()) + "申请");
			}
			// Reset on every bind, because a recycled row may still carry the highlight colour
			// from an earlier row.
			holder.status.setTextColor(0xff000000);
			// Statuses "1", "2" and "5" get fixed final texts. Any other status counts as pending
			// and names the current approver.
			if(flow.getFlow_status().equals("1"))
			{
				holder.status.setText("通过");
			}
			else if(flow.getFlow_status().equals("2")){
				holder.status.setText("驳回");
			}
			else if(flow.getFlow_status().equals("5")){
				holder.status.setText("撤回");
			}
			else{
				// A pending flow is highlighted when the signed-in user is its approver; an
				// approver missing from the group data gets a generic pending text.
				GroupInfoContent.GroupUser approveUser = GroupDataService.getInstance().getUserById(flow.getCur_apr_uid());
				if(approveUser!=null)
				{
					if(approveUser.getUser_id().equals(activity.currentUser.getId()))
					{
						holder.status.setTextColor(0xfff24f53);
						holder.status.setText("等待你审批");
					}
					else{
						holder.status.setText("等待"+approveUser.getNickname()+"审批");
						holder.status.setTextColor(0xffaaaaaa);
					}
				}
				else{
					holder.status.setText("等待审批");
				}
			}
			
			// Rebound on each bind so that a recycled row opens the flow it now shows, not the one
			// it showed before.
			holder.flipperRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openApplicationDetail(activity, flow.getFlow_id());

				}
			});
			return v;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}	
	}
}
