/*
 * Takes an account name, asks the server whether it is registered and routes to the next
 * registration screen. Two intent flags choose the mode. INTENT_REGISTER_TYPE means email entry.
 * INTENT_REGISTER_WITH_THIRD means binding, which accepts an ID, phone number or email.
 * validateInput checks the text for the mode and stores it in username. The register button then
 * starts CheckAccountTask, which calls GroupApi.loginStep1. Depending on the returned isRegister
 * value, it opens email or phone registration for a new account, or the welcome screen for an
 * existing one.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.RegisterUserPullContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

public class RegisterActivity extends GroupsBaseActivity{

	private EditText usernameEdit;
	private Button registerBtn;
	private TextView mailBtn;
	/**
	 * Non-null while a check is running. The click handler starts no new task until onPostExecute
	 * resets it, so repeated taps send only one request.
	 */
	private CheckAccountTask registerTask;
	private String username;
	private LinearLayout leftBtn;
	private TextView titleText;
	private boolean isEmailType=false;
	private boolean isThirdBind = false;
	
	private boolean validateInput() {
		String temp = usernameEdit.getText().toString().trim();
		boolean ret = false;
		// isEmailType is tested before isThirdBind, so with both flags set only an email passes
		// here.
		if (isEmailType) {
			if (ValidationUtils.isEmail(temp)) {
				ret = true;
			} else {
				GroupsHelper.showAlert(this, "请输入一个有效的邮箱");
				username = "";
			}
		} else {
			if(!isThirdBind){
				if (ValidationUtils.isValidFormat(temp)) {
					ret = true;
				} else {
					GroupsHelper.showAlert(this, "请输入一个有效的手机号码");
					username = "";
				}
				
			}
			else{
				// In binding mode any one check is enough. For example, an email passes even when
				// isValidLengthRange rejects it.
				if (ValidationUtils.isValidLengthRange(temp)||ValidationUtils.isEmail(temp)||ValidationUtils.isValidFormat(temp)) {
					ret = true;
				} else {
					GroupsHelper.showAlert(this, temp+"不是一个有效的蓝鲸协作ID或手机号码或者邮箱，请重新输入");
					username = "";
				}
			}
		}
		if (ret) {
			// username holds the trimmed text only after a pass; every failure branch resets it to
			// "".
			username = temp;
		}

		return ret;
	}
	
	private void initViews() {
		mailBtn = (TextView) findViewById(R.id.register_mail);
		mailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens another instance of this screen in email mode and carries the binding flag
				// along.
				ActivityLauncher.openRegister(RegisterActivity.this, true,isThirdBind);
			}
		});

		usernameEdit = (EditText) findViewById(R.id.register_username);
		registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateInput()) {

					GroupsHelper.hideKeyboard(RegisterActivity.this,usernameEdit);
					// 检查注册账号
					if (registerTask == null&&!"".equals(username)) {
						registerTask = new CheckAccountTask(username);
						registerTask.executeOnExecutor(NetTask.executor);
					}

				}
			}
		});

		leftBtn=(LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleText=(TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("注册");


		// Binding is tested first here, so it wins over email mode for the title, hint and
		// keyboard.
		if(isThirdBind){
			titleText.setText("绑定账号");
			mailBtn.setVisibility(View.GONE);
			usernameEdit.setHint("蓝鲸协作ID，手机号或Email");
			usernameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			// This replaces the number input type set just above, so the binding field ends as an
			// email-style text field.
			usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		}
		else if (isEmailType) {
			mailBtn.setVisibility(View.GONE);
			usernameEdit.setHint("输入邮箱注册");
			usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		} else {
			mailBtn.setVisibility(View.VISIBLE);
			usernameEdit.setHint("输入手机号注册");
			usernameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}
	
	
	private class CheckAccountTask extends AsyncTask<Void, Void, Void> {
		private RegisterUserPullContent result;
		private ProgressDialog progressDialog;
		private String account;

		public CheckAccountTask(String account) {
			this.account = account;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.loginStep1(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else, so the button works again whatever the response was.
			registerTask = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (GroupsHelper.checkResponse(this.result,
					RegisterActivity.this, false)) {
				RegisterUserPullContent.UserData userData = this.result.getData();
				if (userData != null) {
					// A value of 0 means the account is new. It is routed by format, with email
					// tested first. An account matching neither format, such as an ID accepted in
					// binding mode, opens nothing.
					if (userData.getIsRegister() == 0) {
						// 如果用户不存在
						if (ValidationUtils.isEmail(account)) {
							// 如果是email格式
							ActivityLauncher.openRegisterEmail(
									RegisterActivity.this, account);
						} else if (ValidationUtils
								.isValidFormat(account)) {
							// 如果是手机
							ActivityLauncher.openRegisterPhone(
									RegisterActivity.this, account);
						}
					} else if (userData.getIsRegister() == 1) {
						// 用户存在
						String nickName = userData.getNickname();
						// A value of 1 means the account exists. The welcome screen opens with the
						// server's nickname, and the toast tells the user to log in.
						ActivityLauncher.openRegisterWelcome(
								RegisterActivity.this, account, nickName);
						GroupsHelper.showToast("账号已存在,请直接登录", 10);
					}
				}
			} else {
				GroupsHelper
						.showToast("请重新输入", 10);
				// Any failed response clears the field so the user types the account again.
				usernameEdit.setText("");
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			GroupsHelper.hideKeyboard(RegisterActivity.this,
					usernameEdit);
			// Each task starts with no dialog, so this always creates and shows one; onPostExecute
			// dismisses it.
			if (progressDialog == null) {
				progressDialog = ProgressDialogs.createTitledProgressDialog(
						RegisterActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			super.onPreExecute();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		isEmailType = getIntent().getBooleanExtra("INTENT_REGISTER_TYPE", false);
		//注册的时候可以绑定已经注册过的手机或者邮箱
		isThirdBind = getIntent().getBooleanExtra("INTENT_REGISTER_WITH_THIRD", false);
		initViews();
	}
	@Override
	public void onCurrentUserChanged(boolean success) {
		
	}
}
