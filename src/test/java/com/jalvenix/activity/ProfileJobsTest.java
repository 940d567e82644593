package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.SignedIn;

/**
 * Jobs 11-13 from the Mine tab: binding and verifying a phone, email and third-party logins; editing
 * the profile and changing the password; deleting the account and clearing the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The Mine tab of the main screen, as the user reaches it. */
	static HomeMoreActivity mineTab() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		tabs.findViewById(R.id.mine_btn).performClick();
		return SignedIn.openTab(tabs, tabs.getTabHost().getCurrentTabTag());
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void deleteAccountRemovesTheUserAndSignsOutAndClearCacheEmptiesTheCache() throws Exception {
		File cached = new File(GlobalDefine.imageDir, "cached.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		mineTab().findViewById(R.id.setting_safty_privacy_root).performClick();
		SettingSaftyPrivacyActivity safety = open(SettingSaftyPrivacyActivity.class, SignedIn.nextStarted());

		safety.findViewById(R.id.setting_clear_root).performClick();
		confirm();
		SignedIn.runUntil(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		String userId = UserSession.getCurrentUser().getId();
		safety.findViewById(R.id.setting_delete_account).performClick();
		confirm();
		Intent init = SignedIn.nextStarted();
		assertTrue(init.getBooleanExtra("INTENT_LOGOUT_KEY", false));
		assertNull(UserSession.getCurrentUser());
		for (JSONObject user : signedIn.server.records("user"))
			assertNotEquals(userId, user.getString("id"));
	}
}
