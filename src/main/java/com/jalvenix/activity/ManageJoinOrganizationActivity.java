/*
 * Shows the company's join applications and lets an admin approve or decline each one. On
 * creation, LoadJoinListTask fetches the list on NetTask.executor and stores it in joinItems,
 * which JoinApplyAdapter reads for every row. Each row's buttons call submitJoinDecision, which
 * runs an ApproveJoinTask for that item. When the server accepts, the task updates the item's
 * state and handler in place and refreshes the adapter; an approval also adds the user to the
 * local no-department group. joinItems and its items are only replaced or changed in onPostExecute
 * callbacks, which run on the UI thread.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApproveJoinContent;
import com.jalvenix.content.ApproveJoinContent.ApproveJoinUserContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ManageJoinOrganizationList;
import com.jalvenix.content.ManageJoinOrganizationList.ManageJoinOrganizationItem;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ManageJoinOrganizationActivity extends GroupsBaseActivity
{
	public static final String ACTION_NOTIFY_APPLY_JOIN = "action.notify.applyjoin";
	
	//顶部左侧按钮，点击时结束本界面
	private LinearLayout titleLeftButton;
	//顶部左侧按钮相邻的文字控件
	private TextView titleText;
	//显示列表，每一条均可接受或拒绝用户加入申请
	private ListView joinListView;
	//没有加入申请时显示的消息
	private TextView emptyHintView;
	//转圈控件，载入数据期间显示
	private LoadingView loadingView;
	//显示列表所使用的adapter
	private JoinApplyAdapter joinApplyAdapter;
	
	//加入申请列表
	private ArrayList<ManageJoinOrganizationItem> joinItems = null;

	
	
	
	/**
	 * Builds a GroupUser from the approved user's id, nickname and avatar and appends it to the
	 * cached company no-department group, so the local directory shows the new member without a
	 * reload; if the cache has no such group, nothing is added.
	 */
	private void addUserToNoDepartment(ApproveJoinUserContent uc)
	{
		//在本地为已被同意加入公司的用户在未分配部门中添加成员
		GroupInfo info = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment();
		if (info != null)
		{
			GroupUser gu = new GroupUser();
			gu.setUser_id(uc.getUser_id());
			gu.setNickname(uc.getNickname());
			gu.setAvatar(uc.getAvatar());
			gu.setUser_role(0);
			info.addGroupUser(gu);
		}
	}
	
	/**
	 * Must run after setContentView, because every findViewById here needs the inflated layout.
	 */
	private void initViews()
	{
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});  
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("加入申请");
		
		joinListView = (ListView)findViewById(R.id.join_list);
		emptyHintView = (TextView)findViewById(R.id.empty_hint);
		// Kept invisible until LoadJoinListTask knows whether the list is empty.
		emptyHintView.setVisibility(View.INVISIBLE);
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		// Set before any data arrives; getCount returns 0 while joinItems is still null.
		joinApplyAdapter = new JoinApplyAdapter();
		joinListView.setAdapter(joinApplyAdapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_join_organization);
		
		// Views are bound before the task starts because its onPreExecute immediately toggles
		// loadingView and joinListView.
		initViews();
		
		LoadJoinListTask checkUpdateTask = new LoadJoinListTask();
		checkUpdateTask.executeOnExecutor(NetTask.executor);
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Each call starts its own ApproveJoinTask for the given item; its non-cancelable progress
	 * dialog covers the screen until the response is handled.
	 */
	public void submitJoinDecision(ManageJoinOrganizationItem ji, boolean isApproveJoin)
	{
		ApproveJoinTask checkUpdateTask = new ApproveJoinTask(ji, isApproveJoin);
		checkUpdateTask.executeOnExecutor(NetTask.executor);
	}
	
	@Override
	public void onCurrentUserChanged(boolean isCompanyChanged)
	{
	}

	
	/**
	 * Adapter for presenting the application-join.
	 * 
	 */
	public class JoinApplyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// joinItems is null before loading finishes or when the response carried no data.
			if (joinItems == null)
				return 0;
			return joinItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (joinItems == null)
				return null;
			return joinItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// Rows are recycled: a new layout is inflated only when no old row is offered, and its
			// child views are cached in the tag.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_manage_apply_join_organization, null);

				viewHolder = new ViewHolder();
				viewHolder.applyInfoView = (TextView) convertView.findViewById(R.id.apply_info);
				viewHolder.applyStateView = (TextView) convertView.findViewById(R.id.apply_state);

				viewHolder.declineButton = (Button) convertView.findViewById(R.id.apply_decline_btn);
				viewHolder.approveButton = (Button) convertView.findViewById(R.id.apply_approve_btn);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Listeners are set again on every bind, so a recycled row's buttons act on the
			// current item rather than the one it showed before.
			final ManageJoinOrganizationItem ji = (ManageJoinOrganizationItem) getItem(position);
			viewHolder.declineButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					//用户选择拒绝
					submitJoinDecision(ji, false);
				}
			});
			viewHolder.approveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// While GroupsHelper.isCompanyPaid() returns true, tapping approve shows the
					// member-limit dialog instead of sending a request.
					if (GroupsHelper.isCompanyPaid())
					{
						GroupsHelper.showMemberLimitDialog(ManageJoinOrganizationActivity.this);
						return;
					}
					//用户选择接受
					submitJoinDecision(ji, true);
				}
			});
			
			// With message "hi" and nickname "A" the text reads "A申请加入  hi"; an empty message
			// leaves only "A申请加入".
			if (ji.getMsg().equals(""))
			{
				viewHolder.applyInfoView.setText(ji.getNickname() + "申请加入");
			}
			else
			{
				viewHolder.applyInfoView.setText(ji.getNickname() + "申请加入  " + ji.getMsg());
			}
			// Only pending items ("1") show the two buttons; every other state hides them and
			// shows a status line instead.
			if (ji.getState().equals("1"))
			{
				//未处理
				viewHolder.applyStateView.setVisibility(View.GONE);
				viewHolder.declineButton.setVisibility(View.VISIBLE);
				viewHolder.approveButton.setVisibility(View.VISIBLE);
			}
			else 
			{
				//已同意，已拒绝，已取消
				viewHolder.applyStateView.setVisibility(View.VISIBLE);
				viewHolder.declineButton.setVisibility(View.GONE);
				viewHolder.approveButton.setVisibility(View.GONE);
				if (ji.getState().equals("2"))
				{
					// Comparing the handler id with the current user tells this admin's own
					// decision apart from another admin's.
					if (ji.getHandler_uid().equals(currentUser.getId()))
						viewHolder.applyStateView.setText("已同意");
					else
						viewHolder.applyStateView.setText("其他管理员已同意");
				}
				else if (ji.getState().equals("3"))
				{
					if (ji.getHandler_uid().equals(currentUser.getId()))
						viewHolder.applyStateView.setText("已拒绝");
					else
						viewHolder.applyStateView.setText("其他管理员已拒绝");
				}
				else if (ji.getState().equals("4"))
					viewHolder.applyStateView.setText("已取消申请");
			}
			return convertView;
		}
		
		
		/**
		 * Holds a row's child views so findViewById runs only once per inflated row.
		 */
		public class ViewHolder 
		{
			TextView applyInfoView;
			TextView applyStateView;
			
			Button declineButton;
			Button approveButton;
		}
		
	}
	
	/**
	 * Loads the list of join applications.
	 *
	 */
	public class LoadJoinListTask extends AsyncTask<Void, Void, Void>
	{
		
		private ManageJoinOrganizationList result;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread; result is read in onPostExecute after this returns.
			String userId = currentUser.getId();
			String token = currentUser.getToken();
			result = GroupApi.getApplyList(userId, token);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void voids ) 
		{
			// The spinner is hidden whether or not the request succeeded.
			loadingView.setVisibility(View.INVISIBLE);
			joinListView.setVisibility(View.VISIBLE);
			if (GroupsHelper.checkResponse(result, ManageJoinOrganizationActivity.this, false))
			{
				joinItems = result.getData();
				// The hint appears both when the server sends no list and when it sends an empty
				// one.
				if (joinItems == null || joinItems.isEmpty())
					emptyHintView.setVisibility(View.VISIBLE);
				else
					emptyHintView.setVisibility(View.INVISIBLE);
				joinApplyAdapter.notifyDataSetChanged();
			}
			else
			{
				// A failed check closes the screen rather than showing an empty list.
				finish();
			}
			super.onPostExecute(voids);
		}
	
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
			joinListView.setVisibility(View.INVISIBLE);
		}
	};
	
	public class ApproveJoinTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Created in onPreExecute and cancelled at the end of onPostExecute, on the success path
		 * and on every failure path.
		 */
		private ProgressDialog progressDialog = null;
		private ManageJoinOrganizationItem item;
		private boolean approve;
		
		/**
		 * item is the same object held in joinItems, so changing its state here changes what the
		 * adapter shows after notifyDataSetChanged.
		 */
		ApproveJoinTask(ManageJoinOrganizationItem item, boolean isApproveJoin)
		{
			this.item = item;
			this.approve = isApproveJoin;
		}
		
		private ApproveJoinContent result;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			String id = item.getId();
			String userId = currentUser.getId();
			String token = currentUser.getToken();
			
			// The decision is sent as "1" for approve and "0" for decline.
			result = GroupApi.approveJoin(id, userId, token, approve?"1":"0");
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void voids ) 
		{
			super.onPostExecute(voids);
			if (GroupsHelper.checkResponse(result, ManageJoinOrganizationActivity.this, false))
			{
				// Recording the current user as handler makes getView show "已同意" or "已拒绝" instead
				// of the other-admin wording.
				item.setHandler_uid(currentUser.getId());
				if (approve)
				{
					item.setState("2");
					//同意加入，在本地通讯录中添加该成员
					addUserToNoDepartment(result.getData());
				}
				else
					item.setState("3");
				joinApplyAdapter.notifyDataSetChanged();
			}
			else
			{
				// A missing response or an empty error code only produces a generic failure toast,
				// and the item keeps its state.
				if (result == null || result.getErrorcode().equals(""))
					GroupsHelper.showToast("操作失败", 10);
				else 
				{
					if (result.getErrorcode().equals("60039"))
					{
						//其他管理员已同意
						item.setState("2");
						joinApplyAdapter.notifyDataSetChanged();
						
						GroupsHelper.showToast("其他管理员已同意", 10);
					}
					else if (result.getErrorcode().equals("60040"))
					{
						//其他管理员已拒绝
						item.setState("3");
						joinApplyAdapter.notifyDataSetChanged();
						
						GroupsHelper.showToast("其他管理员已拒绝", 10);
					}
					else if (result.getErrorcode().equals("60042"))
					{
						
						// For this error the item stays pending, so its buttons remain visible.
						GroupsHelper.showMemberLimitDialog(ManageJoinOrganizationActivity.this);
					}
				}
			}
			progressDialog.cancel();
		}
	
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Non-cancelable, so the user cannot dismiss it and tap again while the request is
			// running.
			progressDialog = DialogUtils.createTitledProgressDialog(ManageJoinOrganizationActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	};
}
