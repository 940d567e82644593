/*
 * Handles the password step of login: onCreate reads the nickname and login name from the
 * launching intent, then initViews shows them and wires the buttons. Tapping next runs
 * RegisterLoginTask. On success it either opens the email-unverified screen, or stores the profile
 * as the current user and opens the organization switcher, adding a forced password change for new
 * users; failures become alerts chosen by the server error code. A separate find-password dialog
 * sends an entered phone number or email to SendPasswordTask.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.util.ArrayList;

/**
 * 登录时,输入密码的界面
 *
 */
public class RegisterWelcome extends GroupsBaseActivity {
	private TextView nameView;
	private TextView welcomeTitleView;
	private EditText passwordInput;
	private Button nextButton;
	private TextView resetPasswordView;

	private String loginName;
	private String nickname;

	private LinearLayout titleLeftButton;
	private TextView titleText;

	/**
	 * Reads loginName and nickname, so onCreate must take the intent extras before calling it.
	 */
	private void initViews() {
		nameView = (TextView) findViewById(R.id.groups_register_name);
		nameView.setText(loginName);

		welcomeTitleView = (TextView) findViewById(R.id.groups_register_welcome_title);
		welcomeTitleView.setText("欢迎您," + nickname);

		nextButton = (Button) findViewById(R.id.groups_register_welcome_next);
		passwordInput = (EditText) findViewById(R.id.groups_register_welcome_edt_psw);
		passwordInput.requestFocus();

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordInput.getText().toString().trim();
				if ("".equals(password)) {
					GroupsHelper.showAlert(RegisterWelcome.this, "请输入密码。");
				} else {
					// registerTask is non-null while a login runs, so extra taps are ignored until
					// onPostExecute clears it.
					if (registerTask == null) {
						GroupsHelper.hideKeyboard(RegisterWelcome.this,
								passwordInput);
						registerTask = new RegisterLoginTask(loginName, password);
						registerTask.executeOnExecutor(NetTask.executor);
					}
				}
			}
		});

		resetPasswordView = (TextView) findViewById(R.id.reset_password);
		resetPasswordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFindPasswordDialog();
			}
		});
		
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("登录");
	}

	/**
	 * Prefills the entry with the login name and puts the cursor at its end, which assumes
	 * loginName is non-null. The text is sent only if it is an email or passes
	 * ValidationUtils.isValidFormat; otherwise a toast is shown.
	 */
	private void showFindPasswordDialog() {
		View view = DialogHelper.createTextEntryView(this);
		final EditText input = (EditText) view.findViewById(R.id.dialog_edit);
		input.setHint("请输入注册时的手机号码或邮箱");
		input.setText(loginName);
		input.setSelection(loginName.length());
		AlertDialog alertDlg = DialogHelper.createTitledDialog(this, "找回密码")
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(RegisterWelcome.this, input);
						String result = input.getText().toString();
						// The text is checked untrimmed, so surrounding spaces reach the
						// validators as typed.
						if (result.equals("")) {
							GroupsHelper.showToast("请输入手机号码或邮箱", 10);
						} else if (ValidationUtils.isEmail(result)
								|| ValidationUtils.isValidFormat(result)) {
							new SendPasswordTask(result)
									.executeOnExecutor(NetTask.executor);
						} else {
							GroupsHelper.showToast("请输入手机号码或邮箱", 10);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(RegisterWelcome.this, input);
					}
				}).create();
		alertDlg.show();
		// Runs after show so the entry field is on screen when it takes focus and the keyboard.
		GroupsHelper.focusAndShowKeyboard(this, input);

	}

	/**
	 * onPreExecute always creates dialog before onPostExecute runs, so the dismiss there needs no
	 * null check.
	 */
	private class SendPasswordTask extends AsyncTask<Void, Void, Void> {
		private String account;
		private BaseContent result;
		private ProgressDialog dialog;

		public SendPasswordTask(String account) {
			this.account = account;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.resetPassword(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			dialog.dismiss();

			// The success toast names the mailbox or the phone, depending on whether the account
			// looks like an email. On failure, only 300002 (too many attempts) and 60002
			// (unregistered account) get an alert here.
			if (GroupsHelper.checkResponse(result, RegisterWelcome.this, false)) {
				if (ValidationUtils.isEmail(account)) {
					GroupsHelper.showToast("你的密码已经发送到你的邮箱中,请注意查收",
							10);
				} else {
					GroupsHelper.showToast("你的密码已经发送到你的手机上,请注意查收",
							10);
				}
			} else if (result != null) {
				if (result.getErrorcode().equals("300002")) {
					GroupsHelper
							.showAlert(
									RegisterWelcome.this,
									"你尝试找回的次数太多,请发邮件到support@app.example,我们将及时为你解决。(同一个终端,限制每天最多3次)");
				} else if (result.getErrorcode().equals("60002")) {
					GroupsHelper.showAlert(RegisterWelcome.this, "你输入的账号未注册");
				}
			}
			super.onPostExecute(nothing);
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledProgressDialog(
					RegisterWelcome.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
	}

	@Override
	public void onCurrentUserChanged(boolean isLogin) {
	}

	/**
	 * Login guard: set in the next-button listener and cleared at the end of onPostExecute.
	 */
	private RegisterLoginTask registerTask = null;

	/**
	 * The task's loginName field shadows the activity's; both hold the same value.
	 */
	private class RegisterLoginTask extends AsyncTask<Void, Void, Void> {
		private String loginName;
		private String password;
		private RegisterUserInfo info;
		private ProgressDialog dialog;

		public RegisterLoginTask(String loginName, String password) {
			this.loginName = loginName;
			this.password = password;
		}

		@Override
		protected Void doInBackground(Void... params) {
			info = GroupApi.login(loginName, password);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			if (dialog != null) {
				dialog.dismiss();
			}

			// On success, this screen finishes first and the following screens are launched from
			// it.
			if (GroupsHelper.checkResponse(info, RegisterWelcome.this, false)) {
				RegisterWelcome.this.finish();

				// An is_verify of 0 means the email is unverified. The avatar falls back to an
				// empty string when the data block is absent, and the early return skips saving
				// the account and session.
				if ("0".equals(info.getIs_verify())) {
					// 邮箱未验证
					
					String avatar="";
					
					if( info.getData() != null)
					{
						avatar=info.getData().getAvatar();
						
					}
					
					ActivityLauncher.openEmailUnverify(
							RegisterWelcome.this, nickname,
							RegisterWelcome.this.loginName, password,
							info.getCheck_hint(),avatar);
                    
					return;
				}

				AppSettingsStore.setLastAccount(loginName);

				// The company list is taken out before the profile's own company field is cleared.
				// The session then keeps a profile without companies, while the list goes to the
				// next screens.
				ArrayList<OrganizationInfoContent> companies = info.getData()
						.getCompany();

				UserProfile profile = info.getData();
				profile.setCompany(null);
				profile.setAccount(loginName);
				UserSession.setCurrentUser(profile, false);

				// New users get the password-change screen and, with no return in between, the
				// organization switcher as well.
				if (profile.getIs_new_user().equals("1")) {
					// 如果是新注册的用户,第一次登录时,就强制其更改密码
					ActivityLauncher.openFirstChangePassword(RegisterWelcome.this, password, companies);
				}
				
				ActivityLauncher.openSwitchOrganization(RegisterWelcome.this, companies, true, false);

			} else {
				// A null response leaves the code empty, so it fails every comparison and reaches
				// the generic alert. Codes 60011 and 60002 both mean the user does not exist.
				String errorcode = "";
				if (info != null) {
					errorcode = info.getErrorcode();
				}
				if (errorcode.equals("LOGIN_TOO_MUCH")) {
					GroupsHelper.showAlert(RegisterWelcome.this,
							"今天登陆次数过多，请发邮件到support@app.example，我们将及时为你解决。");
				} else if (errorcode.equals("60011") || errorcode.equals("60002")) {
					GroupsHelper.showAlert(RegisterWelcome.this, "用户不存在，请重新输入");
				} else if (errorcode.equals("60003")) {
					GroupsHelper.showAlert(RegisterWelcome.this, "密码错误，请重新输入");
				} else {
					GroupsHelper.showAlert(RegisterWelcome.this, "验证失败，请重试。");
				}

			}

			// Clearing the guard re-enables the next button for another attempt.
			registerTask = null;
			super.onPostExecute(nothing);
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = DialogUtils.createTitledProgressDialog(
						RegisterWelcome.this, "提交中...");
				dialog.setCancelable(false);
				dialog.show();
			}

			super.onPreExecute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_register_welcome);

		Intent intent = getIntent();
		nickname = intent
				.getStringExtra("REGISTER_PERSON_NICKNAME");
		loginName = intent
				.getStringExtra("REGISTER_LOGINNAME_NAME");

		initViews();
	}

}
