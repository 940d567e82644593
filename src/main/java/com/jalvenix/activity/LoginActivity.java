/*
 * Signs a user in by account and password or through six third-party provider buttons handled by
 * ThirdLoginDialog, and offers password recovery. The login button validates the fields, then runs
 * a single RegisterTask on NetTask.executor. Its result opens the email-verification screen, the
 * first password-change screen for new users, or the organization switch screen after storing the
 * user in SessionManager and the account in AppSettingsStore. The forget-password link opens a
 * dialog whose confirmation starts a ForgotPasswordTask. Provider replies arrive through
 * handleEvent and onActivityResult and are forwarded to the dialog created in initViews.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ThirdLoginDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class LoginActivity extends GroupsBaseActivity implements OnClickListener
{
	private EditText accountEdit;
	private EditText passwordEdit;
	private LinearLayout forgetPasswordLayout;
	private Button registerButton;
	private TextView policyView;
	private LinearLayout weixinLayout;
	private LinearLayout qqLayout;
	private LinearLayout sinaLayout;
	private LinearLayout tencentLayout;
	private LinearLayout baiduLayout;
	private LinearLayout googleLayout;
	/**
	 * Set by validateInput: the trimmed field text when it is accepted, empty when it is rejected.
	 * onClick hands them to RegisterTask.
	 */
	private String account;
	private String password;

	/**
	 * Created in initViews. onClick and onActivityResult use it without a null check, so initViews
	 * must run first.
	 */
	private ThirdLoginDialog thirdPartyLogin = null;
	private IWXAPI wxApi;

	/**
	 * Non-null while a login is in flight. onClick starts a task only when this is null, and
	 * onPostExecute nulls it, so repeated taps cannot launch parallel logins.
	 */
	private RegisterTask registerTask = null;

	private LinearLayout titleBackLayout;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
		fillSavedAccount();
	}

	@Override
	public void onCurrentUserChanged(boolean exit)
	{
	}

	private void initViews()
	{
		accountEdit = (EditText) findViewById(R.id.groups_register_edit);
		passwordEdit = (EditText) findViewById(R.id.groups_register_password_edit);

		forgetPasswordLayout = (LinearLayout) findViewById(R.id.groups_forget_password_btn);
		forgetPasswordLayout.setOnClickListener(this);

		registerButton = (Button) findViewById(R.id.groups_register_go);
		registerButton.setOnClickListener(this);

		policyView = (TextView) findViewById(R.id.groups_register_policy);
		policyView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://oa.app.example/policy.html"));
				startActivity(intent);
			}
		});

		weixinLayout = (LinearLayout) findViewById(R.id.login_weixin);
		weixinLayout.setOnClickListener(this);

		qqLayout = (LinearLayout) findViewById(R.id.login_qq);
		qqLayout.setOnClickListener(this);

		sinaLayout = (LinearLayout) findViewById(R.id.login_sina);
		sinaLayout.setOnClickListener(this);

		tencentLayout = (LinearLayout) findViewById(R.id.login_tencent);
		tencentLayout.setOnClickListener(this);

		baiduLayout = (LinearLayout) findViewById(R.id.login_baidu);
		baiduLayout.setOnClickListener(this);

		googleLayout = (LinearLayout) findViewById(R.id.login_google);
		googleLayout.setOnClickListener(this);

		// margin is a fifth of getScreenWidth(this, 260). Icon i (1 to 5) gets i times margin plus
		// i times 40dp, so each icon sits one margin and one 40dp width right of the previous one.
		// Example: with margin 100px and 40dp equal to 120px, qq is at 220, sina at 440 and google
		// at 1100. The weixin icon keeps its layout position.
		int margin = GroupsHelper.getScreenWidth(this, 260) / 5;

		setLeftMargin(qqLayout, margin + GroupsHelper.dpToPx(40));
		setLeftMargin(sinaLayout, margin + margin + GroupsHelper.dpToPx(40) * 2);
		setLeftMargin(tencentLayout, margin + margin + margin + GroupsHelper.dpToPx(40) * 3);
		setLeftMargin(baiduLayout, margin + margin + margin + margin + GroupsHelper.dpToPx(40) * 4);
		setLeftMargin(googleLayout, margin + margin + margin + margin + margin + GroupsHelper.dpToPx(40) * 5);

		// With no current user in SessionManager, the register screen opens; otherwise the loaded
		// organizations go to the switch screen.
		thirdPartyLogin = new ThirdLoginDialog(this, new ThirdLoginDialog.OrganizationCallback()
		{
			public void onOrganizationsLoaded(ArrayList<OrganizationInfoContent> data)
			{
				if (SessionManager.getCurrentUser() == null)
				{
					ActivityLauncher.openRegister(LoginActivity.this, false, true);
				}
				else
				{
					ActivityLauncher.openSwitchOrganization(LoginActivity.this, data, true, false);
				}
			}
		});

		titleBackLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBackLayout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("登录");
	}

	/**
	 * The account passes if any one of the three ValidationUtils checks accepts it. The password
	 * passes if it is non-empty after trimming. Each failure shows an alert, blanks the matching
	 * member and returns false before the later checks run. For example, "  abc  " is checked and
	 * stored as "abc".
	 */
	private boolean validateInput()
	{
		String accountStr = accountEdit.getText().toString().trim();
		if (!ValidationUtils.isEmail(accountStr) && !ValidationUtils.isValidFormat(accountStr) && !ValidationUtils.isValidLengthRange(accountStr))
		{
			GroupsHelper.showAlert(this, accountStr + "不是一个有效的云帆办公ID,手机号码或者邮箱,请重新输入");
			account = "";
			return false;
		}
		else
		{
			account = accountStr;
		}

		String passwordStr = passwordEdit.getText().toString().trim();
		if ("".equals(passwordStr))
		{
			GroupsHelper.showAlert(this, "请输入密码。");
			password = "";
			return false;
		}
		else
		{
			password = passwordStr;
		}

		return true;
	}

	/**
	 * Prefills the last used account with the cursor at its end. With none saved, both fields drop
	 * focus instead.
	 */
	private void fillSavedAccount()
	{
		String account = AppSettingsStore.getLastAccount();
		if (!account.equals(""))
		{
			accountEdit.setText(account);
			accountEdit.setSelection(account.length());
		}
		else
		{
			accountEdit.clearFocus();
			passwordEdit.clearFocus();
		}
	}

	/**
	 * Runs GroupApi.login off the main thread and handles the outcome on it. The non-cancelable
	 * progress dialog makes the user wait for the result.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Credentials captured when the task is built; they shadow the outer fields of the same
		 * names.
		 */
		private String account;
		private String password;
		private ProgressDialog progressDialog;
		private RegisterUserInfo registerInfo;

		public RegisterTask(String account, String password)
		{
			this.account = account;
			this.password = password;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			registerInfo = GroupApi.login(account, password);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (progressDialog != null)
				progressDialog.dismiss();

			if (GroupsHelper.checkResponse(registerInfo, LoginActivity.this, false))
			{
				// An is_verify of "0" routes to verification, passing the outer account twice and
				// the response's avatar. The avatar stays empty when the response carries no data.
				if ("0".equals(registerInfo.getIs_verify()))
				{
					String avatar = "";
					if (registerInfo.getData() != null)
						avatar = registerInfo.getData().getAvatar();
					ActivityLauncher.openEmailUnverify(LoginActivity.this, LoginActivity.this.account, LoginActivity.this.account, password, registerInfo.getCheck_hint(), avatar);
				}
				else
				{
					// Only a verified login stores the account for the next prefill. The
					// organization list is taken out before setCompany(null), so the user kept in
					// SessionManager holds no list; the list is passed to the next screen instead.
					AppSettingsStore.setLastAccount(account);
					ArrayList<OrganizationInfoContent> data = registerInfo.getData().getCompany();
					UserProfile user = registerInfo.getData();
					user.setCompany(null);
					user.setAccount(account);
					SessionManager.setCurrentUser(user, false);
					// Only the existing-user branch finishes this screen; the new-user branch
					// leaves it open.
					if (user.getIs_new_user().equals("1"))
					{
						// 是新用户，则设置密码
						ActivityLauncher.openFirstChangePassword(LoginActivity.this, password, data);
					}
					else
					{
						ActivityLauncher.openSwitchOrganization(LoginActivity.this, data, true, false);

						finish();
					}
				}
			}
			else
			{
				// With no response, errorCode stays empty and falls through to the generic failure
				// alert. LOGIN_TOO_MUCH, 60011 or 60002, and 60003 map to the too-many-logins,
				// unknown-user and wrong-password alerts.
				String errorCode = "";

				if (registerInfo != null)
				{
					errorCode = registerInfo.getErrorcode();
				}

				if (errorCode.equals("LOGIN_TOO_MUCH"))
				{
					GroupsHelper.showAlert(LoginActivity.this, "今天登陆次数过多，请发邮件到support@app.example，我们将及时为你解决。");
				}
				else if (errorCode.equals("60011") || errorCode.equals("60002"))
				{
					GroupsHelper.showAlert(LoginActivity.this, "用户不存在，请重新输入");
				}
				else if (errorCode.equals("60003"))
				{
					GroupsHelper.showAlert(LoginActivity.this, "密码错误，请重新输入");
				}
				else
				{
					GroupsHelper.showAlert(LoginActivity.this, "验证失败，请重试。");
				}
			}

			// Cleared on every outcome so that the next tap can start a new attempt.
			registerTask = null;

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			// The field is null for a fresh task, so each task builds its dialog once.
			if (progressDialog == null)
			{
				progressDialog = ProgressDialogs.createTitledProgressDialog(LoginActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			super.onPreExecute();
		}
	}

	/**
	 * Requests a password reset for one account. A success toast says where the password went,
	 * chosen by whether the account is an email.
	 */
	private class ForgotPasswordTask extends AsyncTask<Void, Void, Void>
	{

		private String account;
		private ProgressDialog progressDialog;
		private BaseContent result;

		public ForgotPasswordTask(String account)
		{
			this.account = account;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			result = GroupApi.resetPassword(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void res)
		{
			progressDialog.dismiss();

			if (GroupsHelper.checkResponse(result, LoginActivity.this, false))
			{
				if (ValidationUtils.isEmail(account))
				{
					GroupsHelper.showToast("你的密码已经发送到你的邮箱中,请注意查收", 10);
				}
				else
				{
					GroupsHelper.showToast("你的密码已经发送到你的手机上,请注意查收", 10);
				}
			}
			else
			{
				// Only codes 300002 (too many recovery attempts) and 60002 (unregistered account)
				// get an alert here; other codes add no message.
				if (result != null)
				{
					if (result.getErrorcode().equals("300002"))
					{
						GroupsHelper.showAlert(LoginActivity.this, "你尝试找回的次数太多,请发邮件到support@app.example,我们将及时为你解决。(同一个终端,限制每天最多3次)");
					}
					else if (result.getErrorcode().equals("60002"))
					{
						GroupsHelper.showAlert(LoginActivity.this, "你输入的账号未注册");
					}
				}
			}

			super.onPostExecute(res);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialogs.createTitledProgressDialog(LoginActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	@Override
	public void handleEvent(int event, Object param)
	{
		super.handleEvent(event, param);

		// The null check covers a reply that arrives while the dialog does not exist. The param is
		// cast to the SDK's SendAuth.Resp before it is handed on.
		if (event == 7)
		{// 收到微信回复
			if (this.thirdPartyLogin != null)
			{
				thirdPartyLogin.onWechatResponse(((SendAuth.Resp) param), 27);
			}
		}
	}

	/**
	 * The view's parent must be a RelativeLayout for the cast to hold. Setting the params back
	 * makes the view lay out again with the new margin.
	 */
	private void setLeftMargin(View view, int margin)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = margin;
		view.setLayoutParams(params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to the dialog's SSO handler whenever one exists.
		if (thirdPartyLogin.ssoHandler != null)
		{
			thirdPartyLogin.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login_weixin:
				// lastActivity is set before the WeChat login starts, and a fresh API object is
				// created on each tap.
				lastActivity = this;
				wxApi = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID", false);
				thirdPartyLogin.loginWechat(wxApi);
				break;
			case R.id.login_qq:
				thirdPartyLogin.loginQq();
				break;
			case R.id.login_sina:
				thirdPartyLogin.loginSina();
				break;
			case R.id.login_tencent:
				thirdPartyLogin.loginTencent();
				break;
			case R.id.login_baidu:
				thirdPartyLogin.openBaiduDialog();
				break;
			case R.id.login_google:
				thirdPartyLogin.openGoogleDialog();
				break;
			case R.id.groups_register_go:
				if (validateInput())
				{
					GroupsHelper.hideKeyboard(this, accountEdit);
					GroupsHelper.hideKeyboard(this, passwordEdit);
					if (registerTask == null)
					{
						registerTask = new RegisterTask(account, password);
						registerTask.executeOnExecutor(NetTask.executor);
					}
				}
				break;
			case R.id.groups_forget_password_btn:
				showFindPasswordDialog();
				break;
		}
	}

	/**
	 * Prefills the dialog with the current account text. Confirming needs non-empty text that is
	 * an email or passes isValidFormat; unlike at login, the text is not trimmed and the length
	 * check is not applied. The keyboard is opened on the field after show(), and both buttons
	 * hide it again.
	 */
	private void showFindPasswordDialog()
	{
		View view = DialogHelper.createTextEntryView(LoginActivity.this);
		final EditText dialogEdit = (EditText) view.findViewById(R.id.dialog_edit);

		String account = accountEdit.getText().toString().trim();
		dialogEdit.setText(account);
		dialogEdit.setSelection(account.length());
		dialogEdit.setHint("请输入注册时的手机号码或邮箱");
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(LoginActivity.this, "找回密码");

		builder.setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				GroupsHelper.hideKeyboard(LoginActivity.this, dialogEdit);
				String str = dialogEdit.getText().toString();
				if (str.equals("") || (!ValidationUtils.isEmail(str) && !ValidationUtils.isValidFormat(str)))
				{
					GroupsHelper.showToast("请输入手机号码或邮箱", 10);
				}
				else
				{
					new ForgotPasswordTask(str).executeOnExecutor(NetTask.executor);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				GroupsHelper.hideKeyboard(LoginActivity.this, dialogEdit);
			}
		}).create().show();
		GroupsHelper.focusAndShowKeyboard(LoginActivity.this, dialogEdit);
	}

}
