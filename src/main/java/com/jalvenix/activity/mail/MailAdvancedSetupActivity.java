/*
 * Lets the user enter or edit the IMAP incoming and SMTP outgoing server settings of the default
 * mail account, validate them through GroupAccountChecker, and then save them. onCreate reads
 * intent extras, and initViews either fills a blank form from the provider key or decodes the
 * stored account's store and transport URIs into it. Each of the three toggles keeps its on/off
 * state as a Boolean tag on its ImageView, and startAccountCheck reads these tags back whenever it
 * builds a check. In edit mode a reset path deletes the account and returns result code 61 to the
 * caller.
 */
package com.jalvenix.activity.mail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.groups.GroupAccountChecker;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.UnavailableStorageException;
import com.melletix.k9.search.LocalSearch;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.GroupNotificationManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * Edit or create screen for the single mail account. Next always checks the incoming side first.
 * onCheckSucceeded then starts the outgoing check, and only a passed outgoing check saves and closes the screen.
 * This activity is passed to each GroupAccountChecker as the last argument.
 */
public class MailAdvancedSetupActivity extends GroupsBaseActivity implements GroupAccountChecker.CheckCallback {
	private TextView titleLeftText;
	private LinearLayout titleLeftButton;
	private TextView titleRightText;
	private LinearLayout titleRightButton;
	
	private EditText mailAddressInput;
	
	private RelativeLayout serverTypeRoot;
	private TextView serverTypeText;
	
	private EditText incomingServerInput;
	private EditText incomingAccountNameInput;
	private EditText incomingPasswordInput;
	private EditText incomingPortInput;
	private RelativeLayout incomingSslSwitchRoot;
	private ImageView incomingSslSwitchImg;
	
	private EditText outgoingServerInput;
	private EditText outgoingAccountNameInput;
	private EditText outgoingPasswordInput;
	private EditText outgoingPortInput;
	private LinearLayout outgoingAccountRoot;
	private RelativeLayout outgoingSslSwitchRoot;
	private ImageView outgoingSslSwitchImg;
	
	private RelativeLayout sameAsIncomingRoot;
	private ImageView sameAsIncomingImg;
	
	private TextView askForHelpText;
	private RelativeLayout resetAccountButton;
	
	/**
	 * Provider key from the intent; onCreate turns null or empty into MAIL_PROVIDER_OTHER, so
	 * fillCreateForm can call equals on it without a null check.
	 */
	private String providerKey;
	/**
	 * Prefill user name for create mode; onCreate replaces null with an empty string so the
	 * setText calls in fillCreateForm always get text.
	 */
	private String accountName;
	private String accountPassword;
	/**
	 * Only loadAccountSettings assigns this, so it stays null in create mode; later steps use the
	 * Account handed back through the callbacks instead.
	 */
	private Account account;
	/**
	 * Chooses between create mode (blank form, provider hosts, help text) and edit mode (stored
	 * settings, reset button); false when the intent lacks the extra.
	 */
	private boolean isCreate = false;
	/**
	 * Security sent when the incoming switch is on; starts as SSL_TLS_REQUIRED and is replaced by
	 * any stored value other than NONE in edit mode.
	 */
	private ConnectionSecurity incomingSecureMode = ConnectionSecurity.SSL_TLS_REQUIRED;
	private ConnectionSecurity outgoingSecureMode = ConnectionSecurity.SSL_TLS_REQUIRED;
	
	private void initViews(){
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("设置邮箱账号");

		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("下一步");
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the field, so in create mode the first check receives a null account.
				startAccountCheck(Account.CheckDirection.INCOMING, account);
			}
		});
		
		mailAddressInput = (EditText) findViewById(R.id.setup_mail_address);
		
		serverTypeRoot = (RelativeLayout) findViewById(R.id.setup_mail_server_type_root);
		serverTypeText = (TextView) findViewById(R.id.setup_mail_server_type_text);
		
		incomingServerInput = (EditText) findViewById(R.id.setup_mail_incoming_server);
		incomingAccountNameInput = (EditText) findViewById(R.id.setup_mail_incoming_account_name);
		incomingPasswordInput = (EditText) findViewById(R.id.setup_mail_incoming_account_passwd);
		incomingPortInput = (EditText) findViewById(R.id.setup_mail_incoming_port);
		
		incomingSslSwitchRoot = (RelativeLayout) findViewById(R.id.setup_mail_incoming_ssl_switch_root);
		// The listener reads incomingSslSwitchImg only at click time, and by then the view has
		// been assigned a few lines below.
		incomingSslSwitchRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isChecked = (boolean) incomingSslSwitchImg.getTag();
				setIncomingSslChecked(!isChecked);
			}
		});
		incomingSslSwitchImg  = (ImageView) findViewById(R.id.setup_mail_incoming_ssl_switch_img);
		
		outgoingServerInput = (EditText) findViewById(R.id.setup_mail_outgoing_server);
		outgoingAccountNameInput = (EditText) findViewById(R.id.setup_mail_outgoing_account_name);
		outgoingPasswordInput = (EditText) findViewById(R.id.setup_mail_outgoing_account_passwd);
		outgoingPortInput = (EditText) findViewById(R.id.setup_mail_outgoing_port);
		outgoingAccountRoot = (LinearLayout) findViewById(R.id.setup_mail_outgoing_account_root);
		
		outgoingSslSwitchRoot = (RelativeLayout) findViewById(R.id.setup_mail_outgoing_ssl_switch_root);
		outgoingSslSwitchRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isChecked = (boolean) outgoingSslSwitchImg.getTag();
				setOutgoingSslChecked(!isChecked);
			}
		});
		outgoingSslSwitchImg = (ImageView) findViewById(R.id.setup_mail_outgoing_ssl_switch_img);
		
		// Every toggle needs a Boolean tag before any click or check, because the listeners and
		// startAccountCheck cast getTag() to boolean; edit mode overwrites these defaults in
		// loadAccountSettings.
		setIncomingSslChecked(true);
		setOutgoingSslChecked(true);
		
		sameAsIncomingRoot = (RelativeLayout) findViewById(R.id.setup_outgoing_account_same_as_incoming_root);
		sameAsIncomingRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isChecked = (boolean) sameAsIncomingImg.getTag();
				setSameAsIncomingChecked(!isChecked);
			}
		});
		sameAsIncomingImg = (ImageView) findViewById(R.id.setup_outgoing_account_same_as_incoming_img);
		// On by default, which hides the outgoing credential block and makes startAccountCheck
		// copy the incoming name and password to the outgoing side.
		setSameAsIncomingChecked(true);
		
		askForHelpText = (TextView) findViewById(R.id.setup_mail_ask_for_help);
		
		resetAccountButton = (RelativeLayout) findViewById(R.id.setup_reset_account_btn);
		resetAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmResetAccount();
			}
		});
		
		// Runs after every view and tag is set, because both branches write into the inputs and
		// toggles.
		if(isCreate){
			fillCreateForm();
			askForHelpText.setVisibility(View.VISIBLE);
			resetAccountButton.setVisibility(View.GONE);
			titleRightText.setText("下一步");
		}
		else{
			loadAccountSettings();
			askForHelpText.setVisibility(View.GONE);
			resetAccountButton.setVisibility(View.VISIBLE);
			titleRightText.setText("保存");
		}
	}
	
	private void fillCreateForm(){
		mailAddressInput.setText(accountName);
		// The watcher is attached after the first setText, so prefilling does not fire it; after
		// that, every edit of the address overwrites both user name fields, including any name
		// typed there by hand.
		mailAddressInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				incomingAccountNameInput.setText(s.toString());
				outgoingAccountNameInput.setText(s.toString());
			}
		});
		incomingAccountNameInput.setText(accountName);
		incomingPasswordInput.setText(accountPassword);
		
		outgoingAccountNameInput.setText(accountName);
		outgoingPasswordInput.setText(accountPassword);
		
		// 993 and 465 are the standard IMAP-over-TLS and SMTP-over-TLS ports, matching the
		// security switches that initViews turns on.
		incomingPortInput.setText("993");
		outgoingPortInput.setText("465");
		
		// Only the listed provider keys get host names; the last two branches and any unknown key
		// leave the server fields empty, and startAccountCheck refuses to run until the user fills
		// them.
		if (providerKey.equals("MAIL_PROVIDER_QQ_EXMAIL")) {
			incomingServerInput.setText("imap.exmail.qq.com");
			outgoingServerInput.setText("smtp.exmail.qq.com");
		} else if (providerKey.equals("MAIL_PROVIDER_QQ")) {
			incomingServerInput.setText("imap.qq.com");
			outgoingServerInput.setText("smtp.qq.com");
		} else if (providerKey.equals("MAIL_PROVIDER_163")) {
			incomingServerInput.setText("imap.163.com");
			outgoingServerInput.setText("smtp.163.com");
		} else if (providerKey.equals("MAIL_PROVIDER_126")) {
			incomingServerInput.setText("imap.126.com");
			outgoingServerInput.setText("smtp.126.com");
		} else if (providerKey.equals("MAIL_PROVIDER_EXCHANGE")) {
			
		} else if (providerKey.equals("MAIL_PROVIDER_OTHER")){
			
		}
	}
	
	private void loadAccountSettings(){
		// Assumes a default account exists; the address and both user names are disabled, so only
		// hosts, ports, passwords and security can change.
		account = Preferences.getPreferences(this).getDefaultAccount();
		incomingAccountNameInput.setEnabled(false);
		outgoingAccountNameInput.setEnabled(false);
		mailAddressInput.setEnabled(false);
		
		// All values shown come from decoding the stored store and transport URIs, so saving again
		// rewrites these same URIs through the checker.
		ServerSettings inboundSettings = RemoteStore.decodeStoreUri(account.getStoreUri());
        ServerSettings outboundSettings = Transport.decodeTransportUri(account.getTransportUri());
        
        mailAddressInput.setText(account.getEmail());
        incomingAccountNameInput.setText(inboundSettings.username);
        outgoingAccountNameInput.setText(outboundSettings.username);
        incomingPortInput.setText("" + inboundSettings.port);
        outgoingPortInput.setText("" + outboundSettings.port);
        incomingServerInput.setText(inboundSettings.host);
        outgoingServerInput.setText(outboundSettings.host);
        incomingPasswordInput.setText(inboundSettings.password);
        outgoingPasswordInput.setText(outboundSettings.password);
        
        // Any stored encryption turns a switch on and is kept for saving. Saving with a switch
        // off sends NONE, as startAccountCheck maps it.
        if(inboundSettings.connectionSecurity != ConnectionSecurity.NONE){
        	incomingSecureMode = inboundSettings.connectionSecurity;
        }
        if(outboundSettings.connectionSecurity != ConnectionSecurity.NONE){
        	outgoingSecureMode = outboundSettings.connectionSecurity;
        }
        setIncomingSslChecked(inboundSettings.connectionSecurity != ConnectionSecurity.NONE);
        setOutgoingSslChecked(outboundSettings.connectionSecurity != ConnectionSecurity.NONE);
        // Starts on only when both user name and password match across the two sides; otherwise
        // both credential blocks stay visible and are validated separately.
        setSameAsIncomingChecked(inboundSettings.password.equals(outboundSettings.password) 
        		&& inboundSettings.username.equals(outboundSettings.username));
	}

	/**
	 * Called only in create mode, after the outgoing check passes and before account.save, so the
	 * new account is saved with folder names taken from string resources.
	 */
	private void setSpecialFolderNames(Account account) {
		// 设置特殊的文件夹名字
		String drafts = getString(R.string.special_mailbox_name_drafts);
		String trash = getString(R.string.special_mailbox_name_trash);
		String sent = getString(R.string.special_mailbox_name_sent);
		String archive = getString(R.string.special_mailbox_name_archive);
		account.setDraftsFolderName(drafts);
		account.setTrashFolderName(trash);
		account.setSentFolderName(sent);
		account.setArchiveFolderName(archive);
	}
	
	/**
	 * After confirmation, deletes the default account's local store first and then removes the
	 * account from Preferences, so if deleting the store throws, the account stays registered.
	 */
	private void confirmResetAccount(){
		DialogHelper.createTitledDialog(this, "确定重置邮箱账号?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							Account emailAccount = Preferences.getPreferences(MailAdvancedSetupActivity.this).getDefaultAccount();
							emailAccount.getLocalStore().delete();
							Preferences.getPreferences(MailAdvancedSetupActivity.this).deleteAccount(emailAccount);
							// 61 is the custom result code that MailSettingActivity passes on to
							// its own caller; finish() only schedules closing, so the notification
							// and service calls below still run.
							setResult(61);
							finish();
							GroupNotificationManager.getInstance().cancelMailNotification();
							GroupDataService.getInstance().onMailAccountRemoved();
						}
						catch (UnavailableStorageException e){
							// Either failure only shows a toast and leaves the screen open, so the
							// user can try the reset again.
							e.printStackTrace();
							GroupsHelper.showToast("重置邮箱账号失败", 10);
						} catch (MessagingException e) {
							e.printStackTrace();
							GroupsHelper.showToast("重置邮箱账号失败", 10);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create().show();
	}
	
	/**
	 * Reads the whole form on every call, so the outgoing check started from onCheckSucceeded uses
	 * the field contents at that moment, not at the moment Next was pressed.
	 */
	private void startAccountCheck(Account.CheckDirection direction, Account account){
		final boolean isSameAsIncoming = (boolean) sameAsIncomingImg.getTag();
		
		String incomingUserName = incomingAccountNameInput.getText().toString().trim();
		String incomingPassword = incomingPasswordInput.getText().toString().trim();
		// With the toggle on, the hidden outgoing fields are ignored and the incoming name and
		// password are sent to SMTP.
		String outgoingUserName = isSameAsIncoming ? incomingAccountNameInput.getText().toString().trim() : outgoingAccountNameInput.getText().toString().trim();
		String outgoingPassword = isSameAsIncoming ? incomingPasswordInput.getText().toString().trim() : outgoingPasswordInput.getText().toString().trim();
		String incomingServer = incomingServerInput.getText().toString().trim();
		String outgoingServer = outgoingServerInput.getText().toString().trim();
		// -1 is the fallback given to parseIntOr and also serves as the missing-port marker in the
		// check below, so an entry of -1 is rejected as well.
		int incomingPort = GroupsHelper.parseIntOr(incomingPortInput.getText().toString().trim(), -1);
		int outgoingPort = GroupsHelper.parseIntOr(outgoingPortInput.getText().toString().trim(), -1);
		final boolean isIncomingSslChecked = (boolean) incomingSslSwitchImg.getTag();
		final boolean isOutgoingSslChecked = (boolean) outgoingSslSwitchImg.getTag();
		// A switch that is on sends the held mode and a switch that is off sends NONE; in edit
		// mode, for example, a stored encrypted mode is sent again unchanged if the switch is left
		// on.
		final ConnectionSecurity incomingSecurity = isIncomingSslChecked ? incomingSecureMode : ConnectionSecurity.NONE;
		final ConnectionSecurity outgoingSecurity = isOutgoingSslChecked ? outgoingSecureMode : ConnectionSecurity.NONE;
		
		// All eight values are required, including outgoing ones copied from incoming fields; an
		// empty incoming password, for example, stops both directions before any checker is
		// created.
		if(incomingUserName.equals("") || incomingPassword.equals("") || outgoingUserName.equals("") || outgoingPassword.equals("") || incomingServer.equals("") || outgoingServer.equals("") || incomingPort == -1 || outgoingPort == -1){
			//一定要填写完所有的账户信息才给下一步
			GroupsHelper.showToast("请填写邮箱账号信息", 10);
			return;
		}
		// Each checker gets this activity as its callback, so the result of the check arrives in
		// onCheckSucceeded or onCheckFailed.
		if(direction == Account.CheckDirection.INCOMING){
			// 开始对收件服务器进行验证
			new GroupAccountChecker(this, account, ServerSettings.Type.IMAP, Account.CheckDirection.INCOMING, incomingSecurity, incomingUserName, incomingPassword, incomingServer, incomingPort, this).applySettingsAndCheck();
		}
		else{
			// 开始对发送服务器进行验证
			new GroupAccountChecker(this, account, ServerSettings.Type.SMTP, Account.CheckDirection.OUTGOING, outgoingSecurity, outgoingUserName, outgoingPassword, outgoingServer, outgoingPort, this).applySettingsAndCheck();
		}
	}
	
	/**
	 * The tag is the only record of the switch state; the image only displays it.
	 */
	private void setIncomingSslChecked(boolean isChecked){
		if(!isChecked){
			incomingSslSwitchImg.setImageResource(R.drawable.android_button_disable);
			incomingSslSwitchImg.setTag(false);
		}
		else{
			incomingSslSwitchImg.setImageResource(R.drawable.android_button_enable);
			incomingSslSwitchImg.setTag(true);
		}
	}
	
	/**
	 * Also shows or hides the outgoing credential block, so the user never edits values that
	 * startAccountCheck would then ignore.
	 */
	private void setSameAsIncomingChecked(boolean isChecked){
		if(!isChecked){
			sameAsIncomingImg.setImageResource(R.drawable.android_button_disable);
			sameAsIncomingImg.setTag(false);
			outgoingAccountRoot.setVisibility(View.VISIBLE);
		}
		else{
			sameAsIncomingImg.setImageResource(R.drawable.android_button_enable);
			sameAsIncomingImg.setTag(true);
			outgoingAccountRoot.setVisibility(View.GONE);
		}
	}

	private void setOutgoingSslChecked(boolean isChecked){
		if(!isChecked){
			outgoingSslSwitchImg.setImageResource(R.drawable.android_button_disable);
			outgoingSslSwitchImg.setTag(false);
		}
		else{
			outgoingSslSwitchImg.setImageResource(R.drawable.android_button_enable);
			outgoingSslSwitchImg.setTag(true);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setup_advanced);
		
		// Extras become non-null values here before initViews runs, because fillCreateForm uses
		// all three in create mode.
		providerKey = getIntent().getStringExtra("INTENT_MAIL_PROVIDER_KEY");
		accountName = getIntent().getStringExtra("INTENT_MAIL_ACCOUNT_NAME_KEY");
		accountPassword = getIntent().getStringExtra("INTENT_MAIL_ACCOUNT_PASSWORD_KEY");
		// A missing extra means edit mode, the mode that MailSettingActivity requests with false.
		isCreate = getIntent().getBooleanExtra("INTENT_MAIL_IS_CREATE_KEY", false);
		
		if(providerKey == null || providerKey.equals("")){
			providerKey = "MAIL_PROVIDER_OTHER";
		}
		
		if(accountName == null){
			accountName = "";
		}
		
		if(accountPassword == null){
			accountPassword = "";
		}
		
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean isLogin) {
		
	}

	/**
	 * Both directions show the same toast. In create mode the account is first passed to
	 * Preferences.deleteAccount, the same call the reset path makes after deleting storage.
	 */
	@Override
	public void onCheckFailed(Account account,
			com.melletix.k9.Account.CheckDirection direction) {
		if(isCreate){
			Preferences.getPreferences(this).deleteAccount(account);
		}
		if(direction == Account.CheckDirection.INCOMING){
			GroupsHelper.showToast("账号验证失败，请重新输入", 10);
		}
		else if(direction == Account.CheckDirection.OUTGOING){
			GroupsHelper.showToast("账号验证失败，请重新输入", 10);
		}
	}

	@Override
	public void onCheckSucceeded(Account account,
			com.melletix.k9.Account.CheckDirection direction) {
		if(direction == Account.CheckDirection.INCOMING){
			// The outgoing check gets the Account returned by the incoming check, so both settings
			// are applied to the same object before saving.
			startAccountCheck(Account.CheckDirection.OUTGOING, account);
		}
		else{
			GroupsHelper.showToast("邮箱验证成功", 10);
			if(isCreate){
				// Builds the signature from the static currentUser's nickname, so a user must be
				// set; the fixed suffix ends with the name that MailSettingActivity highlights.
				account.setSignature(GroupsBaseActivity.currentUser.getNickname() + " 发送自星云协同");
				setSpecialFolderNames(account);
			}
			// Saving happens only after both checks pass; listFolders then starts a folder listing
			// for the saved account.
			account.save(Preferences.getPreferences(this));
			MessagingController.getInstance(this).listFolders(account, true, null);
			// Edit mode opens the inbox list itself, while create mode returns RESULT_OK so that
			// MailChooseProviderActivity's onActivityResult opens it.
			if(!isCreate){
				Account groupsAccount = Preferences.getPreferences(this).getDefaultAccount();
				LocalSearch localSearch = new LocalSearch(groupsAccount.getInboxFolderName());
				localSearch.addAllowedFolder(groupsAccount.getInboxFolderName());
				localSearch.addAccountUuid(groupsAccount.getUuid());
				ActivityLauncher.openMailListRefresh(MailAdvancedSetupActivity.this, localSearch, true);
			}
			else{
				setResult(RESULT_OK);
			}
			finish();
			
			// Runs after finish(), because finish only schedules the close.
			GroupNotificationManager.getInstance().cancelMailNotification();
		}
	}

}
