/*
 * Backs the "me" tab: it shows the current user's avatar, name, ids, company and theme, and wires
 * each settings row to an ActivityLauncher screen. refreshUserInfo fills the header from
 * currentUser; it runs when the user changes and when a "system" chat event arrives. Logging out
 * first starts LogoutTask with the user's id and token, sends device unregistration, and only then
 * clears and saves the session and opens the logout screen. The back key is handed to
 * AppExitHelper instead of closing the tab. The new-message tip also updates the parent tab
 * activity.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.UserAnalysisContent;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.custom.RoundAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.ThreeStringNetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class HomeMoreActivity extends GroupsBaseActivity implements OnClickListener {
	
	public static String TAG = "HomeMoreActivity";
	
	private RelativeLayout companyAdminRoot;
	private RelativeLayout switchCompanyRoot;
	private RelativeLayout recommendRoot;
	 
	private TextView companyNameText ,userIdText, companyIdText;
	private ImageView switchDivider;
	private RoundAvatar userAvatar;
	private TextView userNameText;
	private TextView titleName;
	private LinearLayout newMessageTip;
	private RelativeLayout moreSettingRoot;
	private RelativeLayout rightButtonRoot;
	private RelativeLayout newFunctionRoot;
	private RelativeLayout remindRoot;
	private RelativeLayout customizeRoot;
	private RelativeLayout useHabitRoot;
	private RelativeLayout safetyPrivacyRoot;
	// 关于
	private RelativeLayout aboutRoot;
	// 退出
	private RelativeLayout exitRoot;
	//显示当前主题的名字的
	private TextView currentThemeName;
	private RelativeLayout currentThemeRoot;
	
	/**
	 * Non-null while a logout request is in flight, so repeated confirmations do not start a
	 * second one.
	 */
	private LogoutTask logoutTask = null;
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "确定退出登录?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (logoutTask == null) {
					logoutTask = new LogoutTask();
					logoutTask.executeOnExecutor(NetTask.executor, new Void[0]);
				}

				// Only a registered device is unregistered, using the user's id and token before
				// the session is cleared.
				if (SessionManager.isDeviceRegistered()) {
					PresentationDialog.remove();
					new ThreeStringNetTask(currentUser.getId(), currentUser.getToken(), SessionManager.getDeviceId()).executeTask();
				}

				// Clearing the session must come after both tasks have been created, because they
				// read the user's credentials from currentUser.
				SessionManager.setCurrentUser(null, false);
				SessionManager.saveCurrentUser(HomeMoreActivity.this);
				ActivityLauncher.openInitLogout(HomeMoreActivity.this);
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	@Override
	public void onCurrentUserChanged(boolean switched) {
		
		refreshUserInfo();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object event) {
		// Only system-type chat messages refresh the header; whether the event is ignored is still
		// left to the base class.
		if (event instanceof GroupChatContent) {
			GroupChatContent msg = (GroupChatContent)event;
			if (msg != null && msg.getType().equals("system")) 
				refreshUserInfo();
		}
		return super.shouldIgnoreEvent(event);
	}
	/**
	 * 点击进入各个页面
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id for rows that register this activity as their listener. Several
		// ids intentionally do nothing.
		switch (v.getId()) {

		case R.id.setting_sound_root:
			break;

		case R.id.setting_profile_root:
			ActivityLauncher.openProfileSettings(this, false);
			break;

		case R.id.setting_about_root:
			ActivityLauncher.openAbout(this);
			break;

		case R.id.setting_clear_root:
			break;

		case R.id.setting_new_function_root:

			break;

		case R.id.setting_notify_sound_root:
			break;

		case R.id.setting_lock_app_root:
			break;

		case R.id.setting_remind_root:
			ActivityLauncher.openRemindSettings(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_more);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		newMessageTip = null;
	}
	
	/**
	 * 拦截物理返回键，交由 AppExitHelper 处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by returning true, so the default handling never finishes this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppExitHelper.logout(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 初始化界面控件并设置各入口的点击事件
	 */
	public void initViews() {
		exitRoot = (RelativeLayout) findViewById(R.id.setting_exit_root);
		exitRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		rightButtonRoot = (RelativeLayout) findViewById(R.id.right_btn);
		rightButtonRoot.setVisibility(View.GONE);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText("我");
		moreSettingRoot = (RelativeLayout) findViewById(R.id.more_setting_root);
		moreSettingRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSettings(HomeMoreActivity.this);
			}
		});
		
		currentThemeName = (TextView) findViewById(R.id.setting_current_theme_name);
		currentThemeRoot = (RelativeLayout) findViewById(R.id.setting_current_theme_root);
		
		//公司管理员以及切换账户的  各自展示试图信息等操作
		companyAdminRoot = (RelativeLayout) findViewById(R.id.more_company_admin_setting_root);
		companyAdminRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openOrganizationManage(HomeMoreActivity.this);
			}
		});
		
		switchCompanyRoot = (RelativeLayout) findViewById(R.id.more_switch_company_root);
		switchCompanyRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSwitchOrganization(HomeMoreActivity.this, null, false, false);
			}
		});
		
		companyNameText = (TextView) findViewById(R.id.more_company_name);
		recommendRoot = (RelativeLayout) findViewById(R.id.more_recommend_root);
		recommendRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty promotion link opens the promotion screen, and any other value opens
				// the share screen.
				if (currentUser.getTuiguang_link().equals(""))
					ActivityLauncher.openTuiGuang(HomeMoreActivity.this);
				else
					ActivityLauncher.openTuiGuangShare(HomeMoreActivity.this);
			}
		});
		newMessageTip = (LinearLayout) findViewById(R.id.more_company_new_message_tip);
		// 新消息提示默认隐藏
		newMessageTip.setVisibility(View.INVISIBLE);
		
		userAvatar = (RoundAvatar) findViewById(R.id.more_user_avatar);
		userNameText = (TextView) findViewById(R.id.more_user_name);
		userIdText = (TextView) findViewById(R.id.more_user_id);
		companyIdText = (TextView) findViewById(R.id.more_company_id);
		switchDivider = (ImageView) findViewById(R.id.more_switch_divider);

		aboutRoot = (RelativeLayout) findViewById(R.id.setting_about_root);
		aboutRoot.setOnClickListener(this);
		
		newFunctionRoot = (RelativeLayout) findViewById(R.id.setting_new_function_root);
		// The row is hidden, but its listener still points at a click case that does nothing.
		newFunctionRoot.setVisibility(View.GONE);
		newFunctionRoot.setOnClickListener(this);
		
		remindRoot = (RelativeLayout) findViewById(R.id.setting_remind_root);
		remindRoot.setOnClickListener(this);
		
		customizeRoot = (RelativeLayout) findViewById(R.id.setting_customize_root);
		customizeRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openThemeSettings(HomeMoreActivity.this);
			}
		});
		
		useHabitRoot = (RelativeLayout) findViewById(R.id.setting_use_habit_root);
		useHabitRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openUserHabitSettings(HomeMoreActivity.this);
			}
		});
		
		safetyPrivacyRoot = (RelativeLayout) findViewById(R.id.setting_safty_privacy_root);
		safetyPrivacyRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSafetyPrivacySettings(HomeMoreActivity.this);
			}
		});
	}
	
	/**
	 * 更新提示按钮的
	 * @param count
	 */
	public void updateNewMessageTip(int count) {
		// A positive count shows the tip both here and on the parent tab bar. The cast requires
		// this activity to run inside a SmartCoverTabActivity.
		if (count > 0) {
			newMessageTip.setVisibility(View.VISIBLE);
			((SmartCoverTabActivity)getParent()).setNewMessageTip(true);
		}
		else {
			newMessageTip.setVisibility(View.INVISIBLE);
			((SmartCoverTabActivity)getParent()).setNewMessageTip(false);
		}
		
	}
	
	public void refreshUserInfo() {
		
		// Without company info, the company name and id fields are blanked rather than left stale.
		if (currentUser.getCom_info() != null) {
			companyNameText.setText(currentUser.getCom_info().getCompany_name());
			companyIdText.setText("组织ID: " + currentUser.getCom_info().getShow_id());
		}
		else {
			companyNameText.setText("");
			companyIdText.setText("");
		}
		ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), userAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
		userNameText.setText(currentUser.getNickname());
		userIdText.setText("海螺办公ID: " + currentUser.getTuishiben_id());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switchDivider.getLayoutParams();
		// Non-managers lose the admin row, and the divider starts at the left edge; managers get a
		// 10 dp indent under the visible row.
		if (!currentUser.isOrganizationManager()) {
			companyAdminRoot.setVisibility(View.GONE);
			lp.leftMargin = 0;
		} else {
			companyAdminRoot.setVisibility(View.VISIBLE);
			lp.leftMargin = ResponseUtils.dpToPx(10);
		}
		switchDivider.setLayoutParams(lp);
		
		// 按当前主题设置主题入口的背景
		GlobalDefine.ThemeConfig theme = GlobalDefine.getThemeConfig(SessionManager.getTheme());
		// The theme row's background follows the theme stored in SessionManager.
		currentThemeRoot.setBackgroundResource(theme.backgroundRes);
		
		// The tip reflects the count of companies with new messages held by GroupDataService.
		updateNewMessageTip(GroupDataService.getInstance().getNewMsgCompanyCount());
		
	}
	
	/**
	 * 登出操作
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		// Read on the UI thread when the task is created, before the session user is cleared.
		private final String userId = currentUser.getId();
		private final String userToken = currentUser.getToken();

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread on NetTask.executor and uses only the credentials captured at
			// construction.
			GroupApi.logout(userId, userToken);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clears the guard so a later logout can start a new task.
			logoutTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Fetches the user's analysis behind a non-cancelable progress dialog. On success it opens the
	 * appraise screen and stores the result; otherwise it shows a failure toast.
	 */
	private class LoadAnalysisTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private UserAnalysisContent analysis = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// With no current user the result stays null and is handled as a failure in
			// onPostExecute.
			if (currentUser != null)
				analysis = GroupApi.getUserAnalysisResult(currentUser.getId(), currentUser.getToken());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			// Success needs both a passing response check and non-null data; the item is then
			// shown and cached.
			if (ResponseUtils.checkResponse(analysis, HomeMoreActivity.this, false) && analysis.getData() != null) {
				UserAnalysisContent.UserAnalysis item = analysis.getData();
				ActivityLauncher.openAppraise(HomeMoreActivity.this, item);
				GroupDataService.getInstance().saveUserAnalysis(item);
			} else {
				ResponseUtils.showToast("获取数据失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialogs.createTitledProgressDialog(HomeMoreActivity.this, "请稍候...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
