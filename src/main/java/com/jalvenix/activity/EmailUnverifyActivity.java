/*
 * Lets a user whose email is not yet verified resend the verification email, log in again to check
 * verification, or log out. onCreate reads the account details from the intent before initViews
 * puts them into the avatar, account and welcome views. Both AsyncTasks run on NetTask.executor
 * and read the account fields. Each shows a progress dialog in onPreExecute and dismisses it in
 * onPostExecute. The back key and the logout button both end through the overridden finish, which
 * restarts the init activity first.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class EmailUnverifyActivity extends GroupsBaseActivity {

	private String					nickname		= null;
	private String					account			= null;
	/**
	 * Kept in memory so VerifyAccountTask can log in again with the same credentials.
	 */
	private String					password		= null;
	private String					inviteHint		= null;
	private String					avatarUrl		= null;

	private CircleAvatar			avatar			= null;
	private TextView				accountText		= null;
	private TextView				welcomeTitle	= null;
	private Button					verifyBtn		= null;
	private TextView				logoutBtn		= null;
	private TextView				sendEmailBtn	= null;

	private void initViews() {
		avatar = (CircleAvatar) this.findViewById(R.id.avatar);
		ImageLoader.getInstance().displayDisk(avatarUrl , avatar, DefaultBitmaps.getAvatarNull(), imageCache);

		accountText = (TextView) findViewById(R.id.account);
		accountText.setText(account);

		welcomeTitle = (TextView) findViewById(R.id.groups_email_unverify_welcome_title);
		// A missing nickname extra is null, and string concatenation turns it into the text "null"
		// in the title.
		welcomeTitle.setText("欢迎您，" + nickname);

		verifyBtn = (Button) findViewById(R.id.groups_email_unverify_btn);
		verifyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a new task, because an AsyncTask instance can be executed only
				// once.
				new VerifyAccountTask().executeOnExecutor(NetTask.executor);
			}
		});

		logoutBtn = (TextView) findViewById(R.id.groups_email_unverify_logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish is overridden, so this path also calls restartInitActivity after the
				// logout screen is opened.
				ActivityLauncher.openInitLogout(EmailUnverifyActivity.this);
				EmailUnverifyActivity.this.finish();
			}
		});

		sendEmailBtn = (TextView) findViewById(R.id.groups_email_unverify_send_email);
		sendEmailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SendVerifyEmailTask().executeOnExecutor(NetTask.executor);
			}
		});
	}

	@Override
	public void finish() {
		ActivityLauncher.restartInitActivity(this);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must be read before initViews, which writes them into the views.
		Intent intent = this.getIntent();
		nickname = intent.getStringExtra("REGISTER_PERSON_NICKNAME");
		account = intent.getStringExtra("REGISTER_PHONE_IDENTIFY");
		password = intent.getStringExtra("REGISTER_PERSON_PASSWORD");
		inviteHint = intent.getStringExtra("INTENT_INVITE_HINT_KEY");
		avatarUrl = intent.getStringExtra("REGISTER_PERSON_AVATAR");
		setContentView(R.layout.activity_email_unverify);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends the back key through finish so it also restarts the init activity; returning true
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class SendVerifyEmailTask extends AsyncTask<Void, Void, Void> {

		BaseContent sendResult = null;

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. The result is kept in a field for onPostExecute to check.
			sendResult = GroupApi.resendVerifyEmail(account);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) progressDialog.dismiss();

			// Either outcome ends with a toast, so the user always gets feedback after the dialog
			// closes.
			if (ResponseUtils.checkResponse(sendResult, EmailUnverifyActivity.this, false)) {
				ResponseUtils.showToast("发送验证邮件成功", 10);
			} else {
				ResponseUtils.showToast("发送验证邮件失败,请重试", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Each task instance builds its own dialog. A new task runs per click, so one is
			// created on every run.
			if (progressDialog == null) {
				progressDialog = ProgressDialogs.createTitledProgressDialog(EmailUnverifyActivity.this, "提交中...");
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	/**
	 * Logs in again with the stored credentials. On a successful response with a verified account,
	 * it saves the account and user, then opens organization switching.
	 */
	private class VerifyAccountTask extends AsyncTask<Void, Void, Void> {

		RegisterUserInfo	registerResult	= null;

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			registerResult = GroupApi.login(account, password);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) progressDialog.dismiss();

			if (ResponseUtils.checkResponse(registerResult, EmailUnverifyActivity.this, false)) {
				// An is_verify of "0" shows a toast and returns, so the user stays on this screen
				// and can try again.
				if ("0".equals(registerResult.getIs_verify())) {
					ResponseUtils.showToast("邮箱验证不通过", 10);
					return;
				}
				AppSettingsStore.setLastAccount(account);
				// The organization list is read before setCompany(null) is called on the same
				// object. The local reference keeps the list for openSwitchOrganization, while the
				// stored user carries no company list.
				ArrayList<OrganizationInfoContent> organizations = registerResult.getData().getCompany();
				UserProfile currentUser = registerResult.getData();
				currentUser.setCompany(null);
				currentUser.setAccount(account);
				SessionManager.setCurrentUser(currentUser, false);

				ActivityLauncher.openSwitchOrganization(EmailUnverifyActivity.this, organizations, true, false);
				IKanApplication.finishActivityDelayed(EmailUnverifyActivity.this);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			if (progressDialog == null) {
				progressDialog = ProgressDialogs.createTitledProgressDialog(EmailUnverifyActivity.this, "提交中...");
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	@Override
	public void onCurrentUserChanged(boolean organizationChanged) {

	}
}
