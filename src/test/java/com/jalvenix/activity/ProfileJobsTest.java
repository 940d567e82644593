package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.PictureCrop;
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

	private JSONObject me() {
		for (JSONObject user : signedIn.server.records("user"))
			if (user.getString("id").equals(UserSession.getCurrentUser().getId()))
				return user;
		return null;
	}

	/** Types the texts into the dialog's entry fields (dialog_edit, dialog_edit2, ...) and confirms. */
	static void enter(String... texts) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		int[] fields = { R.id.dialog_edit, R.id.dialog_edit2, R.id.dialog_edit3 };
		for (int i = 0; i < texts.length; i++)
			((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void bindAVerifiedPhoneAndRefuseAWrongCode() throws Exception {
		mineTab().findViewById(R.id.more_setting_root).performClick();
		open(SettingActivity.class, SignedIn.nextStarted()).findViewById(R.id.setting_profile_root).performClick();
		CompleteContactActivity contacts = open(CompleteContactActivity.class, SignedIn.nextStarted());
		contacts.findViewById(R.id.bind_phone_root).performClick();
		enter("13800000001");
		Intent verifying = SignedIn.nextStarted();
		VerifyPhoneActivity verify = open(VerifyPhoneActivity.class, verifying);
		SignedIn.runUntil(() -> !signedIn.server.records("verify").isEmpty());
		String code = signedIn.server.records("verify").get(0).getString("code");

		((EditText) verify.findViewById(R.id.groups_register_phone_identify_code)).setText(code.equals("000000") ? "111111" : "000000");
		verify.findViewById(R.id.groups_register_phone_next).performClick();
		SignedIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "短信验证码失效，需要重新获取。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());

		((EditText) verify.findViewById(R.id.groups_register_phone_identify_code)).setText(code);
		verify.findViewById(R.id.groups_register_phone_next).performClick();
		SignedIn.runUntil(() -> shadowOf(verify).getResultCode() == Activity.RESULT_OK);
		shadowOf(contacts).receiveResult(verifying, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
		SignedIn.runUntil(() -> "13800000001".equals(((TextView) contacts.findViewById(R.id.bind_phone_hint)).getText().toString()));
		JSONObject contact = signedIn.server.records("contact").get(0);
		assertEquals("13800000001", contact.getString("contact"));
		assertEquals(UserSession.getCurrentUser().getId(), contact.getString("user_id"));
		assertEquals("13800000001", UserSession.getCurrentUser().getPhones().get(0));
	}

	@Test
	public void editNameAndAvatarAndChangePassword() throws Exception {
		mineTab().findViewById(R.id.more_setting_root).performClick();
		SettingActivity settings = open(SettingActivity.class, SignedIn.nextStarted());
		settings.findViewById(R.id.setting_info_root).performClick();
		SettingUserDetailActivity detail = open(SettingUserDetailActivity.class, SignedIn.nextStarted());
		detail.findViewById(R.id.setting_user_nickname_root).performClick();
		enter("Renamed");
		SignedIn.runUntil(() -> "Renamed".equals(GroupDataService.getInstance().getUserById(me().getString("id")).getNickname()));
		assertEquals("Renamed", me().getString("nickname"));

		PictureCrop.choose(detail, R.id.setting_user_avatar_root, new File(GroupsHelper.getImageCachePath("picked.jpg")));
		SignedIn.runUntil(() -> me().getString("avatar") != null);
		assertEquals(signedIn.server.url() + "files/" + signedIn.server.records("file").get(0).getString("id"), me().getString("avatar"));

		settings.findViewById(R.id.setting_psw_root).performClick();
		enter("wrong1", "newpass1", "newpass1");
		SignedIn.runUntil(() -> "修改密码失败".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.setting_psw_root).performClick();
		enter(signedIn.password, "newpass1", "newpass1");
		SignedIn.runUntil(() -> "修改密码成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("TRUE", GroupApi.login(signedIn.account, "newpass1").getResult());
		assertEquals("60003", GroupApi.login(signedIn.account, signedIn.password).getErrorcode());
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
