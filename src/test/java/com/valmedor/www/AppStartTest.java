package com.valmedor.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.HomeMoreActivity;
import com.jalvenix.activity.LoginActivity;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.SwitchOrganizationActivity;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent.JobItemContent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.SignedIn;

/**
 * The program starts as its users start it (application, then the launcher activity), and a user
 * registered on the stand-in server signs in to the main tab screen. Jobs 1 (start,
 * permissions, privacy terms), 2 (sign in), 7 (choose the organization) and 10 (sign out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The system's answer to the permission request, delivered as Android delivers it.
	 */
	static void answerPermissions(InitActivity init, int answer) {
		int[] results = new int[init.permissions.length];
		java.util.Arrays.fill(results, answer);
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(init.permissions);
		shadowOf(init).internalCallDispatchActivityResult("@android:requestPermissions:", 2121, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", init.permissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newUserGrantsPermissionsSeesIntroAndPrivacyThenLogin() {
		assertSame(RuntimeEnvironment.getApplication(), IKanApplication.getInstance());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmedor.www");
		InitActivity init = open(InitActivity.class, launch);
		assertArrayEquals(init.permissions, shadowOf(init).getLastRequestedPermission().requestedPermissions);
		assertNotEquals(View.VISIBLE, init.findViewById(R.id.init_pager_root).getVisibility());

		answerPermissions(init, PackageManager.PERMISSION_GRANTED);
		assertEquals(View.VISIBLE, init.findViewById(R.id.init_pager_root).getVisibility());
		AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(privacy.isShowing());
		assertFalse(init.isFinishing());
		assertEquals(AppInfo.VERSION_CODE, init.getSharedPreferences("privacy", Context.MODE_PRIVATE).getInt("privacy_version", 0));

		init.findViewById(R.id.btn_login).performClick();
		open(LoginActivity.class, SignedIn.nextStarted());
	}

	@Test
	public void deniedPermissionsStillStartTheAppAndDeclinedTermsCloseIt() {
		InitActivity init = open(InitActivity.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmedor.www"));
		Object firstRequest = shadowOf(init).getLastRequestedPermission();
		// Denied (for good, as a permission this OS never grants is): the app starts without asking again.
		answerPermissions(init, PackageManager.PERMISSION_DENIED);
		assertSame(firstRequest, shadowOf(init).getLastRequestedPermission());
		assertEquals("您需要同意所有权限，才能正常使用", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, init.findViewById(R.id.init_pager_root).getVisibility());

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(init.isFinishing());
	}

	private static String alertShown() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	@Test
	public void signInRefusesAWrongPasswordAndAnUnknownUser() {
		signedIn.register();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = login.findViewById(R.id.groups_register_edit);
		EditText password = login.findViewById(R.id.groups_register_password_edit);
		account.setText(signedIn.account);
		password.setText("wrong");
		login.findViewById(R.id.groups_register_go).performClick();
		SignedIn.runUntil(() -> "密码错误，请重新输入".equals(alertShown()));

		account.setText("nobody@example.com");
		password.setText(signedIn.password);
		login.findViewById(R.id.groups_register_go).performClick();
		SignedIn.runUntil(() -> "用户不存在，请重新输入".equals(alertShown()));
		assertNull(UserSession.getCurrentUser());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void registeredUserSignsInChoosesCompanyAndReachesMainTabs() throws Exception {
		signedIn.register();
		// A task of the user's, which the today screen lists once signed in.
		signedIn.server.store("task", new JSONObject().fluentPut("content", "Write report").fluentPut("is_complete", "0")
				.fluentPut("targets", new JSONArray().fluentAdd(signedIn.server.records("user").get(0).getString("id"))));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.groups_register_edit)).setText(signedIn.account);
		((EditText) login.findViewById(R.id.groups_register_password_edit)).setText(signedIn.password);
		login.findViewById(R.id.groups_register_go).performClick();

		SwitchOrganizationActivity organizations = open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
		ListView list = organizations.findViewById(R.id.organization_list);
		SignedIn.runUntil(() -> list.getAdapter().getCount() > 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.company_root).performClick();
		SmartCoverTabActivity tabs = open(SmartCoverTabActivity.class, SignedIn.nextStarted());
		assertEquals(GlobalDefine.TAB_TAG_TODAY, tabs.getTabHost().getCurrentTabTag());
		ListView today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY).findViewById(R.id.today_list);
		assertEquals(signedIn.company.getString("id"), UserSession.getCompanyId());
		SignedIn.runUntil(() -> {
			for (int i = 0; i < today.getAdapter().getCount(); i++)
				if (today.getAdapter().getItem(i) instanceof JobItemContent)
					return "Write report".equals(((JobItemContent) today.getAdapter().getItem(i)).getContent());
			return false;
		});

		// The next start from the launcher goes straight to the main tabs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new InitActivity().permissions);
		open(InitActivity.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmedor.www"));
		open(SmartCoverTabActivity.class, SignedIn.nextStarted());
	}

	@Test
	public void aNotificationTapWhileTheAppRunsOpensItsTarget() {
		signedIn.register();
		signedIn.signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new InitActivity().permissions);
		ActivityController<InitActivity> init = Robolectric.buildActivity(InitActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmedor.www")).setup();
		open(SmartCoverTabActivity.class, SignedIn.nextStarted());

		// The tap on an announcement notification, wrapped as GroupNotificationManager wraps it.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotifyJumpActivity.class)
				.putExtra("INTENT_NOTIFY_JUMP_KEY", new Intent("action.notify.announcementlist").putExtra("INTENT_FROM_NOFITY_KEY", true));
		Robolectric.buildActivity(NotifyJumpActivity.class, tap).setup();
		Intent toInit = SignedIn.nextStarted();
		assertEquals(InitActivity.class.getName(), toInit.getComponent().getClassName());
		init.newIntent(toInit);
		Intent started = SignedIn.nextStarted();
		assertEquals(AnnouncementListActivity.class.getName(), started.resolveActivity(init.get().getPackageManager()).getClassName());
	}

	@Test
	public void signOutFromTheMineTabEndsTheSession() throws Exception {
		signedIn.register();
		signedIn.signIn();
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		tabs.findViewById(R.id.mine_btn).performClick();
		HomeMoreActivity mine = SignedIn.openTab(tabs, tabs.getTabHost().getCurrentTabTag());
		mine.findViewById(R.id.setting_exit_root).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent init = SignedIn.nextStarted();
		assertTrue(init.getBooleanExtra("INTENT_LOGOUT_KEY", false));
		assertNull(UserSession.getCurrentUser());
		assertNull(UserSession.loadUserFromPrefs(RuntimeEnvironment.getApplication()));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new InitActivity().permissions);
		assertEquals(View.VISIBLE, open(InitActivity.class, init).findViewById(R.id.init_pager_root).getVisibility());
	}
}
