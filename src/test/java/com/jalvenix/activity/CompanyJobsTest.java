package com.jalvenix.activity;

import static com.jalvenix.activity.ProfileJobsTest.confirm;
import static com.jalvenix.activity.ProfileJobsTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.InitActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.SignedIn;

/**
 * Jobs 8 and 9 from the organization chooser: a second user applies to join the company, or creates
 * a company through the wizard, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	/** A second user, registered and signed in as LoginActivity keeps a user. */
	private static UserProfile signInSecondUser() {
		GroupApi.registerUser("second@example.com", "Second", "secret2", "", "");
		UserProfile user = GroupApi.login("second@example.com", "secret2").getData();
		user.setCompany(null);
		user.setAccount("second@example.com");
		SessionManager.setCurrentUser(user, false);
		return user;
	}

	private static SwitchOrganizationActivity chooser() {
		ActivityLauncher.openSwitchOrganization(RuntimeEnvironment.getApplication(), null, true, false);
		return open(SwitchOrganizationActivity.class, SignedIn.nextStarted());
	}

	/** The names (with the apply state where one shows) of the companies the chooser lists. */
	private static List<String> listed(SwitchOrganizationActivity chooser) {
		ListView list = chooser.findViewById(R.id.organization_list);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView state = row.findViewById(R.id.company_apply_state);
			if (row.findViewById(R.id.company_name) != null)
				shown.add(((TextView) row.findViewById(R.id.company_name)).getText() + (state.getVisibility() == View.VISIBLE ? ":" + state.getText() : ""));
		}
		return shown;
	}

	@Test
	public void secondUserSearchesTheCompanyAndAppliesToJoin() {
		signedIn.register();
		UserProfile second = signInSecondUser();
		SwitchOrganizationActivity chooser = chooser();
		SignedIn.runUntil(() -> chooser.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE);
		assertEquals(new ArrayList<String>(), listed(chooser));

		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent searching = SignedIn.nextStarted();
		SearchOrganizationActivity search = open(SearchOrganizationActivity.class, searching);
		((EditText) search.findViewById(R.id.title_bar_search_edit)).setText("Test");
		search.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ListView found = search.findViewById(R.id.search_list);
		SignedIn.runUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0 && found.getVisibility() == View.VISIBLE);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Test Co", ((TextView) row.findViewById(R.id.company_name)).getText().toString());
		row.findViewById(R.id.company_join_btn).performClick();
		confirm();
		SignedIn.runUntil(search::isFinishing);

		JSONObject apply = signedIn.server.records("apply").get(0);
		assertEquals(second.getId(), apply.getString("user_id"));
		assertEquals(signedIn.company.getString("id"), apply.getString("company_id"));
		assertEquals("我是Second", apply.getString("msg"));
		shadowOf(chooser).receiveResult(searching, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(List.of("Test Co:等待审核"), listed(chooser));

		// The waiting application can be withdrawn from the chooser.
		ListView list = chooser.findViewById(R.id.organization_list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.company_root).performClick();
		confirm();
		SignedIn.runUntil(() -> signedIn.server.records("apply").isEmpty());
		SignedIn.runUntil(() -> listed(chooser).isEmpty());
	}

	@Test
	public void searchLeftWhileItRunsGoesOnWhenTheUserComesBack() {
		signedIn.register();
		signInSecondUser();
		chooser().findViewById(R.id.groups_titlebar_right_btn).performClick();
		ActivityController<SearchOrganizationActivity> screen = Robolectric.buildActivity(SearchOrganizationActivity.class, SignedIn.nextStarted()).setup();
		SearchOrganizationActivity search = screen.get();
		((EditText) search.findViewById(R.id.title_bar_search_edit)).setText("Test");
		search.findViewById(R.id.groups_titlebar_right_btn).performClick();
		// A call comes in before the answer is shown; the user then returns to the search.
		screen.pause().resume();
		ListView found = search.findViewById(R.id.search_list);
		SignedIn.runUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0 && found.getVisibility() == View.VISIBLE);
		assertEquals("Test Co", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.company_name)).getText().toString());
	}

	@Test
	public void secondUserCreatesACompanyThroughTheWizardAndEntersIt() throws Exception {
		signedIn.register();
		UserProfile second = signInSecondUser();
		SwitchOrganizationActivity chooser = chooser();
		chooser.findViewById(R.id.company_btn).performClick();
		RegisterCompanyActivity company = open(RegisterCompanyActivity.class, SignedIn.nextStarted());
		((EditText) company.findViewById(R.id.company_name)).setText("Second Co");
		((LinearLayout) company.findViewById(R.id.company_size_root)).getChildAt(0).findViewById(R.id.root).performClick();
		company.findViewById(R.id.next).performClick();

		CompanyFunctionOptionActivity options = open(CompanyFunctionOptionActivity.class, SignedIn.nextStarted());
		ExpandableListView list = options.findViewById(R.id.function_list);
		list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.right_img_root).performClick();
		options.findViewById(R.id.finish).performClick();
		Intent init = SignedIn.nextStarted();
		assertTrue(init.getBooleanExtra("INTENT_CREATE_COMPANY_KEY", false));

		JSONObject created = signedIn.server.records("company").get(1);
		assertEquals("Second Co", created.getString("company_name"));
		assertEquals(second.getId(), created.getString("creator_uid"));
		assertEquals("1-10", created.getString("level"));
		assertEquals(List.of("1-it"), created.getJSONArray("team"));
		assertEquals(created.getString("id"), UserSession.getCompanyId());
		assertEquals("Second Co", GroupApi.getUserCompanies(second.getId(), "").getData().get(0).getCompany_name());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.valmedor.www", PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(InitActivity.class, init);
		CompanyFunctionFinishActivity finish = open(CompanyFunctionFinishActivity.class, SignedIn.nextStarted());
		assertEquals("Second Co", ((TextView) finish.findViewById(R.id.company_name)).getText().toString());
		finish.findViewById(R.id.company_enter_btn).performClick();
		assertEquals(SmartCoverTabActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());
	}
}
