package com.jalvenix.activity.mail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignedIn.runUntil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.fortysevendeg.swipelistview.PullToRefreshSwipeListView;
import com.jalvenix.activity.CreateTaskActvityNew;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.ShareToFriendsDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.view.messageview.MessageTopView;
import com.valmedor.www.R;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppGrid;
import testsupport.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
	private static final String EMAIL = "me@example.com";
	private static final String PASSWORD = "secret";
	@Rule
	public SignedIn signedIn = new SignedIn();
	private GreenMail mail;

	@Before
	public void startMailServer() {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.setUser(EMAIL, EMAIL, PASSWORD);
		mail.start();
	}

	@After
	public void stopMailServer() {
		mail.stop();
	}

	/** The account as the setup screens save it after both checks pass. */
	private Account addAccount() {
		Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
		Account account = preferences.newAccount(EMAIL);
		account.setName("me");
		account.setEmail(EMAIL);
		account.setStoreUri(RemoteStore.createStoreUri(new ServerSettings(ServerSettings.Type.IMAP, "127.0.0.1",
				mail.getImap().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, PASSWORD, null)));
		account.setTransportUri(Transport.createTransportUri(new ServerSettings(ServerSettings.Type.SMTP, "127.0.0.1",
				mail.getSmtp().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, PASSWORD, null)));
		account.save(preferences);
		return account;
	}

	/** The mail tile of the main tab screen's app grid, tapped. */
	private static void mailTile() throws ClassNotFoundException {
		AppGrid.tile(AppGrid.open(Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get()), "工作协同", "邮箱").performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The inbox that the mail tile opens, pulled down until it lists the given number of mails. */
	private static MailListActivity refreshedInbox(int mails) throws ClassNotFoundException {
		mailTile();
		Intent inboxIntent = SignedIn.nextStarted();
		assertEquals(MailListActivity.class.getName(), inboxIntent.getComponent().getClassName());
		MailListActivity list = Robolectric.buildActivity(MailListActivity.class, inboxIntent).setup().get();
		PullToRefreshSwipeListView rows = (PullToRefreshSwipeListView) list.findViewById(R.id.mail_list);
		rows.startRefresh();
		runUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == mails);
		return list;
	}

	@Test
	public void accountCheckAcceptsRightSettingsAndRejectsAWrongPassword() throws Exception {
		// Without an account the mail tile asks for the provider.
		mailTile();
		Intent chooserIntent = SignedIn.nextStarted();
		assertEquals(MailChooseProviderActivity.class.getName(), chooserIntent.getComponent().getClassName());
		MailChooseProviderActivity chooser = Robolectric.buildActivity(MailChooseProviderActivity.class, chooserIntent).setup().get();
		chooser.findViewById(R.id.mail_provider_other).performClick();
		Intent setup = shadowOf(chooser).getNextStartedActivity();
		MailAdvancedSetupActivity advanced = Robolectric.buildActivity(MailAdvancedSetupActivity.class, setup).setup().get();
		type(advanced, R.id.setup_mail_address, EMAIL);
		type(advanced, R.id.setup_mail_incoming_account_passwd, "wrong");
		type(advanced, R.id.setup_mail_incoming_server, "127.0.0.1");
		type(advanced, R.id.setup_mail_incoming_port, "" + mail.getImap().getPort());
		type(advanced, R.id.setup_mail_outgoing_server, "127.0.0.1");
		type(advanced, R.id.setup_mail_outgoing_port, "" + mail.getSmtp().getPort());
		advanced.findViewById(R.id.setup_mail_incoming_ssl_switch_root).performClick();
		advanced.findViewById(R.id.setup_mail_outgoing_ssl_switch_root).performClick();
		final Preferences preferences = Preferences.getPreferences(advanced);
		advanced.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertNotNull(preferences.getDefaultAccount());
		runUntil(() -> preferences.getDefaultAccount() == null);
		assertFalse(advanced.isFinishing());

		type(advanced, R.id.setup_mail_incoming_account_passwd, PASSWORD);
		advanced.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(advanced::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(advanced).getResultCode());
		assertEquals(EMAIL, preferences.getDefaultAccount().getEmail());
		shadowOf(chooser).receiveResult(setup, Activity.RESULT_OK, null);
		assertEquals(MailListActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signatureIsKeptForTheNextStart() throws Exception {
		addAccount();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openMailSettings(host);
		MailSettingActivity settings = Robolectric.buildActivity(MailSettingActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.mail_setting_signature_btn).performClick();
		MailSettingSignatureActivity signature = Robolectric.buildActivity(MailSettingSignatureActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		type(signature, R.id.setup_mail_incoming_account_name, "Regards, Me");
		signature.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertTrue(signature.isFinishing());
		// The next start reads the mail accounts from storage again.
		Context restarted = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		assertEquals("Regards, Me", Preferences.getPreferences(restarted).getDefaultAccount().getSignature());
	}

	@Test
	public void composedMailIsSentAndTurnsIntoATask() throws Exception {
		addAccount();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openMailComposeWithRecipients(host, new ArrayList<String>(Collections.singletonList(EMAIL)), "Quarterly report", "Please review it");
		MailComposeActivity compose = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		compose.findViewById(R.id.mail_compose_task).performClick();
		Intent task = shadowOf(compose).getNextStartedActivity();
		assertEquals(CreateTaskActvityNew.class.getName(), task.getComponent().getClassName());
		assertTrue(task.getStringExtra("INTENT_JOB_COPY_KEY").contains("Please review it"));

		compose.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(compose::isFinishing);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Quarterly report", received[0].getSubject());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("Please review it"));
	}

	@Test
	public void sharedPageIsMailedWithItsTitleTextAndLink() throws Exception {
		addAccount();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new ShareToFriendsDialog(host, "Release notes", "What changed in 3.2", "https://share.example/notes").findViewById(R.id.share_mail_btn).performClick();
		MailComposeActivity compose = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("Release notes", ((EditText) compose.findViewById(R.id.mail_compose_subject)).getText().toString());
		String body = ((EditText) compose.findViewById(R.id.mail_compose_content)).getText().toString();
		assertTrue(body, body.contains("What changed in 3.2") && body.contains("https://share.example/notes"));
	}

	@Test
	public void eachAddressOfACustomerIsOfferedAndTheChosenOneGetsTheMail() throws Exception {
		addAccount();
		GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"emails\":[\"alice@work.example\",\"alice@home.example\"],\"owner_uids\":[\"" + UserSession.getUserId() + "\"]}]");
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> !GroupDataService.getInstance().searchUsersAndCustomers("Alice").isEmpty());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openMailComposeWithRecipients(host, new ArrayList<String>(), "Offer", "Here it is");
		MailComposeActivity compose = Robolectric.buildActivity(MailComposeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.mail_compose_to).findViewById(R.id.edit);
		to.setText("Alice");
		// The typed text first, then one entry for each of her addresses.
		runUntil(() -> to.getAdapter() != null && to.getAdapter().getCount() == 3);
		assertEquals("alice@work.example", ((TextView) to.getAdapter().getView(1, null, null).findViewById(R.id.mail_address)).getText().toString());
		assertEquals("alice@home.example", ((TextView) to.getAdapter().getView(2, null, null).findViewById(R.id.mail_address)).getText().toString());
		to.getOnItemClickListener().onItemClick(null, null, 1, 0);

		compose.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(compose::isFinishing);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("alice@work.example", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
	}

	@Test
	public void receivedMailIsListedFoundAndRead() throws Exception {
		addAccount();
		GreenMailUtil.sendTextEmail(EMAIL, "boss@example.com", "Budget 2027", "The numbers are final", mail.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail(EMAIL, "team@example.com", "Lunch", "Noon at the canteen", mail.getSmtp().getServerSetup());
		// With the account the mail tile opens its inbox; pulled down, the list fetches the new mail.
		MailListActivity list = refreshedInbox(2);

		list.findViewById(R.id.mail_list_search_btn).performClick();
		ListView found = (ListView) list.findViewById(R.id.search_list);
		runUntil(() -> found.getAdapter().getCount() == 2);
		type(list, R.id.search_edit, "budget");
		runUntil(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		EmailDetaiActivity detail = Robolectric.buildActivity(EmailDetaiActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		MessageTopView page = (MessageTopView) detail.findViewById(R.id.message_view);
		WebView body = (WebView) page.getChildAt(1);
		runUntil(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null && shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The numbers are final"));
		assertEquals("Budget 2027", ((TextView) page.getMessageHeaderView().getChildAt(0)).getText().toString());

		// The sender is no contact: a tap on its token offers to copy the address.
		((View) page.getMessageHeaderView().findViewById(R.id.recipient_name).getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("boss@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void deletedMailMakesWayForTheNextOne() throws Exception {
		addAccount();
		for (String subject : new String[] { "First", "Second", "Third" })
			GreenMailUtil.sendTextEmail(EMAIL, "boss@example.com", subject, subject + " text", mail.getSmtp().getServerSetup());
		MailListActivity list = refreshedInbox(3);
		list.findViewById(R.id.mail_list_search_btn).performClick();
		ListView found = (ListView) list.findViewById(R.id.search_list);
		runUntil(() -> found.getAdapter().getCount() == 3);
		found.performItemClick(null, 0, 0);
		EmailDetaiActivity detail = Robolectric.buildActivity(EmailDetaiActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.groups_titlebar_left_text);
		assertEquals("收件箱(1/3)", title.getText().toString());

		// The second mail, swiped to and deleted, makes way for the one that followed it.
		detail.getPager().setCurrentItem(1);
		assertEquals("收件箱(2/3)", title.getText().toString());
		detail.findViewById(R.id.email_detail_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("收件箱(2/2)", title.getText().toString());
	}
}
