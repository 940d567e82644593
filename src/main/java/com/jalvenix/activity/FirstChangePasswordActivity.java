/*
 * Asks the user to replace the password passed in the intent, then opens organization switching
 * with the organization list that was also passed in. onCreate marks the current user as not new
 * and saves the user at once, so the flag is stored whatever the user does next. The next button
 * checks the input and starts ChangePasswordTask on NetTask.executor. On success the task stores
 * the new token and jwt and opens organization switching. The skip link opens the same switch, the
 * account link clears the session, and the back key logs out through AppExitHelper.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.util.ArrayList;

public class FirstChangePasswordActivity extends GroupsBaseActivity  {
	private EditText passwordInput;
	private EditText confirmInput;
	private Button nextBtn;

	private TextView changeAccountText;
	private TextView skipText;
	/**
	 * The empty default is overwritten in onCreate by the intent extra, which is null if the extra
	 * is absent.
	 */
	private String oldPassword = "";
	private ArrayList<OrganizationInfoContent> organizations = null;

	/**
	 * The toast at the length check states the minimum as a literal 6, so a change here also needs
	 * that message changed.
	 */
	private final int minPasswordLength = 6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_change_password);

		oldPassword = this.getIntent().getStringExtra("INTENT_OLD_PASSWORD_KEY");
		organizations = this.getIntent().getParcelableArrayListExtra("INTENT_CHOOSE_ORGANIZATION_LIST_KEY");
		initViews();
		currentUser.setIs_new_user("0");
		SessionManager.saveCurrentUser(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back logs out entirely instead of returning to the previous screen; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppExitHelper.logout(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	public void initViews() {
		this.nextBtn = (Button)this.findViewById(R.id.go_next);
		this.nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both inputs are trimmed, so " abc123 " is checked and sent as "abc123".
				String newPasswordString = passwordInput.getText().toString().trim();
				String confirmPasswordString = confirmInput.getText().toString().trim();
				// Checks run in order: empty, minimum length, then match. The first failure shows
				// its toast and stops the click.
				if("".equals(newPasswordString)){
					ResponseUtils.showToast("请输入新密码", 10);
					return;
				}
				if(!ValidationUtils.matchesMinLength(newPasswordString,minPasswordLength)){
					ResponseUtils.showToast("请输入至少6位密码，密码只允许英文，数字，不能有空格。", 10);
					return;
				}
				if(!newPasswordString.equals(confirmPasswordString)){
					ResponseUtils.showToast("两次输入的密码不一致，请重新输入。", 10);
					return;
				}
				ResponseUtils.hideKeyboard(FirstChangePasswordActivity.this,passwordInput);
				new ChangePasswordTask(oldPassword,newPasswordString).executeOnExecutor(NetTask.executor);
			}
		});

		this.changeAccountText = (TextView)this.findViewById(R.id.change_account);
		this.changeAccountText.setText(Html.fromHtml("<u>"+"切换登录账号"+"</u>"));
		this.changeAccountText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null user is persisted before the logout screen opens, so the saved session
				// no longer holds this user.
				SessionManager.setCurrentUser(null,false);
				SessionManager.saveCurrentUser(FirstChangePasswordActivity.this);
				ActivityLauncher.openInitLogout(FirstChangePasswordActivity.this);
				finish();
			}
		});

		this.passwordInput = (EditText)this.findViewById(R.id.editText1);
		this.confirmInput = (EditText)this.findViewById(R.id.editText2);

		this.skipText = (TextView)this.findViewById(R.id.pass);
		this.skipText.setText(Html.fromHtml("<u>"+"跳过此步骤"+"</u>"));
		this.skipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping keeps the old password. The user was already marked as not new in
				// onCreate.
				enterMainWithOrganizations();
				finish();
			}
		});
	}

	public void enterMainWithOrganizations(){
		ActivityLauncher.openSwitchOrganization(this,organizations,true,true);
	}

	/**
	 * Holds its own copies of the old and new passwords, given at construction. Its oldPassword
	 * field shadows the activity's field of the same name.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void>{

		private UserLoginContent loginResult = null;
		private String oldPassword = "";
		private String newPassword = "";
		private ProgressDialog progressDialog;

		public ChangePasswordTask(String old, String newpw){
			this.oldPassword = old;
			this.newPassword = newpw;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the current user's id and token with both passwords.
			loginResult = GroupApi.changePassword(currentUser.getId(),currentUser.getToken(), oldPassword, newPassword);
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if(ResponseUtils.checkResponse(loginResult, FirstChangePasswordActivity.this,false) ){
				// The token and jwt are replaced only when data comes back. A successful response
				// without data still moves on with the old values.
				if(loginResult.getData()!=null){
					currentUser.setToken(loginResult.getData().getToken());
					currentUser.setJwt(loginResult.getData().getJwt());
					SessionManager.saveUser(currentUser,FirstChangePasswordActivity.this);
				}
				ResponseUtils.showToast("修改密码成功", 10);
				enterMainWithOrganizations();
				IKanApplication.finishActivityDelayed(FirstChangePasswordActivity.this);
			}else{
				ResponseUtils.showToast("修改密码失败", 10);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {

			if(progressDialog==null){
				progressDialog = ProgressDialogs.createTitledProgressDialog(FirstChangePasswordActivity.this, "提交中...");
				// Cannot be cancelled, so the dialog stays up until the request finishes.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

	}



	@Override
	public void onCurrentUserChanged(boolean organizationChanged) {

	}
}
