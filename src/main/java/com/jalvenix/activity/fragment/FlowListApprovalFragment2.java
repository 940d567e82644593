/*
 * Shows a paged, pull-to-refresh list of flows from GroupApi.getOwnFlows, each row with its
 * requester, date and approval state. A refresh runs FlowListLoadTask in mode 1, which replaces
 * flowList; the load-more footer runs it in mode 2 for the next 20-item page and appends. The
 * loadTask field is the single in-flight guard shared by refreshData, the footer click and reload,
 * and onPostExecute clears it. FlowListAdapter renders flowList and opens a flow's detail when a
 * row is clicked.
 */
package com.jalvenix.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.FlowListContent;
import com.jalvenix.content.FlowListContent.FlowContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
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
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;

public class FlowListApprovalFragment2 extends TabBaseFragment
{
	public final static String TAG = "FlowListApprovalFragment";
	
	private PullToRefreshListView listView = null;
	private ArrayList<FlowContent> flowList = null;
	private FlowListAdapter adapter = null;
	private LoadMoreFooter loadMoreHelper = null;
	private FlowListLoadTask loadTask = null;
	private LayoutInflater inflater = null;
	private RelativeLayout emptyHint = null;
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int tabId, TabPagerAdapter adapter)
	{
		this.attachHost(activity, tabId, adapter);
	}

	@Override
	public void refreshData(boolean lazyLoad)
	{
		// Starts only when nothing has loaded yet and no load is running, so returning to the tab
		// does not reload.
		if(flowList == null && loadTask == null)
		{
			listView.refresh();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_flow_list_page_approval, container, false);
		initViews(view);
		return view;
	}
	
	private void initViews(View view)
	{
		emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) view.findViewById(R.id.approval_list);
		loadMoreHelper = new LoadMoreFooter(activity, listView, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignored while any load runs. Pages hold 20 items, so with 40 loaded the next
				// page is 40 / 20 + 1 = 3.
				if(loadTask == null)
				{
					loadTask = new FlowListLoadTask(flowList.size() / 20 + 1, 2, false);
					loadTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		listView.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				reload();
			}
		});
		adapter = new FlowListAdapter();
		listView.setAdapter(adapter);
	}

	public void reload()
	{
		// Cancelling drops the old result: after cancel, AsyncTask calls onCancelled instead of
		// onPostExecute, so the old task cannot clear loadTask or overwrite the list.
		if(loadTask != null)
		{
			loadTask.cancel(true);
		}
		
		loadTask = new FlowListLoadTask(1, 1, false);
		loadTask.executeOnExecutor(NetTask.executor);
	}
	
	
	public class FlowListLoadTask extends AsyncTask<Void, Void, Void>
	{
		private FlowListContent content;
		private int page;
		/**
		 * 1 replaces the list and ends the pull-to-refresh; 2 appends a page and drives the
		 * footer's loading state.
		 */
		private int mode;
		
		public FlowListLoadTask(int page, int mode, boolean showDialog)
		{
			this.page = page;
			this.mode = mode;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			content = GroupApi.getOwnFlows(activity.currentUser.getId(), activity.currentUser.getToken(), "3", page);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Cleared first so a new load can start whatever the response was.
			loadTask = null;
			
			if(mode == 1)
			{
				listView.finishRefresh();
			}
			
			if(GroupsHelper.checkResponse(content, activity, false))
			{	
				// Created lazily; a non-null flowList is what tells refreshData that data has been
				// loaded.
				if(flowList == null)
					flowList = new ArrayList<FlowListContent.FlowContent>();
				if(mode == 1)
				{
					flowList.clear();
				}
				if(content.getData() != null)
				{
					flowList.addAll(content.getData());
					// A full page of 20 means more may follow, a shorter page ends paging. When
					// getData is null the footer is left as it was.
					if(content.getData().size() == 20)
					{
						loadMoreHelper.showLoadMore();
					}
					else
					{
						loadMoreHelper.showIdle();
					}
				}
				adapter.notifyDataSetChanged();
			}
			else
			{
				// On failure a load-more request keeps the footer offering another try, while a
				// failed refresh leaves it idle.
				if(mode == 2)
				{
					loadMoreHelper.showLoadMore();
				}
				else
				{
					loadMoreHelper.showIdle();
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(mode == 2)
				loadMoreHelper.showLoading();
		}

	}
	
	public class FlowListAdapter extends KeyedMapAdapter
	{

		@Override
		public int getCount()
		{
			if(flowList == null)
				return 0;
			return flowList.size();
		}

		@Override
		public Object getItem(int position)
		{
			if(flowList == null)
				return null;
			return flowList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public class ViewHolder
		{
			CircleAvatar avatar;
			TextView titleText;
			TextView dateText;
			TextView statusText;
			RelativeLayout flipperRoot;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			View view;
			
			// Rows are recycled through the holder in the view tag, so every field set below has
			// to be set again for each position.
			if(convertView == null)
			{
				view = inflater.inflate(R.layout.listarray_flow_list_approval, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (CircleAvatar) view.findViewById(R.id.flow_list_approval_user_avatar);
				viewHolder.titleText = (TextView) view.findViewById(R.id.flow_list_approval_title);
				viewHolder.dateText = (TextView) view.findViewById(R.id.flow_list_approval_date);
				viewHolder.statusText = (TextView) view.findViewById(R.id.flow_list_approval_status);
				viewHolder.flipperRoot = (RelativeLayout) view.findViewById(R.id.flipper_root);
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			
			final FlowContent flow = (FlowContent) getItem(position);
			viewHolder.dateText.setText(GroupsHelper.formatDateSmart(flow.getFlow_stime()));
			
			// A user found through GroupDataService supplies the avatar and current nickname;
			// otherwise the default avatar is shown.
			GroupUser user = GroupDataService.getInstance().getUserById(flow.getFlow_uid());
			flow.getFlow_nickname().equals("");
			// Users no longer in the company are shown as resigned
			String nickName = flow.getFlow_nickname() + "(已离职)";
			if(user != null)
			{
				ImageLoader.getInstance().displayMemory(user.getAvatar(), viewHolder.avatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				nickName = user.getNickname();
			}
			else
			{
				viewHolder.avatar.setImageBitmap(DefaultBitmaps.getAvatarNull());
			}
			
			// Type 7 shows the title in brackets, type 8 uses the flow's own title as the request
			// name, and other types take their name from GroupsHelper.getFlowTypeName.
			if(flow.getFlow_type().equals("7"))
			{
				viewHolder.titleText.setText(nickName + "[" + flow.getFlow_title() + "]");
			}
			else if(flow.getFlow_type().equals("8"))
			{
				viewHolder.titleText.setText(nickName + "的" + flow.getFlow_title() + "申请");
			}
			else
			{
				viewHolder.titleText.setText(nickName + "的" + GroupsHelper.getFlowTypeName(flow.getFlow_type()) + "申请");
			}
			
			// Reset to black because a recycled row may still carry the red or grey of a pending
			// row.
			viewHolder.statusText.setTextColor(Color.BLACK);
			// Statuses 1, 2 and 5 have fixed labels; any other status is treated as pending and
			// described by the current approver.
			if(flow.getFlow_status().equals("1"))
			{
				viewHolder.statusText.setText("通过");
			}
			else if(flow.getFlow_status().equals("2"))
			{
				viewHolder.statusText.setText("驳回");
			}
			else if(flow.getFlow_status().equals("5"))
			{
				viewHolder.statusText.setText("撤回");
			}
			else
			{
				GroupUser approver = GroupDataService.getInstance().getUserById(flow.getCur_apr_uid());
				if(approver != null)
				{
					// Pending on the current user is shown in red; pending on someone else is grey
					// with their nickname; an approver not found keeps black with a generic label.
					if(approver.getUser_id().equals(activity.currentUser.getId()))
					{
						viewHolder.statusText.setTextColor(0xFFF24F53);
						viewHolder.statusText.setText("等待你审批");
					}
					else
					{
						viewHolder.statusText.setText("等待" + approver.getNickname() + "审批");
						viewHolder.statusText.setTextColor(0xFFAAAAAA);
					}
				}
				else
				{
					viewHolder.statusText.setText("等待审批");
				}
			}
			
			// A new listener is set on each bind so the click opens the flow shown now, not the
			// one the recycled row held before.
			viewHolder.flipperRoot.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					ActivityLauncher.openApplicationDetail(activity, flow.getFlow_id());
				}
			});
			return view;
		}

	}

}
