/*
 * Shows the current user's own approval flows in a pull-to-refresh list with a load-more footer,
 * 20 items per page. A pull calls reload, which cancels any running FlowListLoadTask and starts
 * page 1 in refresh mode. The footer starts the next page in load-more mode only when no task is
 * running. Each task fetches on NetTask.executor, then on the main thread clears loadTask,
 * replaces or extends promotionList and sets the footer state. FlowListAdapter reads promotionList
 * directly, so notifyDataSetChanged after each change is what redraws the rows.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class FlowListPromotionFragment extends TabBaseFragment{
	public final static String TAG="FlowListPromotionFragment";
	private LayoutInflater inflater = null;

	private PullToRefreshListView pullListView = null;
	private ArrayList<FlowListContent.FlowContent> promotionList = null;
	private FlowListAdapter adapter = null;

	private LoadMoreFooter loadMoreController = null;

	private FlowListLoadTask loadTask = null;

	private RelativeLayout emptyHint = null;

	private void initViews(View rootView) {

		emptyHint = (RelativeLayout) rootView.findViewById(R.id.empty_hint);

		pullListView = (PullToRefreshListView) rootView.findViewById(R.id.promotion_list);
		loadMoreController = new LoadMoreFooter(activity, pullListView, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(loadTask == null)
				{
					// The next page comes from the loaded count at 20 per page: with 40 items
					// loaded, 40/20+1 requests page 3.
					loadTask = new FlowListLoadTask(promotionList.size()/20+1, 2,false);
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}
		});

		pullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		adapter = new FlowListAdapter();

		pullListView.setAdapter(adapter);
	}

	@Override
	public void bind(GroupsBaseActivity activity, Object data, int requestId, TabPagerAdapter manager) {
		super.attachHost(activity, requestId, manager);
	}
	@Override
	public void refreshData(boolean refreshFromServer) {
		// Starts the first load through the list's refresh only while nothing has loaded and no
		// task is running, so later tab switches do not reload.
		if (promotionList == null && loadTask == null) {
			pullListView.refresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_flow_list_page_promition, container, false);
		initViews(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rows read the shared notice map and the group users at draw time, so redrawing on return
		// shows their current state.
		adapter.notifyDataSetChanged();

	}

	public void reload(){

		if(loadTask != null)
		{
			// A cancelled AsyncTask does not run onPostExecute, so the old task neither applies
			// its result nor clears loadTask under the new one.
			loadTask.cancel(true);
		}
		loadTask = new FlowListLoadTask(1, 1,false);
		loadTask.executeOnExecutor(NetTask.executor);

	}
	public class FlowListLoadTask extends AsyncTask<Void,  Void, Void> {



		//mode为1的时候为刷新，为2的时候是载入更多
		private int page,mode;

		private FlowListContent flowListContent;
		public FlowListLoadTask(int page,int mode,boolean clearData){
			this.page = page;
			this.mode = mode;


		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the main thread and only stores the response; every view change waits for
			// onPostExecute.
			flowListContent = GroupApi.getOwnFlows(activity.currentUser.getId(), activity.currentUser.getToken(), "1", page);







			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// Cleared before checking the response, so a failed load still lets the footer or a
			// pull start a new task.
			loadTask = null;
			if(mode == 1)
			{
				pullListView.finishRefresh();
			}

			if(GroupsHelper.checkResponse(flowListContent, activity, false))
			{

				if(promotionList == null)
				{
					promotionList = new ArrayList<FlowListContent.FlowContent>();
				}
				
				if(mode == 1)
				{
					// Refresh mode replaces the list, while load-more mode appends to what is
					// already shown.
					promotionList.clear();
				}
				
				if(flowListContent.getData() != null)
				{
					promotionList.addAll(flowListContent.getData());
					// A full page suggests more may follow: 20 items shows the load-more footer,
					// while 13 marks the end and sets it idle.
					if(flowListContent.getData().size() == 20)
					{
						loadMoreController.showLoadMore();
					}
					else
					{
						loadMoreController.showIdle();
					}
				}
				
				adapter.notifyDataSetChanged();

			}
			else
			{
				// A failed load-more puts the footer back to load more so it can be retried; a
				// failed refresh leaves it idle.
				if(mode == 2)
				{
					loadMoreController.showLoadMore();
				}
				else
				{
					loadMoreController.showIdle();
				}
			}

		}
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Only load more shows the footer spinner; refresh mode relies on the pull header,
			// which onPostExecute closes.
			if(mode == 2)
			{
				loadMoreController.showLoading();
			}
		}

	}

	/**
	 * Builds one row per loaded flow, with its title, date, status and update marker, and opens
	 * the flow's detail on click.
	 */
	public class FlowListAdapter extends KeyedMapAdapter{

		@Override
		public int getCount() {

			return promotionList == null?0:promotionList.size();
		}

		@Override
		public Object getItem(int position) {
			return promotionList == null?null:promotionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		public class ViewHolder{
			ImageView updateIcon;
			TextView titleText;
			TextView dateText;
			TextView statusText;
			RelativeLayout flipperRoot;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			final ViewHolder vh;
			// Reuses a recycled row's holder when present, so the lookups run only when a row is
			// first inflated.
			if(convertView==null){
				vh=new ViewHolder();
				view = inflater.inflate(R.layout.listarray_flow_list_promotion, null);

				vh.updateIcon = (ImageView) view.findViewById(R.id.flow_list_update_icon);
				vh.titleText = (TextView)view.findViewById(R.id.flow_list_promotion_title);
				vh.dateText = (TextView)view.findViewById(R.id.flow_list_promotion_date);
				vh.statusText = (TextView)view.findViewById(R.id.flow_list_promotion_status);
				vh.flipperRoot = (RelativeLayout) view.findViewById(R.id.flipper_root);
				
				view.setTag(vh);
			}
			else{
				vh=(ViewHolder) convertView.getTag();
				view = convertView;
			}

			final FlowListContent.FlowContent item =(FlowListContent.FlowContent)getItem(position);


			vh.statusText.setTextColor(Color.BLACK);


			vh.dateText.setText(GroupsHelper.formatDateSmart(item.getFlow_stime()));

			// Type "7" shows the flow title in brackets and "8" shows flow_tname. Any other type
			// is named through getFlowTypeName.
			if(item.getFlow_type().equals("7")){
				vh.titleText.setText(activity.currentUser.getNickname()+"["+item.getFlow_title()+"]");
			}else if(item.getFlow_type().equals("8")){
				vh.titleText.setText(activity.currentUser.getNickname()+"的"+item.getFlow_tname()+"申请");
			}else{
				vh.titleText.setText(activity.currentUser.getNickname()+"的"+GroupsHelper.getFlowTypeName(item.getFlow_type())+"申请");	
			}

			vh.statusText.setTextColor(Color.BLACK);


			// Status "1", "2" and "5" get fixed labels. Any other status is pending, and the label
			// names the current approver found in the group cache.
			if(item.getFlow_status().equals("1"))
			{
				vh.statusText.setText("通过");
			}
			else if(item.getFlow_status().equals("2"))
			{
				vh.statusText.setText("驳回");
			}
			else if(item.getFlow_status().equals("5"))
			{
				vh.statusText.setText("撤回");
			}
			else
			{
				GroupInfoContent.GroupUser approvingUser = GroupDataService.getInstance().getUserById(item.getCur_apr_uid());

				if(approvingUser != null)
				{
					if(approvingUser.getUser_id().equals(activity.currentUser.getId()))
					{
						// Highlighted when the pending approver is the signed-in user; other
						// approvers get grey text.
						vh.statusText.setTextColor(0xfff24f53);
						vh.statusText.setText("等待你审批");
					}
					else
					{
						vh.statusText.setText("等待" + approvingUser.getNickname() + "审批");
						vh.statusText.setTextColor(0xffaaaaaa);
					}
				}
				else
				{						
					// The approver id is not in the group cache, so no name can be shown.
					vh.statusText.setText("等待审批");
				}

			}


			// The marker shows when the shared notices hold the key "flow_" plus the flow id.
			// INVISIBLE keeps its space, so row layout does not shift.
			if(GroupDataService.getInstance().getNotices().containsKey("flow_" + item.getFlow_id()))
			{
				vh.updateIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.updateIcon.setVisibility(View.INVISIBLE);
			}
		   	// Set again on every bind, so a recycled row opens the flow it now shows and not the
		   	// one it showed before.
		   	vh.flipperRoot.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					ActivityLauncher.openApplicationDetail(activity, item.getFlow_id());
				}

			});

			return view;
		}

	}
}
