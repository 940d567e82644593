/*
 * Shows the personal settings screen and routes each tapped row to another screen or to an
 * in-place dialog. initViews binds the title bar, the setting rows and the nickname and ID texts,
 * all read from the currentUser the base activity provides. onClick dispatches taps by view id.
 * The change-password dialog checks its fields and then starts ChangePasswordTask on
 * NetTask.executor. On success that task stores the returned JWT and token on currentUser and
 * saves them through UserSession. The changePasswordTask field makes sure only one request is in
 * flight at a time.
 */
package com.jalvenix.activity;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.solmevia.utility.ValidationUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.ProfileUpdater;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SettingActivity extends GroupsBaseActivity implements OnClickListener {
	
	public static final String TAG = "SettingActivity";

	private LinearLayout titleRightButton;
	private LinearLayout titleLeftButton;
	private TextView titleText;
	private TextView nicknameText;
	private RelativeLayout infoRoot;
	private RelativeLayout profileRoot;
	private RelativeLayout passwordRoot;
	private RelativeLayout themeRoot;
	private TextView themeText;
	private RelativeLayout tuishibenIdRoot;
	private TextView tuishibenIdText;
	/**
	 * Holds a running SessionSyncTask; its onPostExecute sets this back to null when the task
	 * finishes.
	 */
	private SessionSyncTask mSessionSyncTask = null;
	/**
	 * Minimum length passed with the new password to ValidationUtils.matchesMinLength when the
	 * change-password dialog is confirmed.
	 */
	private final int passwordMinLength = 6;
	/**
	 * Non-null only while a password change is in flight. The confirm handler starts a task only
	 * when this is null, and ChangePasswordTask.onPostExecute resets it, so repeated confirms
	 * cannot send two requests at once.
	 */
	private ChangePasswordTask changePasswordTask = null;
	private String pendingText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		initViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Builds a dialog with three fields for the current password, the new one and its
	 * confirmation, each set to a password input type so the text is masked. All checks run inside
	 * the confirm listener, and any failure shows a toast and returns before a network call. The
	 * AlertDialog still closes after its button listener runs, so the user has to reopen it to try
	 * again.
	 */
	private void showChangePasswordDialog()
	{
		Builder setHeadDialog;
		setHeadDialog = DialogHelper.createTitledDialog(SettingActivity.this, "修改密码");
		View view_dlg = DialogHelper.createThreeTextEntryView(SettingActivity.this);
		setHeadDialog.setView(view_dlg);
		final EditText currentPasswordEdit = (EditText) view_dlg.findViewById(R.id.dialog_edit);
		currentPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		currentPasswordEdit.setHint("当前密码");
		final EditText newPassword = (EditText) view_dlg
				.findViewById(R.id.dialog_edit2);
		newPassword.setHint("请输入新密码");
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText confirmPassword = (EditText) view_dlg
				.findViewById(R.id.dialog_edit3);
		confirmPassword
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPassword.setHint("请再次输入新密码");
		setHeadDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The values are trimmed before checking, so an entry of only spaces
						// counts as empty, and the trimmed strings are also what gets sent.
						String currentPassword = currentPasswordEdit.getText()
								.toString().trim();
						String firstPassword = newPassword.getText()
								.toString().trim();
						String secondPassword = confirmPassword.getText()
								.toString().trim();
						// The checks run in a fixed order and the first failure stops the rest:
						// empty current password, empty new password, minimum length, then the two
						// new entries matching. For example, new entries "abc" and "abc" fail at
						// the length check, because passwordMinLength is 6.
						if ("".equals(currentPassword)) {
							GroupsHelper.showToast("请输入当前密码", 10);
							return;
						}
						if ("".equals(firstPassword)) {
							GroupsHelper.showToast("请输入新密码", 10);
							return;
						}
						if (!ValidationUtils.matchesMinLength(firstPassword, passwordMinLength)) {
							GroupsHelper.showToast("请输入至少6位密码，密码只允许英文，数字，不能有空格。", 10);
							return;
						}
						if (!firstPassword.equals(secondPassword)) {
							GroupsHelper.showToast("两次输入的密码不一致，请重新输入。", 10);
							return;
						}
						GroupsHelper.hideKeyboard(
								SettingActivity.this,
								currentPasswordEdit);
						
						// Starts a request only when none is running; the task's constructor takes
						// both trimmed passwords.
						if(changePasswordTask==null)
						{
							changePasswordTask = new ChangePasswordTask(currentPassword, firstPassword);
							changePasswordTask.executeOnExecutor(NetTask.executor);
						}
					}
				});
		setHeadDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(
								SettingActivity.this,
								currentPasswordEdit);
					}
				});
		
		setHeadDialog.show();
		
		GroupsHelper.focusAndShowKeyboard(SettingActivity.this,
				currentPasswordEdit);
	}
	/**
	 * Opens a one-field editor for a single profile column. columnName picks the label used in the
	 * title and in the empty-value toast; a name outside the six handled ones leaves the label
	 * empty. columnValue must be non-null, because its length positions the cursor.
	 */
	private void showEditDialog(String columnName, String columnValue)
	{
		String p_str = "";
		if(columnName.equals("email"))
		{
			p_str = "邮箱";
		}
		else if(columnName.equals("nickname"))
		{
			p_str = "名字";
		}
		else if(columnName.equals("phoneno"))
		{
			p_str = "电话";
		}
		else if(columnName.equals("QQ"))
		{
			p_str = "QQ";
		}
		else if(columnName.equals("title"))
		{
			p_str = "职位";
		}
		else if(columnName.equals("weixin"))
		{
			p_str = "微信";
		}
		
		Builder setHeadDialog;
		setHeadDialog = DialogHelper.createTitledDialog(SettingActivity.this, "修改"+p_str);
		View view_dlg = DialogHelper.createTextEntryView(SettingActivity.this);
		setHeadDialog.setView(view_dlg);
		final EditText editText = (EditText) view_dlg.findViewById(R.id.dialog_edit);
		editText.setText(columnValue);
		// Puts the cursor after the prefilled text. For example, a value of length 5 places it at
		// index 5.
		editText.setSelection(columnValue.length());
		final String finalString = p_str;
		setHeadDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = editText.getText()
								.toString().trim();
						if ("".equals(value)) {
							GroupsHelper.showToast("请输入新的"+finalString, 10);
							return;
						}
						
						// Only the nickname column gets the extra GroupsHelper.isValidCompanyName
						// check. When that returns false, no update is sent.
						if(columnName.equals("nickname"))
						{
							if(!GroupsHelper.isValidCompanyName(value)){
								return;
							}
						}
						
						GroupsHelper.hideKeyboard(
								SettingActivity.this,
								editText);
						
						// Sends the change through ProfileUpdater, keyed by the column name and
						// the current user's id. Nothing is uploaded until startUpload is called.
						ProfileUpdater updater = new ProfileUpdater(SettingActivity.this, columnName, value, currentUser.getId(), new ProfileUpdater.ProfileUpdateCallback()
						{
							@Override
							public void onSuccess(String columnName, String columnValue) 
							{
								if(columnName.equals("email"))
								{
								}
								else if(columnName.equals("nickname"))
								{
								}
								else if(columnName.equals("phoneno"))
								{
								}
								else if(columnName.equals("QQ"))
								{
								}
								else if(columnName.equals("title"))
								{
								}
								else if(columnName.equals("weixin"))
								{
								}
							}

							@Override
							public void onFailure(String columnName, String columnValue) 
							{
								
							}} );
						updater.startUpload();
					}
				});
		setHeadDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(
								SettingActivity.this,
								editText);
					}
				});
		
		setHeadDialog.show();
		
		GroupsHelper.focusAndShowKeyboard(SettingActivity.this,
				editText);
	}
	/**
	 * Binds the title bar and the setting rows. This activity is the click listener for the back
	 * button and for the info, profile, password and theme rows, and the right title button is
	 * hidden. The nickname and ID texts are filled once from currentUser here.
	 */
	public void initViews() 
	{	
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setVisibility(View.GONE);
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(this);
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("个人设置");
		nicknameText = (TextView) findViewById(R.id.setting_nickname);
		nicknameText.setText(currentUser.getNickname());
		nicknameText = (TextView) findViewById(R.id.setting_nickname);
		infoRoot = (RelativeLayout) findViewById(R.id.setting_info_root);
		infoRoot.setOnClickListener(this);
		profileRoot = (RelativeLayout) findViewById(R.id.setting_profile_root);
		profileRoot.setOnClickListener(this);
		passwordRoot = (RelativeLayout) findViewById(R.id.setting_psw_root);
		passwordRoot.setOnClickListener(this);
		themeRoot = (RelativeLayout) findViewById(R.id.setting_theme_root);
		themeRoot.setOnClickListener(this);
		themeText = (TextView) findViewById(R.id.setting_theme);
		
		tuishibenIdRoot = (RelativeLayout) findViewById(R.id.setting_tuishiben_id_root);
		// A long press copies the ID, with its prefix text, to the clipboard. Returning true marks
		// the long click as consumed.
		tuishibenIdRoot.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				GroupsHelper.copyToClipboard(SettingActivity.this, "我的云帆ID: " + currentUser.getTuishiben_id(), "复制成功");
				return true;
			}
		});
		tuishibenIdText = (TextView) findViewById(R.id.setting_tuishiben_id);
		tuishibenIdText.setText(currentUser.getTuishiben_id());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.groups_titlebar_left_btn:
			this.finish();
			break;
		case R.id.groups_titlebar_right_btn:
			break;
		case R.id.setting_profile_root:
			ActivityLauncher.openProfileSettings(SettingActivity.this, false);
			break;
		case R.id.setting_psw_root:
			showChangePasswordDialog();
			break;
		case R.id.setting_sound_root:
			ActivityLauncher.openSoundSettings(SettingActivity.this);
			break;
		case R.id.setting_about_root:
			ActivityLauncher.openAbout(SettingActivity.this);
			break;
		case R.id.setting_clear_root:
			break;
		case R.id.setting_theme_root:
			break;
		case R.id.setting_new_function_root:
			ActivityLauncher.openNewFunction(SettingActivity.this);
			break;
		case R.id.setting_notify_sound_root:
			ActivityLauncher.openNotificationSoundSettings(SettingActivity.this);
			break;
		case R.id.setting_lock_app_root:
			ActivityLauncher.openLockAppSettings(SettingActivity.this);
			break;
		case R.id.setting_info_root:
			// Passes the user record that GroupDataService holds for the current id, not
			// currentUser itself, with null and true as the remaining arguments.
			ActivityLauncher.openUserDetailSettings(this, GroupDataService.getInstance().getUserById(currentUser.getId()), null, true); 
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCurrentUserChanged(boolean isPush) 
	{
	}
	
	/**
	 * Performs the password change in the background on NetTask.executor. The response is kept in
	 * loginResult, and onPostExecute reads it on the main thread.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void> 
	{
		private UserLoginContent loginResult;
		private ProgressDialog progressDialog;
		private String currentPassword;
		private String newPassword;
		public ChangePasswordTask(String currentPassword, String newPassword)
		{
			this.currentPassword = currentPassword;
			this.newPassword = newPassword;
		}
		@Override
		protected Void doInBackground(Void... params) {
			loginResult = GroupApi.changePassword(currentUser.getId(), currentUser.getToken(), currentPassword, newPassword);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Cleared before anything else, so whatever the outcome, a later confirm can start a
			// new task.
			changePasswordTask = null;
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			// checkResponse judges the response using this activity. On success with data, the
			// returned JWT and token replace the stored ones and the user is saved, so later calls
			// use the new credentials. A success without data still shows the success toast but
			// keeps the old credentials.
			boolean ret = GroupsHelper.checkResponse(loginResult, SettingActivity.this, false);
			if(ret)
			{
				if(loginResult.getData()!=null)
				{
					currentUser.setJwt(loginResult.getData().getJwt());
					currentUser.setToken(loginResult.getData().getToken());
					UserSession.saveUser(currentUser, SettingActivity.this);
				}
				
				GroupsHelper.showToast("修改密码成功", 10);
			}
			else
			{
				GroupsHelper.showToast("修改密码失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() 
		{
			// The progress dialog is not cancellable, so it stays up until onPostExecute dismisses
			// it.
			if(progressDialog==null)
			{
				progressDialog = DialogUtils.createTitledProgressDialog(SettingActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

	}
	/**
	 * Calls GroupApi.logout with the current user's id and token in the background. onPostExecute
	 * clears mSessionSyncTask so a new task can be created later.
	 */
	private class SessionSyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			GroupApi.logout(currentUser.getId(), currentUser.getToken());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mSessionSyncTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
}
