package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import testsupport.SignedIn;

/**
 * Jobs 58-62: the colleague directory, inviting and adding members, join applications, the
 * departments and the organization, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	/** The views under root that show the text. */
	static ArrayList<View> withText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			found.add(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
		return found;
	}

	/** The row that the list's adapter makes for the item showing the text, or null. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (!withText(row, text).isEmpty())
				return row;
		}
		return null;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Syncs the company until the user is known. */
	private static void sync(String userId) {
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getUserById(userId) != null);
	}

	@Test
	public void job58DirectoryShowsAColleagueWhoseProfileCallsTextsAndChats() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String colleague = GroupApi.registerUser("13800000001", "Colleague", "secret2", "", "").getData().getId();
		String sales = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		GroupApi.addGroupMembers(me.getId(), me.getToken(), sales, colleague);
		sync(colleague);

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		OrganizationActivity directory = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_COLLEAGUE);
		ListView members = (ListView) directory.findViewById(R.id.member_list);
		SignedIn.runUntil(() -> row(members, "Colleague") != null);
		row(members, "Colleague").findViewById(R.id.info_root).performClick();
		UserInfoActivity profile = open(UserInfoActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> ((TextView) profile.findViewById(R.id.user_phone_text)).getText().toString().equals("13800000001"));
		assertEquals("Sales", ((TextView) profile.findViewById(R.id.user_organization)).getText().toString());

		profile.findViewById(R.id.user_phone_root).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent call = SignedIn.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		profile.findViewById(R.id.user_phone_root).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("smsto:13800000001", SignedIn.nextStarted().getDataString());
		profile.findViewById(R.id.user_send_msg_root).performClick();
		Intent chat = SignedIn.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
	}
}
