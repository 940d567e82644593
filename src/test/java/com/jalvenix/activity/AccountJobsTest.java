package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.enter;
import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.OAuthDialog;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.InitActivity;
import com.valmedor.www.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import testsupport.SignedIn;

/**
 * Jobs 3-6 from the start screen: signing in with a third-party account (Google; WeChat's SDK
 * classes fail the host JVM's verifier), resetting a forgotten
 * password, registering a new account and trying the demo account, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	@Before
	public void permissionsGranted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.valmedor.www", PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The start screen's button, as a signed-out user taps it; the screen it opens. */
	private static Intent fromStart(int button) {
		InitActivity init = Robolectric.buildActivity(InitActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valmedor.www")).setup().get();
		init.findViewById(button).performClick();
		return SignedIn.nextStarted();
	}

	private static String alertShown() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** The code the stand-in server sent to the phone (it prints it in place of a text). */
	private String codeSentTo(String phone) {
		SignedIn.runUntil(() -> signedIn.server.records("verify").stream().anyMatch(sent -> phone.equals(sent.getString("phone"))));
		return signedIn.server.records("verify").stream().filter(sent -> phone.equals(sent.getString("phone"))).findFirst().get().getString("code");
	}

	private static String wrong(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	/** The sign-in service's page sends the dialog that the click opened to the address. */
	private static void serviceAnswers(android.app.Activity screen, int icon, String address) {
		screen.findViewById(icon).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof OAuthDialog && dialog.isShowing());
		WebView page = dialog.findViewById(R.id.weibo_wv);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, address);
	}

	@Test
	public void boundGoogleAccountSignsInAndRefusedSignInsSaveNothing() throws Exception {
		signedIn.register();
		// What Google answers the server for the code that its page hands the app.
		signedIn.server.store("oauth", new JSONObject().fluentPut("code", "g-code").fluentPut("access_token", "g-token").fluentPut("id_token", "g-id"));
		String back = "https://www.sample-team.example/oauth2callback?";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The service refuses (the app holds no client id); then a code that the server can't use.
		serviceAnswers(login, R.id.login_google, back + "error=invalid_client");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		serviceAnswers(login, R.id.login_google, back + "code=bad-code");
		SignedIn.runUntil(() -> "验证失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(UserSession.getCurrentUser());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Job 11: the signed-in user binds the Google account; it then signs the user in.
		signedIn.signIn();
		String userId = UserSession.getCurrentUser().getId();
		CompleteContactActivity contacts = Robolectric.buildActivity(CompleteContactActivity.class).setup().get();
		serviceAnswers(contacts, R.id.bind_google_root, back + "code=g-code");
		SignedIn.runUntil(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", UserSession.getCurrentUser().getGoogle_valid());
		JSONObject bound = signedIn.server.records("contact").get(0);
		assertEquals(List.of("google", "g-id", userId), List.of(bound.getString("account_type"), bound.getString("open_id"), bound.getString("user_id")));
		UserSession.setCurrentUser(null, false);

		serviceAnswers(login, R.id.login_google, back + "code=g-code");
		SwitchOrganizationActivity chooser = open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
		assertEquals(userId, UserSession.getCurrentUser().getId());
		SignedIn.runUntil(() -> chooser.<ListView>findViewById(R.id.organization_list).getAdapter().getCount() > 2);
	}

	@Test
	public void forgottenPasswordIsSentAndSignsInAndAnUnknownAccountIsRefused() {
		signedIn.register();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.groups_forget_password_btn).performClick();
		enter("nobody@example.com");
		SignedIn.runUntil(() -> "你输入的账号未注册".equals(alertShown()));

		login.findViewById(R.id.groups_forget_password_btn).performClick();
		enter(signedIn.account);
		SignedIn.runUntil(() -> "你的密码已经发送到你的邮箱中,请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		String sent = signedIn.server.records("user").get(0).getString("password");
		assertNotEquals(signedIn.password, sent);
		((EditText) login.findViewById(R.id.groups_register_edit)).setText(signedIn.account);
		((EditText) login.findViewById(R.id.groups_register_password_edit)).setText(sent);
		login.findViewById(R.id.groups_register_go).performClick();
		open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
	}

	@Test
	public void newPhoneRegistersWithCodePasswordHeadAndName() {
		RegisterActivity register = open(RegisterActivity.class, fromStart(R.id.btn_register));
		((EditText) register.findViewById(R.id.register_username)).setText("13800000002");
		register.findViewById(R.id.register_btn).performClick();
		RegisterPhoneActivity phone = open(RegisterPhoneActivity.class, SignedIn.nextStarted());
		String code = codeSentTo("13800000002");
		((EditText) phone.findViewById(R.id.groups_register_phone_identify_code)).setText(wrong(code));
		phone.findViewById(R.id.groups_register_phone_next).performClick();
		SignedIn.runUntil(() -> "短信验证码失效，需要重新获取。".equals(alertShown()));
		((EditText) phone.findViewById(R.id.groups_register_phone_identify_code)).setText(code);
		phone.findViewById(R.id.groups_register_phone_next).performClick();

		RegisterEmailActivity password = open(RegisterEmailActivity.class, SignedIn.nextStarted());
		((EditText) password.findViewById(R.id.groups_register_psw_1_edt)).setText("secret9");
		((EditText) password.findViewById(R.id.groups_register_psw_2_edt)).setText("secret9");
		password.findViewById(R.id.groups_register_email_next).performClick();
		RegisterHeadNameActivity head = open(RegisterHeadNameActivity.class, SignedIn.nextStarted());
		((EditText) head.findViewById(R.id.groups_register_name_edt)).setText("Newbie");
		head.findViewById(R.id.groups_user_head_pic1_layer).performClick();
		head.findViewById(R.id.groups_register_head_name_next).performClick();

		Intent chooser = SignedIn.nextStarted();
		assertEquals(SwitchOrganizationActivity.class.getName(), chooser.getComponent().getClassName());
		JSONObject user = signedIn.server.records("user").get(0);
		assertEquals(List.of("13800000002", "Newbie", "https://avatars.example/2014/06/9b6ae732.png"),
				List.of(user.getString("account"), user.getString("nickname"), user.getString("avatar")));
		assertEquals(user.getString("id"), UserSession.getCurrentUser().getId());
		assertEquals("TRUE", GroupApi.login("13800000002", "secret9").getResult());

		// The same number again is a known account: the welcome screen signs it in.
		UserSession.setCurrentUser(null, false);
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) again.findViewById(R.id.register_username)).setText("13800000002");
		again.findViewById(R.id.register_btn).performClick();
		RegisterWelcome welcome = open(RegisterWelcome.class, SignedIn.nextStarted());
		((EditText) welcome.findViewById(R.id.groups_register_welcome_edt_psw)).setText("secret9");
		welcome.findViewById(R.id.groups_register_welcome_next).performClick();
		open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
		assertEquals(user.getString("id"), UserSession.getCurrentUser().getId());
	}

	@Test
	public void demoAccountWithItsCodeOpensTheDemoCompanyAndConvertsToARegisteredUser() throws Exception {
		LoginTestAccountActivity demo = open(LoginTestAccountActivity.class, fromStart(R.id.btn_test));
		((EditText) demo.findViewById(R.id.phone_edittext)).setText("13800000003");
		demo.findViewById(R.id.btn_get_verify).performClick();
		String code = codeSentTo("13800000003");
		demo.findViewById(R.id.choose_people_root).performClick();
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.choose_root)).getChildAt(0).performClick();
		((EditText) demo.findViewById(R.id.verify_edittext)).setText(wrong(code));
		demo.findViewById(R.id.btn_next).performClick();
		SignedIn.runUntil(() -> alertShown() != null && alertShown().contains("验证码"));
		assertNull(UserSession.getCurrentUser());

		((EditText) demo.findViewById(R.id.verify_edittext)).setText(code);
		demo.findViewById(R.id.btn_next).performClick();
		Intent tabs = SignedIn.nextStarted();
		assertEquals(SmartCoverTabActivity.class.getName(), tabs.getComponent().getClassName());
		assertTrue(UserSession.isTestCompany());
		assertEquals("演示公司", UserSession.getCurrentUser().getCom_info().getCompany_name());

		// The main screen's overlay offers to set up a real organization: the demo user registers.
		open(SmartCoverTabActivity.class, tabs);
		View overlay = null;
		for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews())
			overlay = shown instanceof PresentationDialog ? shown : overlay;
		overlay.findViewById(R.id.presentation_build_button).performClick();
		RegisterFromTestAccountActivity convert = open(RegisterFromTestAccountActivity.class, SignedIn.nextStarted());
		((EditText) convert.findViewById(R.id.name)).setText("Convert");
		((EditText) convert.findViewById(R.id.password_1)).setText("secret8");
		((EditText) convert.findViewById(R.id.password_2)).setText("secret8");
		convert.findViewById(R.id.btn_next).performClick();
		Intent init = SignedIn.nextStarted();
		assertTrue(init.getBooleanExtra("INTENT_REGISTER_KEY", false));
		assertFalse(UserSession.isTestCompany());
		assertEquals("TRUE", GroupApi.login("13800000003", "secret8").getResult());
		assertEquals("Convert", UserSession.getCurrentUser().getNickname());
		open(InitActivity.class, init);
		assertTrue(SignedIn.nextStarted().getBooleanExtra("INTENT_NEW_USER_KEY", false));
	}
}
