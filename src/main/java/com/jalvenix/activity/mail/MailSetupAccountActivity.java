/*
 * Collects an email address and password, then either auto-configures a preset provider by
 * checking its incoming IMAP server and then its outgoing SMTP server, or hands the credentials to
 * the advanced setup screen. validateAndSaveInput stores the email and password in fields that the
 * checker and the launcher read later, so it must succeed before either runs. autoConfigureServers
 * calls itself from the success callback, passing the account returned by the incoming check to
 * the outgoing check. Only after the outgoing check succeeds is the account given a signature and
 * special folder names, saved, and its folders listed, and the activity then finishes with
 * RESULT_OK.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Account.CheckDirection;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.groups.GroupAccountChecker;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.ServerSettings.Type;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class MailSetupAccountActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView leftTitleText;
	private TextView rightTitleText;
	
	private EditText passwordEdit;

	private String providerKey;
	private EditText accountNameEdit;
	private String email;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setup_account);
		providerKey = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
		// A missing or empty key falls back to the generic provider, so later equals calls never
		// see null and such a launch goes to manual setup.
		if(providerKey == null || providerKey.equals(""))
		{
			providerKey = "MAIL_PROVIDER_OTHER";
		}
		initViews();
	}
	private void initViews() {
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("设置邮箱账号");
		
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("下一步");
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(validateAndSaveInput())
				{
					// Every key except MAIL_PROVIDER_OTHER counts as preset, so
					// MAIL_PROVIDER_EXCHANGE also starts the automatic check.
					if(isPresetProvider())
					{
						// The first step passes null because no account exists yet; the outgoing
						// step receives the account from the incoming check's callback.
						autoConfigureServers(CheckDirection.INCOMING, null);
					}
					else
					{
						ActivityLauncher.openMailAdvancedSetup(MailSetupAccountActivity.this, providerKey, email, password,true);
					}
				}
			}
		});
		accountNameEdit = (EditText) findViewById(R.id.account_name);
		GroupsHelper.focusAndShowKeyboard(this, accountNameEdit);
		passwordEdit = (EditText) findViewById(R.id.account_passwd);
		// Runs after accountNameEdit is looked up, since it writes into that field.
		fillDefaultDomain();
	}
	private void fillDefaultDomain() {
		// Only QQ, 163 and 126 prefill a domain suffix so the user types just the local part; the
		// other keys leave the field empty.
		if(providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL"))
		{
		}
		else if(providerKey.equals("MAIL_PROVIDER_QQ"))
		{
			accountNameEdit.setText("@qq.com");
		}
		else if(providerKey.equals("MAIL_PROVIDER_163"))
		{
			accountNameEdit.setText("@163.com");
		}
		else if(providerKey.equals("MAIL_PROVIDER_126"))
		{
			accountNameEdit.setText("@126.com");
		}
		else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE"))
		{
		}
		else if(providerKey.equals("MAIL_PROVIDER_OTHER"))
		{
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK result from a screen started for a result is passed back to this activity's
		// caller, and the activity closes.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	// checks the incoming server first, then the outgoing one, using the preset provider settings
	private void autoConfigureServers(CheckDirection direction, Account tempAccount) {
		ConnectionSecurity connectionSecurity = null;
		String serverUrl = "";
		int port = 0;
		// Keys with no matching branch, such as exchange, leave security null, the URL empty and
		// the port 0 when the checker is built.
		Type serverType = ServerSettings.Type.IMAP;
		if(direction == Account.CheckDirection.INCOMING){
			serverType = ServerSettings.Type.IMAP;
			
			if(providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "imap.exmail.qq.com";
				// 993 is the standard port for IMAP over TLS.
				port = 993;
			}
			else if(providerKey.equals("MAIL_PROVIDER_QQ"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "imap.qq.com";
				port = 993;
			}
			else if(providerKey.equals("MAIL_PROVIDER_163"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "imap.163.com";
				port = 993;
			}
			else if(providerKey.equals("MAIL_PROVIDER_126"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "imap.126.com";
				port = 993;
			}
			else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE"))
			{
			}
			else if(providerKey.equals("MAIL_PROVIDER_OTHER"))
			{
			}
		}else{
			serverType = ServerSettings.Type.SMTP;
			if(providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "smtp.exmail.qq.com";
				// 465 is the standard port for SMTP over TLS.
				port = 465;
			}
			else if(providerKey.equals("MAIL_PROVIDER_QQ"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "smtp.qq.com";
				port = 465;
			}
			else if(providerKey.equals("MAIL_PROVIDER_163"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "smtp.163.com";
				port = 465;
			}
			else if(providerKey.equals("MAIL_PROVIDER_126"))
			{
				connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
				serverUrl = "smtp.126.com";
				port = 465;
			}
			else if(providerKey.equals("MAIL_PROVIDER_EXCHANGE"))
			{
			}
			else if(providerKey.equals("MAIL_PROVIDER_OTHER"))
			{
			}
		}
		
		new GroupAccountChecker(MailSetupAccountActivity.this, tempAccount, serverType, direction
				, connectionSecurity, email, password, serverUrl, port,new GroupAccountChecker.CheckCallback() {
					
					@Override
					public void onCheckSucceeded(Account account, CheckDirection direction) {
						// An incoming success only starts the outgoing check with the same
						// account; the activity does not finish until the outgoing check succeeds.
						if(direction == CheckDirection.INCOMING)
						{
							autoConfigureServers(CheckDirection.OUTGOING, account);
						}
						else{
							GroupsHelper.showToast("邮箱验证成功", 10);
							// The default signature is built from the current user's nickname held
							// by the base activity.
							account.setSignature(currentUser.getNickname() + " 发送自青木助手");
							account.save(Preferences.getPreferences(MailSetupAccountActivity.this));
							setSpecialFolderNames(account);
							// Folders are listed after the save, for the account just configured.
							MessagingController.getInstance(MailSetupAccountActivity.this).listFolders(account, true, null);
							setResult(RESULT_OK);
							finish();
						}
					}
					
					@Override
					public void onCheckFailed(Account account, CheckDirection direction) {
						GroupsHelper.showToast("自动配置失败，请手动配置邮箱", 10);
						// drop the temporary account and continue with manual setup
						Preferences.getPreferences(MailSetupAccountActivity.this).deleteAccount(account);
						ActivityLauncher.openMailAdvancedSetup(MailSetupAccountActivity.this, providerKey, email, password,true);
					}
				}).applySettingsAndCheck();
	}
	
	private void setSpecialFolderNames(Account account) {
		account.setDraftsFolderName(getString(R.string.special_mailbox_name_drafts));
		account.setTrashFolderName(getString(R.string.special_mailbox_name_trash));
		account.setSentFolderName(getString(R.string.special_mailbox_name_sent));
		account.setArchiveFolderName(getString(R.string.special_mailbox_name_archive));
	}
	
	
	private boolean validateAndSaveInput()
	{
		// Only an exactly empty string is rejected, so whitespace or a bare prefilled "@qq.com"
		// passes this check.
		if(accountNameEdit.getText().toString().equals(""))
		{
			GroupsHelper.showToast("请输入邮箱账号", 10);
			return false;
		}
		else if(passwordEdit.getText().toString().equals(""))
		{
			GroupsHelper.showToast("请输入密码", 10);
			return false;
		}
		else
		{
			// These fields are set only on success and are read later by autoConfigureServers and
			// the advanced setup launcher.
			email = accountNameEdit.getText().toString();
			password = passwordEdit.getText().toString();
			return true;
		}
	}
	
	private boolean isPresetProvider() {
		// For example "MAIL_PROVIDER_126" returns true and "MAIL_PROVIDER_OTHER" returns false.
		return !providerKey.equals("MAIL_PROVIDER_OTHER");
	}

	@Override
	public void onCurrentUserChanged(boolean userChanged) {
	}
	
}
