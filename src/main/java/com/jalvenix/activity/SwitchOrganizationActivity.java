/*
 * Lists the organizations the current user belongs to or has applied to, and lets the user enter
 * one, withdraw a pending application, search for organizations or register a new one. The list's
 * refresh listener calls refreshOrganizations, which runs LoadOrganizationsTask on
 * NetTask.executor. Its result replaces the shared organizations list that OrganizationAdapter
 * renders, and refreshList redraws the list and toggles the empty hint. Incoming GroupChatContent
 * events, CancelApplyTask results and organizations returned from a started activity all change
 * that same list and then call refreshList. chooseMode, read from the launching intent, decides
 * whether the back key and the left title button log out or just close the screen.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserCompayListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.valmedor.www.AppExitHelper;
import com.solmevia.utility.PullToRefreshListView;
import com.solmevia.utility.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 选择登录到哪个组织
 */
public class SwitchOrganizationActivity extends GroupsBaseActivity {

	private PullToRefreshListView listView;
	private RelativeLayout headerLayout;
	private RelativeLayout footerLayout;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView leftText;
	private TextView titleText;
	/**
	 * Non-null only while a load is running, so refreshOrganizations can skip a second load.
	 * onPostExecute sets it back to null.
	 */
	private LoadOrganizationsTask loadTask = null;
	/**
	 * Backing list for OrganizationAdapter. The load, cancel, message-handling and activity-result
	 * paths all change it, and each is followed by refreshList.
	 */
	private ArrayList<OrganizationInfoContent> organizations = new ArrayList<OrganizationInfoContent>();
	private TextView emptyHint;
	private OrganizationAdapter adapter;
	private ImageView rightImage;
	
	/**
	 * 是否处于选择模式。
	 */
	private boolean chooseMode = false;
	
	private boolean newUserMode = false;
	private final String tag = this.getClass().getSimpleName();
	
	/**
	 * Fetches the user's companies off the main thread. onPostExecute then rebuilds the list from
	 * the filtered response.
	 */
	public class LoadOrganizationsTask extends android.os.AsyncTask<Void, Void, Void>{

		/**
		 * Written in doInBackground and read in onPostExecute. It stays null when no user is
		 * signed in, because no request is made.
		 */
		private UserCompayListContent response;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The refresh indicator is stopped and loadTask is cleared before the response is
			// checked. This lets a failed load still end the spinner and allow the next pull.
			listView.finishRefresh();
			listView.setSelection(0);
			loadTask = null;

			// A failed check or a response without data leaves the current list exactly as it was.
			if (GroupsHelper.checkResponse(response, SwitchOrganizationActivity.this, false) == false || response.getData() == null) {
			}
			else
			{
				// Keeps only memberships (is_member "1") and pending applications (is_apply "1").
				// For example, an entry with is_member "0" and is_apply "3" is dropped here.
				organizations.clear();
				for (OrganizationInfoContent organization : response.getData()) {
					if (organization.getIs_member().equals("1")) {
						organizations.add(organization);
					}
					else if (organization.getIs_apply().equals("1")) {
						organizations.add(organization);
					}
				}
				
				refreshList();
			}
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = currentUser;
			if (user != null) {
				response = GroupApi.getUserCompanies(user.getId(), currentUser.getToken());
			}
			return null;
		}
	}
	
	/**
	 * Withdraws the application to one organization. A non-cancelable progress dialog blocks the
	 * screen while the request runs.
	 */
	public class CancelApplyTask extends android.os.AsyncTask<Void, Void, Void>{

		private OrganizationInfoContent organization;
		CancelApplyTask(OrganizationInfoContent organization) {
			this.organization = organization;
		}
		private BaseContent result;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPostExecute(Void resutlt) {
			super.onPostExecute(resutlt);
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(result, SwitchOrganizationActivity.this, false)) {
				// Only a successful response removes the row. A failure keeps it and shows a retry
				// toast.
				organizations.remove(organization);
				refreshList();
				GroupsHelper.showToast("已取消申请", 10);
			}
			else {
				GroupsHelper.showToast("取消申请失败，请重试", 10);
			}
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(SwitchOrganizationActivity.this, "提交中...");
			// Non-cancelable, so the dialog stays up until onPostExecute cancels it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.cancelApply(currentUser.getId(), currentUser.getToken(),
					organization.getId());
			return null;
		}
	}
	
	/**
	 * 处理掉新消息中与组织相关的消息类型。
	 * 这里只根据申请通过、申请被拒绝、邀请加入组织处理消息，其他类型不予处理。
	 */
	private void handleGroupMessage(GroupChatContent message){
		// Rows are matched by organization id against the message's from_company_id. Only the
		// first match is handled.
		if(message.getParams().getMsg_type().equals("apply_reject")){
			for(OrganizationInfoContent organization : organizations){
				if(organization.getId().equals(message.getParams().getFrom_company_id())){
					organizations.remove(organization);
					refreshList();
					// Returning right after the removal stops the for-each loop before it advances
					// over the changed list.
					return;
				}
			}
		}
		else if (message.getParams().getMsg_type().equals("apply_pass")
				|| message.getParams().getMsg_type().equals("be_invited")) {
			for(OrganizationInfoContent organization: organizations){
				if(organization.getId().equals(message.getParams().getFrom_company_id())){
					// Marks the row as a membership and copies the company config, so getView
					// renders it as an enterable organization.
					organization.setIs_member("1");
					organization.setConfig_init(message.getParams().getCompany_config_init());
					refreshList();
					return;
				}
			}
		}
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object event) {
		if (event != null) {
			if (event instanceof GroupChatContent) {
				GroupChatContent messageContent = (GroupChatContent)event;
				handleGroupMessage(messageContent);
			}
		}
		
		return super.shouldIgnoreEvent(event);
	}
	
	/**
	 * Adds the "register company" footer. initViews calls this before setAdapter.
	 */
	private void addFooterView() {
		View view = getLayoutInflater().inflate(R.layout.listarray_switch_organization_footview, null);
		Button companyButton = (Button) view.findViewById(R.id.company_btn);
		listView.addFooterView(view);
		
		companyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openRegisterCompany(SwitchOrganizationActivity.this);
			}
		});
	}
	
	private void refreshOrganizations(){
		// A pull while a load is running does nothing.
		if(loadTask == null){
			loadTask = new LoadOrganizationsTask();
			loadTask.executeOnExecutor(NetTask.executor);
		}
	}
	
	/**
	 * 对正在申请的组织进行二次确认
	 */
	private void confirmCancelApply(final OrganizationInfoContent organization) {
		DialogHelper.createTitledDialog(this, "示例应用提示")
				.setMessage("正在等待\"" + organization.getCompany_name() + "\"的企业管理员审核，是否取消申请?")
				.setPositiveButton("取消申请", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts the cancel request. The negative button
						// has no listener and just dismisses the dialog.
						new CancelApplyTask(organization).executeOnExecutor(NetTask.executor);
					}
				}).setNegativeButton("返回", null).create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only request code 45 with RESULT_OK. The returned organization is inserted at
		// the top, and the list is scrolled there.
		if (requestCode == 45
				&& resultCode == RESULT_OK) {
			OrganizationInfoContent organization = data.getParcelableExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY");
			if (organization != null) {
				organizations.add(0, organization);
				refreshList();
				listView.setSelection(0);
				emptyHint.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "布局开始");
		setContentView(R.layout.activity_switch_organization);
		Log.i(tag, "布局完毕");
		// Both flags default to false when the intent lacks the extras.
		chooseMode = getIntent().getBooleanExtra("INTENT_CHOOSE_ORGANIZATION_KEY", false);
		newUserMode = getIntent().getBooleanExtra("INTENT_NEW_USER_KEY", false);
		
		initViews();
		// Must come after initViews, which assigns listView and registers the refresh listener.
		listView.refresh();
		
	}
	
	@Override
	public void onCurrentUserChanged(boolean userChanged) {
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In choose mode the back key logs out and is consumed, so the superclass never closes
			// just this screen.
			if (chooseMode) {// 如果处于组织选择模式，就应该彻底退出这个应用程序
				AppExitHelper.logout(this);
				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void initViews(){
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleText.setText("选择要进入的组织");

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSearchOrganization(SwitchOrganizationActivity.this);
			}
		});
		rightImage = (ImageView) findViewById(R.id.groups_titlebar_right_image);
		rightImage.setImageResource(R.drawable.btn_search);
		emptyHint = (TextView) findViewById(R.id.empty_hint);
		emptyHint.setVisibility(View.GONE);
		listView = (PullToRefreshListView) findViewById(R.id.organization_list);

		addFooterView();
		
		// In choose mode the left button clears and saves an empty session, opens the logout
		// screen and finishes. Otherwise it only finishes, and its text replaces the hidden title.
		if(chooseMode){
			leftText.setText("退出");
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserSession.setCurrentUser(null, false);
					UserSession.saveCurrentUser(SwitchOrganizationActivity.this);
					
					ActivityLauncher.openInitLogout(SwitchOrganizationActivity.this);
					finish();
				}
			});
		}
		else {
			leftText.setText("选择要进入的组织");
			titleText.setVisibility(View.GONE);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		adapter = new OrganizationAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshOrganizations();
			}
		});
	}
	
	/**
	 * Called after every change to organizations. It redraws the rows and shows the empty hint
	 * only when the list has no entries.
	 */
	public void refreshList(){
		adapter.notifyDataSetChanged();
		if (organizations.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		}
		else {
			emptyHint.setVisibility(View.GONE);
		}
	}

	public class OrganizationAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if (organizations == null) {
				return 0;
			}
			return organizations.size();
		}

		@Override
		public Object getItem(int position) {
			if (organizations == null) {
				return null;
			}
			return organizations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 for every row.
			return 0;
		}

		/**
		 * Rows are recycled through convertView, so each branch sets the visibility of the select
		 * icon, the new-message tip and the state label again, replacing what the previous
		 * organization left.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_switch_organization, null);
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.company_avatar);
				viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.company_select_icon);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.company_name);
				viewHolder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.company_root);
				viewHolder.newMessageTip = (LinearLayout) convertView.findViewById(R.id.company_new_message_tip);
				viewHolder.applyStateText = (TextView)convertView.findViewById(R.id.company_apply_state);
				viewHolder.infoText = (TextView) convertView.findViewById(R.id.company_info);
				viewHolder.creatorText = (TextView) convertView.findViewById(R.id.creator_info);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			final OrganizationInfoContent organization = (OrganizationInfoContent) getItem(position);
			ImageLoader.getInstance().displayDisk(organization.getCompany_logo(), viewHolder.avatar, DefaultBitmaps.getCompanyIcon(), imageCache);
			viewHolder.nameText.setText(organization.getCompany_name());
			viewHolder.creatorText.setText(organization.getCreator_nickname() + "创建");
			viewHolder.infoText.setText("ID:" + organization.getShow_id());
			
			viewHolder.applyStateText.setVisibility(View.GONE);
			if (organization.getIs_member().equals("1")) {
				viewHolder.applyStateText.setVisibility(View.GONE);
				
				// A membership row that is not the currently logged-in company, or any membership
				// row when the user has no com_info, switches to that company when tapped. It
				// saves the session, clears the company's new-message flag and opens the main
				// tabs.
				if (currentUser.getCom_info() == null || organization.getId().equals(currentUser.getCom_info().getId()) == false) {
					viewHolder.selectIcon.setVisibility(View.GONE);
					viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							currentUser.setLoginCom_info(null);
							currentUser.setLoginCom_info(organization);
							UserSession.saveCurrentUser(SwitchOrganizationActivity.this);
							
							GroupDataService.getInstance().removeNewMsgCompany(organization.getId());
							ActivityLauncher.openSmartCoverTabTop(SwitchOrganizationActivity.this);
						}
					});
					
					// The new-message tip appears only on rows the user can switch to, never on
					// the current company's row.
					if (GroupDataService.getInstance().isNewMsgCompany(organization.getId())) {
						viewHolder.newMessageTip.setVisibility(View.VISIBLE);// 仅在有新消息时显示
						viewHolder.applyStateText.setVisibility(View.GONE);
					}
					else
					{
						viewHolder.newMessageTip.setVisibility(View.GONE);
					}
				}
				else
				{
					// The current company shows the select icon, and tapping it only closes this
					// screen.
					viewHolder.newMessageTip.setVisibility(View.GONE);
					viewHolder.applyStateText.setVisibility(View.GONE);
					viewHolder.selectIcon.setVisibility(View.VISIBLE);
					viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				
			}
			else {
				// Non-member rows: is_apply "1" (pending) offers to cancel when tapped. "3"
				// (rejected) and "4" (cancelled) show a label and do nothing when tapped.
				viewHolder.newMessageTip.setVisibility(View.GONE);
				viewHolder.selectIcon.setVisibility(View.GONE);
				if (organization.getIs_apply().equals("1")) {
					viewHolder.applyStateText.setText("等待审核");
					viewHolder.applyStateText.setVisibility(View.VISIBLE);
					viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmCancelApply(organization);
						}
					});
				}
				else if (organization.getIs_apply().equals("3")) {
					viewHolder.applyStateText.setVisibility(View.VISIBLE);
					viewHolder.applyStateText.setText("未通过审核");
					viewHolder.itemRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
				}
				else if (organization.getIs_apply().equals("4")) {
					viewHolder.applyStateText.setVisibility(View.VISIBLE);
					viewHolder.applyStateText.setText("已取消申请");
					viewHolder.itemRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
				}
			}
			
			return convertView;
		}
		
		/**
		 * Holds the row's views, stored as the convertView tag so that findViewById runs only when
		 * a row is first inflated.
		 */
		public class ViewHolder{
			ImageView avatar;
			TextView nameText;
			TextView infoText;
			TextView creatorText;
			TextView applyStateText;
			ImageView selectIcon;
			RelativeLayout itemRoot;
			LinearLayout newMessageTip;
		}
	}
}
