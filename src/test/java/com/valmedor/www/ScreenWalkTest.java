package com.valmedor.www;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvenix.activity.LoginActivity;
import com.jalvenix.activity.SettingActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.activity.SwitchOrganizationActivity;
import com.jalvenix.base.GlobalDefine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.Screens;
import testsupport.SignedIn;

/**
 * On a phone of 360 by 740 dp, drawn with native graphics, a new user goes by touch from
 * the launcher through sign-in and the company choice to each main tab and the settings; on every
 * screen the controls and words that show are neither 0 px, off the screen nor covered, and each
 * touch reaches the control that it aims at (Screens.tap touches the window where the control shows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return shown(Robolectric.buildActivity(type, intent).setup().visible().get());
	}

	private static <T extends Activity> T shown(T activity) {
		SignedIn.settle();
		Screens.shot(activity, activity.getClass().getSimpleName());
		assertEquals(activity.getClass().getSimpleName(), "[]", Screens.faults(activity.getWindow().getDecorView()).toString());
		return activity;
	}

	@Test
	public void aNewUserReachesEachMainTabAndTheSettingsByTouch() throws Exception {
		signedIn.register();
		InitActivity init = Robolectric.buildActivity(InitActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmedor.www")).setup().visible().get();
		AppStartTest.answerPermissions(init, PackageManager.PERMISSION_GRANTED);
		AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Screens.tap(privacy.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(privacy.isShowing());
		Screens.tap(shown(init).findViewById(R.id.btn_login));

		LoginActivity login = open(LoginActivity.class, SignedIn.nextStarted());
		EditText account = login.findViewById(R.id.groups_register_edit);
		Screens.tap(account);
		account.setText(signedIn.account);
		EditText password = login.findViewById(R.id.groups_register_password_edit);
		Screens.tap(password);
		password.setText(signedIn.password);
		Screens.tap(login.findViewById(R.id.groups_register_go));

		SwitchOrganizationActivity organizations = open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
		ListView list = organizations.findViewById(R.id.organization_list);
		SignedIn.runUntil(() -> list.getChildCount() > 2);
		shown(organizations);
		Screens.tap(list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.company_root));

		SmartCoverTabActivity tabs = open(SmartCoverTabActivity.class, SignedIn.nextStarted());
		int[] buttons = { R.id.smart_cover_today_btn, R.id.msg_btn, R.id.smart_cover_application_btn, R.id.tongshi_btn, R.id.mine_btn };
		String[] tags = { GlobalDefine.TAB_TAG_TODAY, GlobalDefine.TAB_TAG_MESSAGE, GlobalDefine.TAB_TAG_APPLICATION, GlobalDefine.TAB_TAG_COLLEAGUE, GlobalDefine.TAB_TAG_MINE };
		Activity mine = null;
		for (int i = 0; i < buttons.length; i++) {
			Screens.tap(tabs.findViewById(buttons[i]));
			assertEquals(tags[i], tabs.getTabHost().getCurrentTabTag());
			mine = shown(SignedIn.openTab(tabs, tags[i], true));
		}
		Screens.tap(mine.findViewById(R.id.more_setting_root));
		open(SettingActivity.class, SignedIn.nextStarted());
	}
}
