package com.jalvenix.activity.mail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.valmedor.www.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
	private static final String EMAIL = "me@example.com";
	private static final String PASSWORD = "secret";
	private GreenMail mail;

	@Before
	public void startMailServer() {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.setUser(EMAIL, EMAIL, PASSWORD);
		mail.start();
		UserProfile user = new UserProfile();
		user.setId("u1");
		user.setNickname("Me");
		UserSession.saveUser(user, RuntimeEnvironment.getApplication());
	}

	@After
	public void stopMailServer() {
		mail.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void accountCheckAcceptsRightSettingsAndRejectsAWrongPassword() throws Exception {
		MailSetupAccountActivity setup = Robolectric.buildActivity(MailSetupAccountActivity.class,
				new Intent().putExtra("INTENT_MAIL_PROVIDER_KEY", "MAIL_PROVIDER_OTHER")).setup().get();
		type(setup, R.id.account_name, EMAIL);
		type(setup, R.id.account_passwd, "wrong");
		setup.findViewById(R.id.groups_titlebar_right_btn).performClick();
		MailAdvancedSetupActivity advanced = Robolectric.buildActivity(MailAdvancedSetupActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup().get();
		type(advanced, R.id.setup_mail_incoming_server, "127.0.0.1");
		type(advanced, R.id.setup_mail_incoming_port, "" + mail.getImap().getPort());
		type(advanced, R.id.setup_mail_outgoing_server, "127.0.0.1");
		type(advanced, R.id.setup_mail_outgoing_port, "" + mail.getSmtp().getPort());
		advanced.findViewById(R.id.setup_mail_incoming_ssl_switch_root).performClick();
		advanced.findViewById(R.id.setup_mail_outgoing_ssl_switch_root).performClick();
		final Preferences preferences = Preferences.getPreferences(advanced);
		advanced.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertNotNull(preferences.getDefaultAccount());
		waitFor(() -> preferences.getDefaultAccount() == null);
		assertFalse(advanced.isFinishing());

		type(advanced, R.id.setup_mail_incoming_account_passwd, PASSWORD);
		advanced.findViewById(R.id.groups_titlebar_right_btn).performClick();
		waitFor(advanced::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(advanced).getResultCode());
		Account account = preferences.getDefaultAccount();
		assertEquals(EMAIL, account.getEmail());
		assertTrue(account.getTransportUri().endsWith(":" + mail.getSmtp().getPort()));
	}
}
