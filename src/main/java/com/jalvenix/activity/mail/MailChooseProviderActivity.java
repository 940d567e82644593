/*
 * Shows a list of mail providers and passes the user's choice to the next setup screen through
 * ActivityLauncher. Each listed provider opens openMailSetupAccount with its provider key, while
 * the last option skips that step and opens MailAdvancedSetupActivity directly in create mode with
 * an empty name and password. When a later screen returns RESULT_OK, onActivityResult opens the
 * default account's inbox list and closes this screen.
 */
package com.jalvenix.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.search.LocalSearch;
import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class MailChooseProviderActivity extends GroupsBaseActivity{
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;
	private RelativeLayout qqExmailButton;
	private RelativeLayout qqButton;
	private RelativeLayout provider163Button;
	private RelativeLayout provider126Button;
	private RelativeLayout exchangeButton;
	private RelativeLayout otherButton;
	
	private void initViews(){
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("设置邮箱账号");
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		qqExmailButton = (RelativeLayout) findViewById(R.id.mail_provider_qq_exmail);
		qqExmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These key strings are the same ones fillCreateForm in MailAdvancedSetupActivity
				// compares against; only matching keys get prefilled host names.
				ActivityLauncher.openMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ_EXMAIL");
			}
		});
		qqButton = (RelativeLayout) findViewById(R.id.mail_provider_qq);
		qqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_QQ");
			}
		});
		provider163Button = (RelativeLayout) findViewById(R.id.mail_provider_163);
		provider163Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_163");
			}
		});
		provider126Button = (RelativeLayout) findViewById(R.id.mail_provider_126);
		provider126Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_126");
			}
		});
		exchangeButton = (RelativeLayout) findViewById(R.id.mail_provider_exchange);
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the last option, this key has no host prefill in fillCreateForm, so every
				// server value has to be typed by the user.
				ActivityLauncher.openMailSetupAccount(MailChooseProviderActivity.this, "MAIL_PROVIDER_EXCHANGE");
			}
		});
		otherButton = (RelativeLayout) findViewById(R.id.mail_provider_other);
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes straight to the advanced form with empty name and password;
				// MAIL_PROVIDER_OTHER gets only default ports there, no hosts.
				ActivityLauncher.openMailAdvancedSetup(MailChooseProviderActivity.this, "MAIL_PROVIDER_OTHER", "", "", true);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_choose_provider);
		
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean isLogin) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. The search is limited to the default account's inbox, the
		// same search that MailAdvancedSetupActivity builds in edit mode, and finish() keeps back
		// navigation from returning to this list.
		if(resultCode == RESULT_OK){
			final Account groupsAccount = Preferences.getPreferences(this).getDefaultAccount();
			LocalSearch localSearch = new LocalSearch(groupsAccount.getInboxFolderName());
			localSearch.addAllowedFolder(groupsAccount.getInboxFolderName());
			localSearch.addAccountUuid(groupsAccount.getUuid());
			ActivityLauncher.openMailListRefresh(MailChooseProviderActivity.this, localSearch, true);
			finish();
		}
	}

}
