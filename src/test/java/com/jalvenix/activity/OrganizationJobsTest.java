package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import testsupport.PictureCrop;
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

	/** The cell of the grid that shows the text. */
	static View cell(ViewGroup grid, String text) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (!withText(grid.getChildAt(i), text).isEmpty())
				return grid.getChildAt(i);
		throw new AssertionError("no cell " + text);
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

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next screen that the app starts, as the given type. */
	static <T extends Activity> T next(Class<T> type) {
		return open(type, SignedIn.nextStarted());
	}

	/** Taps the row of the group in a department tree. */
	private static void tap(ListView tree, String groupId) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			if (tree.getAdapter().getItem(i) instanceof GroupInfo && ((GroupInfo) tree.getAdapter().getItem(i)).getGroup_id().equals(groupId)) {
				tree.performItemClick(null, i, i);
				return;
			}
		}
		fail("no row for " + groupId);
	}

	/** Taps the row of the user in a department tree, opening the departments until it shows. */
	private static void tapUser(ListView tree, String userId) {
		for (int round = 0; round < 5; round++) {
			for (int i = 0; i < tree.getAdapter().getCount(); i++) {
				Object item = tree.getAdapter().getItem(i);
				if (item instanceof GroupUser && ((GroupUser) item).getUser_id().equals(userId)) {
					tree.performItemClick(null, i, i);
					return;
				}
			}
			for (int i = tree.getAdapter().getCount() - 1; i >= 0; i--)
				if (tree.getAdapter().getItem(i) instanceof GroupInfo)
					tree.performItemClick(null, i, i);
		}
		fail("no row for " + userId);
	}

	/** Confirms the dialog on top, first typing the text into its entry field when given. */
	static void confirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) dialog.findViewById(R.id.dialog_edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The stored record of the collection whose field holds the value, or null. */
	private JSONObject stored(String collection, String field, String value) {
		for (JSONObject record : signedIn.server.records(collection))
			if (value.equals(record.getString(field)))
				return record;
		return null;
	}

	/** The user ids of the stored group's members (read under the server's lock, as it answers). */
	private String members(String groupId) {
		ArrayList<String> ids = new ArrayList<String>();
		synchronized (signedIn.server) {
			for (Object user : stored("group", "group_id", groupId).getJSONArray("group_users"))
				ids.add(((JSONObject) user).getString("user_id") + ":" + ((JSONObject) user).getString("user_role"));
		}
		return ids.toString();
	}

	/** Runs the company sync to its end; the user must then be known. */
	private static void sync(String userId) {
		boolean[] done = { false };
		GroupDataService.getInstance().createSyncTask(new TaskListener() {
			public void onStart() {}

			public void onResult(BaseContent result) {
				done[0] = true;
			}
		}).executeTask();
		SignedIn.runUntil(() -> done[0]);
		assertNotNull(GroupDataService.getInstance().getUserById(userId));
	}

	@Test
	public void job58DirectoryShowsAColleagueWhoseProfileCallsTextsMailsAndChats() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String colleague = GroupApi.registerUser("13800000001", "Colleague", "secret2", "", "").getData().getId();
		String sales = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		GroupApi.addGroupMembers(me.getId(), me.getToken(), sales, colleague, false);
		GroupApi.addContact(colleague, "", "colleague@example.com", "email");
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
		profile.findViewById(R.id.user_mail_root).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent mail = SignedIn.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "colleague@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		profile.findViewById(R.id.user_send_msg_root).performClick();
		Intent chat = SignedIn.nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
	}
	@Test
	public void job61DepartmentIsCreatedRenamedPicturedManagedAndDissolved() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String company = me.getCom_info().getId();
		String colleague = GroupApi.registerUser("13800000002", "Colleague", "secret2", "", "").getData().getId();
		sync(me.getId());

		// The directory's menu: a new department under the company, chosen in the tree.
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		OrganizationActivity directory = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_COLLEAGUE);
		directory.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		CreateDepartmentActivity create = next(CreateDepartmentActivity.class);
		create.findViewById(R.id.create_department_parent_root).performClick();
		Intent choose = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = open(ChooseOrganizationActivity.class, choose);
		tap((ListView) chooser.findViewById(R.id.tree), company);
		shadowOf(create).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		((EditText) create.findViewById(R.id.department_name_edit)).setText("Sales");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingGroupsActivity settings = next(SettingGroupsActivity.class);
		String sales = settings.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		assertEquals(company, stored("group", "group_id", sales).getString("parent_id"));
		assertEquals("Sales", GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(sales).getGroup_name());

		// Its detail settings: renamed, a picture, the colleague made its manager, then dissolved.
		GroupApi.addGroupMembers(me.getId(), me.getToken(), sales, colleague, false);
		sync(colleague);
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingGroupDetailActivity detail = next(SettingGroupDetailActivity.class);
		detail.findViewById(R.id.setting_groups_ajust_name_root).performClick();
		confirm("Sales HQ");
		SignedIn.runUntil(() -> "Sales HQ".equals(stored("group", "group_id", sales).getString("group_name")));
		PictureCrop.choose(detail, R.id.setting_groups_ajust_pic_root, new File(GroupsHelper.getImageCachePath("picked.jpg")));
		SignedIn.runUntil(() -> !GroupDataService.getInstance().findGroupInfo(sales).getGroup_pic().isEmpty());
		assertEquals(GroupDataService.getInstance().findGroupInfo(sales).getGroup_pic(), stored("group", "group_id", sales).getString("group_pic"));
		detail.findViewById(R.id.setting_groups_ajust_owner_root).performClick();
		GroupMemberManageActivity manage = next(GroupMemberManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.member_list);
		SignedIn.runUntil(() -> row(list, "Colleague") != null);
		row(list, "Colleague").findViewById(R.id.contact_icon_set_admin).performClick();
		confirm(null);
		SignedIn.runUntil(() -> members(sales).contains(colleague + ":2"));
		detail.findViewById(R.id.setting_groups_disband_root).performClick();
		confirm(null);
		SignedIn.runUntil(() -> stored("group", "group_id", sales) == null);
		assertNull(GroupDataService.getInstance().findGroupInfo(sales));
	}
	@Test
	public void job62OrganizationGetsANameLogoManagerInvitePolicyCouponMessageSettingAndAgent() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String company = me.getCom_info().getId();
		String colleague = GroupApi.registerUser("colleague@example.com", "Colleague", "secret2", "", "").getData().getId();
		GroupApi.addGroupMembers(me.getId(), me.getToken(), company, colleague, false);
		sync(colleague);
		signedIn.server.store("coupon", new JSONObject().fluentPut("code", "SPRING").fluentPut("fee", "100").fluentPut("add_days", "30"));
		signedIn.server.store("agent", new JSONObject().fluentPut("code", "AG1").fluentPut("title", "Agent One").fluentPut("contact_name", "Ann"));

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		HomeMoreActivity mine = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_MINE);
		mine.findViewById(R.id.more_company_admin_setting_root).performClick();
		OrganizationManageActivity manage = next(OrganizationManageActivity.class);
		manage.findViewById(R.id.organization_name_root).performClick();
		confirm("New Co");
		SignedIn.runUntil(() -> "New Co".equals(((TextView) manage.findViewById(R.id.organization_name)).getText().toString()));
		assertEquals("New Co", stored("company", "id", company).getString("company_name"));
		PictureCrop.choose(manage, R.id.organization_pic_root, new File(GroupsHelper.getImageCachePath("picked.jpg")));
		SignedIn.runUntil(() -> !me.getCom_info().getCompany_logo().isEmpty());
		assertEquals(me.getCom_info().getCompany_logo(), stored("company", "id", company).getString("company_logo"));

		// A second manager, chosen among the members.
		cell((ViewGroup) manage.findViewById(R.id.organization_manager_people_root), "添加").performClick();
		ChooseOrganizationActivity chooser = next(ChooseOrganizationActivity.class);
		tapUser((ListView) chooser.findViewById(R.id.tree), colleague);
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> me.isOrganizationManager(colleague));
		assertTrue(stored("company", "id", company).getJSONArray("managers").contains(colleague));

		// Only managers may invite; then a CRM coupon, message transfer off and an agent.
		manage.findViewById(R.id.organization_invite_enable_root).performClick();
		SignedIn.runUntil(() -> me.getCom_info().getExt_config() != null && me.getCom_info().getExt_config().getCan_invite().equals("0"));
		assertEquals("0", stored("company", "id", company).getJSONObject("ext_config").getString("can_invite"));
		manage.findViewById(R.id.organization_coupon_root).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm("SPRING");
		SignedIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("确定使用"));
		confirm(null);
		SignedIn.runUntil(() -> me.getId().equals(stored("coupon", "code", "SPRING").getString("user_id")));
		assertEquals("crm", stored("coupon", "code", "SPRING").getString("coupon_type"));
		manage.findViewById(R.id.organization_msg_setting_root).performClick();
		SettingMessageActivity messages = next(SettingMessageActivity.class);
		messages.findViewById(R.id.setting_msg_task_root).performClick();
		SignedIn.runUntil(() -> "1".equals(stored("company", "id", company).getJSONObject("ext_config").getString("disable_trans")));
		manage.findViewById(R.id.organization_set_agent_root).performClick();
		SettingAgentSearchActivity search = next(SettingAgentSearchActivity.class);
		((EditText) search.findViewById(R.id.agent_name_edit)).setText("AG1");
		search.findViewById(R.id.setting_agent_next_btn).performClick();
		SettingAgentInfoActivity agent = next(SettingAgentInfoActivity.class);
		assertEquals("Agent One", ((TextView) agent.findViewById(R.id.agent_name)).getText().toString());
		agent.findViewById(R.id.setting_agent_confirm_btn).performClick();
		SignedIn.runUntil(() -> stored("company", "id", company).getJSONObject("agent") != null);
		assertEquals("AG1", me.getCom_info().getAgent().getCode());
	}
	@Test
	public void job60JoinApplicationIsApprovedIntoTheUnassignedDepartment() {
		UserProfile me = UserSession.getCurrentUser();
		String applicant = GroupApi.registerUser("applicant@example.com", "Applicant", "secret3", "", "").getData().getId();
		GroupApi.userApply(applicant, "", me.getCom_info().getId(), "Hello");
		sync(me.getId());

		ActivityLauncher.openManageJoinOrganization(Robolectric.buildActivity(SmartCoverActivity.class).get());
		ManageJoinOrganizationActivity applications = next(ManageJoinOrganizationActivity.class);
		ListView list = (ListView) applications.findViewById(R.id.join_list);
		SignedIn.runUntil(() -> row(list, "Applicant申请加入  Hello") != null);
		row(list, "Applicant申请加入  Hello").findViewById(R.id.apply_approve_btn).performClick();
		SignedIn.runUntil(() -> row(list, "已同意") != null);
		GroupInfo unassigned = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment();
		assertNotNull(unassigned.getUser(applicant));
		assertTrue(members(unassigned.getGroup_id()).contains(applicant + ":0"));
		assertEquals("2", stored("apply", "user_id", applicant).getString("state"));
	}

	@Test
	public void anApplicationAnotherManagerDecidedMeanwhileShowsTheirDecision() {
		UserProfile me = UserSession.getCurrentUser();
		String applicant = GroupApi.registerUser("applicant@example.com", "Applicant", "secret3", "", "").getData().getId();
		GroupApi.userApply(applicant, "", me.getCom_info().getId(), "");
		sync(me.getId());
		ActivityLauncher.openManageJoinOrganization(Robolectric.buildActivity(SmartCoverActivity.class).get());
		ManageJoinOrganizationActivity applications = next(ManageJoinOrganizationActivity.class);
		ListView list = (ListView) applications.findViewById(R.id.join_list);
		SignedIn.runUntil(() -> row(list, "Applicant申请加入") != null);

		GroupApi.approveJoin(stored("apply", "user_id", applicant).getString("id"), "another-manager", "", "0");
		row(list, "Applicant申请加入").findViewById(R.id.apply_approve_btn).performClick();
		SignedIn.runUntil(() -> row(list, "其他管理员已拒绝") != null);
		assertEquals("其他管理员已拒绝", ShadowToast.getTextOfLatestToast());
		assertNull(GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getUser(applicant));
	}
	@Test
	public void job59MembersAreInvitedByLinkFoundBySearchAndAddedByPhone() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String outsider = GroupApi.registerUser("13800000003", "Outsider", "secret3", "", "").getData().getId();
		sync(me.getId());
		String unassigned = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getGroup_id();

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		OrganizationActivity directory = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_COLLEAGUE);
		directory.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AddContactOrMemberActivity add = next(AddContactOrMemberActivity.class);
		add.findViewById(R.id.option_link).performClick();
		Intent link = SignedIn.nextStarted();
		assertEquals(InviteLinkActivity.class.getName(), link.getComponent().getClassName());
		assertEquals(unassigned, link.getStringExtra("INTENT_GROUP_ID_KEY"));
		assertEquals(signedIn.server.records("invite").get(0).getString("invite_url"), link.getStringExtra("INTENT_INVITE_URL_KEY"));

		// A registered user found by phone number joins the company.
		add.findViewById(R.id.option_search).performClick();
		SearchRegisterUserActivity search = next(SearchRegisterUserActivity.class);
		((EditText) search.findViewById(R.id.title_bar_search_edit)).setText("13800000003");
		search.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ListView results = (ListView) search.findViewById(R.id.search_list);
		SignedIn.runUntil(() -> row(results, "Outsider") != null);
		row(results, "Outsider").findViewById(R.id.contact_invite_btn).performClick();
		SignedIn.runUntil(() -> members(unassigned).contains(outsider + ":0"));
		assertNotNull(GroupDataService.getInstance().findGroupUser(unassigned, outsider));

		// Someone new, by name and phone number, into the chosen department.
		add.findViewById(R.id.option_choose_group).performClick();
		Intent choose = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = open(ChooseOrganizationActivity.class, choose);
		tap((ListView) chooser.findViewById(R.id.tree), unassigned);
		shadowOf(add).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		add.findViewById(R.id.option_input).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("Newcomer");
		((EditText) dialog.findViewById(R.id.dialog_edit2)).setText("13800000004");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(() -> stored("user", "account", "13800000004") != null);
		String newcomer = stored("user", "account", "13800000004").getString("id");
		assertEquals("Newcomer", stored("user", "id", newcomer).getString("nickname"));
		SignedIn.runUntil(() -> GroupDataService.getInstance().findGroupUser(unassigned, newcomer) != null);
		assertTrue(members(unassigned).contains(newcomer + ":0"));
	}
	/** Signs another user in, who chooses the company in the organization chooser, as the sign-in screens do. */
	private static UserProfile signInAs(String account, String password) {
		UserProfile user = GroupApi.login(account, password).getData();
		user.setAccount(account);
		user.setCompany(null);
		SessionManager.setCurrentUser(user, false);
		ActivityLauncher.openSwitchOrganization(RuntimeEnvironment.getApplication(), null, true, false);
		ListView companies = (ListView) next(SwitchOrganizationActivity.class).findViewById(R.id.organization_list);
		SignedIn.runUntil(() -> row(companies, "Test Co") != null);
		row(companies, "Test Co").findViewById(R.id.company_root).performClick();
		assertEquals(SmartCoverTabActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());
		return user;
	}

	@Test
	public void onlyManagersMayCreateOrChangeDepartments() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String colleague = GroupApi.registerUser("colleague@example.com", "Colleague", "secret2", "", "").getData().getId();
		String sales = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		GroupApi.addGroupMembers(me.getId(), me.getToken(), sales, colleague, false);
		signInAs("colleague@example.com", "secret2");
		sync(colleague);

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		OrganizationActivity directory = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_COLLEAGUE);
		directory.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(directory.getString(R.string.add_new_group_fail_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ActivityLauncher.openGroupManage(directory, sales);
		SettingGroupDetailActivity detail = next(SettingGroupDetailActivity.class);
		assertEquals(View.GONE, detail.findViewById(R.id.setting_groups_ajust_name_root).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.setting_groups_disband_root).getVisibility());
		assertFalse(detail.findViewById(R.id.setting_groups_ajust_owner_root).isEnabled());
	}

	@Test
	public void aMemberMovedToAnotherDepartmentShowsThereOnly() throws Exception {
		UserProfile me = UserSession.getCurrentUser();
		String colleague = GroupApi.registerUser("colleague@example.com", "Colleague", "secret2", "", "").getData().getId();
		GroupApi.addGroupMembers(me.getId(), me.getToken(), me.getCom_info().getId(), colleague, false);
		String sales = GroupApi.createGroup(me.getId(), me.getToken(), me.getCom_info().getId(), "Sales").getData().getGroup_id();
		sync(colleague);
		String unassigned = GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getGroup_id();

		Activity from = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openUserInfo(from, GroupDataService.getInstance().getUserById(colleague));
		UserInfoActivity profile = next(UserInfoActivity.class);
		profile.findViewById(R.id.user_info_view).performClick();
		SettingUserDetailActivity settings = next(SettingUserDetailActivity.class);
		settings.findViewById(R.id.setting_user_belong_dep_root).performClick();
		ChooseOrganizationActivity chooser = next(ChooseOrganizationActivity.class);
		tap((ListView) chooser.findViewById(R.id.tree), sales);
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(sales).getUser(colleague) != null);
		assertEquals("[" + colleague + ":0]", members(sales));
		assertFalse(members(unassigned).contains(colleague));
		sync(colleague);
		assertNotNull(GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(sales).getUser(colleague));
		assertNull(GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getUser(colleague));
	}
}
