package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TitleBarMenu.pickMenu;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.fragment.FlowListApprovalFragment2;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.List;

import testsupport.SignedIn;

/**
 * Jobs 38-40: submitting an approval request, reviewing it, and the company's approval settings,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();
	private String boss;

	@Before
	public void colleagueInTheCompany() {
		boss = GroupApi.registerUser("boss@example.com", "Boss", "secret2", "", "").getData().getId();
		GroupApi.addGroupMembers("", "", UserSession.getCurrentUser().getCom_info().getId(), boss, false);
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getUserById(boss) != null);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Picks the user in the organization chooser that the intent opens and confirms. */
	private static ChooseOrganizationActivity pick(Intent intent, String userId) {
		ChooseOrganizationActivity chooser = open(ChooseOrganizationActivity.class, intent);
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		int row = 0;
		while (!(tree.getAdapter().getItem(row) instanceof GroupUser && ((GroupUser) tree.getAdapter().getItem(row)).getUser_id().equals(userId)))
			row++;
		tree.performItemClick(null, row, row);
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		return chooser;
	}

	/** Taps the row of the form and idles until its picker or input shows. */
	private static void tapRow(Activity screen, int row) {
		((ViewGroup) screen.findViewById(row)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Confirms the dialog on top and lets it close. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job38LeaveAndBusinessTripRequestsGoToTheSetApprover() {
		String company = UserSession.getCurrentUser().getCom_info().getId();
		// The leave approvers as job 40 sets them, and the company's approval types.
		GroupApi.storeDataByJson("", "", company, "{data:[{type:'1',list:[{user_id:'" + boss + "'}]},{type:'3',list:[{user_id:'" + boss + "'}]}]}", "shenpi_custom", "");
		signedIn.server.store("flow_type", new JSONObject().fluentPut("name", "Leave").fluentPut("flow_type", "1").fluentPut("category_id", "1").fluentPut("category_name", "Attendance"));
		signedIn.server.store("flow_type", new JSONObject().fluentPut("name", "Trip").fluentPut("flow_type", "3").fluentPut("category_id", "1").fluentPut("category_name", "Attendance"));

		FlowListActivity flows = Robolectric.buildActivity(FlowListActivity.class).setup().get();
		flows.findViewById(R.id.flow_list_bottom).performClick();
		ApplicationTemplateActivity templates = open(ApplicationTemplateActivity.class, SignedIn.nextStarted());
		ListView categories = (ListView) templates.findViewById(R.id.catagory_list);
		SignedIn.runUntil(() -> categories.getAdapter().getCount() == 2 && GroupDataService.getInstance().getApproverItemList("1") != null);
		categories.getAdapter().getView(0, null, categories).findViewById(R.id.config_root).performClick();
		categories.getAdapter().getView(0, null, categories).findViewById(R.id.config_root).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateApplicationActivity create = open(CreateApplicationActivity.class, createIntent);
		assertEquals("[" + boss + "]", create.getApproverIdList().toString());
		tapRow(create, R.id.setting_type);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tapRow(create, R.id.setting_days);
		((EditText) create.findViewById(R.id.setting_days).findViewById(R.id.setting_edit)).setText("1.5");
		tapRow(create, R.id.setting_start_date);
		confirm();
		tapRow(create, R.id.setting_end_date);
		confirm();
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(create::isFinishing);
		assertEquals(53, shadowOf(create).getResultCode());
		JSONObject request = signedIn.server.records("flow").get(0);
		assertEquals("1", request.getString("flow_type"));
		assertEquals("2", request.getJSONObject("item").getString("subtype"));
		assertEquals("1.5", request.getJSONObject("item").getString("duration"));
		assertEquals(boss, request.getString("cur_apr_uid"));
		assertEquals("0", request.getString("flow_status"));

		// A business trip (second of all types): leaving and coming back, each a date and a place, and one destination.
		categories.getAdapter().getView(1, null, categories).findViewById(R.id.config_root).performClick();
		CreateApplicationActivity trip = open(CreateApplicationActivity.class, SignedIn.nextStarted());
		for (int part : new int[] { R.id.setting_travel_start, R.id.setting_travel_end, R.id.setting_travel_place_root }) {
			((ViewGroup) trip.findViewById(part).findViewById(R.id.setting_1)).getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			confirm();
			((EditText) trip.findViewById(part).findViewById(R.id.setting_2).findViewById(R.id.setting_edit)).setText("Xi'an");
		}
		trip.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(trip::isFinishing);
		JSONObject travel = signedIn.server.records("flow").get(1);
		assertEquals("3", travel.getString("flow_type"));
		assertEquals("Xi'an Xi'an Xi'an", travel.getJSONObject("item").getString("startloc") + " " + travel.getJSONObject("item").getString("backloc")
				+ " " + travel.getJSONObject("item").getJSONArray("dsts").getJSONObject(0).getString("name"));
	}

	@Test
	public void templateFormRefusesAnEmptyRequiredField() {
		signedIn.server.store("flow_type", JSON.parseObject("{name:'Expense',flow_type:'8',category_id:'-1',value:{custom_shen_pi_ren:[{user_id:'" + boss + "'}],"
				+ "custom_items:[{name:'Amount',is_option:'0',value:{type:'1'}},{name:'Note',is_option:'1',value:{type:'2'}}]}}"));
		FlowListActivity flows = Robolectric.buildActivity(FlowListActivity.class).setup().get();
		flows.findViewById(R.id.flow_list_bottom).performClick();
		ApplicationTemplateActivity templates = open(ApplicationTemplateActivity.class, SignedIn.nextStarted());
		ListView categories = (ListView) templates.findViewById(R.id.catagory_list);
		SignedIn.runUntil(() -> categories.getAdapter().getCount() == 2);
		categories.getAdapter().getView(1, null, categories).findViewById(R.id.config_root).performClick();
		categories.getAdapter().getView(0, null, categories).findViewById(R.id.config_root).performClick();
		CreateApplicationActivity create = open(CreateApplicationActivity.class, SignedIn.nextStarted());
		assertEquals("[" + boss + "]", create.getApproverIdList().toString());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请填写\"Amount\"", ShadowToast.getTextOfLatestToast());
		ViewGroup form = (ViewGroup) create.findViewById(R.id.content_root);
		((EditText) form.getChildAt(0).findViewById(R.id.setting_edit)).setText("120");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(create::isFinishing);
		JSONObject request = signedIn.server.records("flow").get(0);
		assertEquals("8", request.getString("flow_type"));
		assertEquals("Expense", request.getString("flow_title"));
		assertEquals("120", request.getJSONArray("custom_items").getJSONObject(0).getJSONObject("value").getString("value"));
		assertEquals(boss, request.getString("cur_apr_uid"));
	}

	/** A leave request of the requester's, as CreateApplicationActivity posts it, for the approvers in turn. */
	private JSONObject leaveRequest(String requester, String... approvers) {
		GroupApi.submitFlowInfo(requester, "", "1", "{content:'Dentist'}", "{subtype:'2',duration:'1',stime:'2031-05-06 00:00:00',etime:'2031-05-06 00:00:00'}", "",
				JSON.toJSONString(approvers), "[]", "");
		List<JSONObject> requests = signedIn.server.records("flow");
		return requests.get(requests.size() - 1);
	}

	/** The request as the detail screen opens it from the list of what waits for the user. */
	private ApplicationDetailActivity openFromApprovalList() {
		ActivityLauncher.openFlowList(Robolectric.buildActivity(Activity.class).get(), true, false);
		FlowListActivity flows = open(FlowListActivity.class, SignedIn.nextStarted());
		ListView list = (ListView) flows.findViewById(R.id.approval_list);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		SignedIn.runUntil(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, list);
		assertEquals("等待你审批", ((TextView) row.findViewById(R.id.flow_list_approval_status)).getText().toString());
		row.findViewById(R.id.flipper_root).performClick();
		ApplicationDetailActivity detail = open(ApplicationDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> detail.findViewById(R.id.approver_operate_root) != null);
		return detail;
	}

	@Test
	public void job39ApproverAgreesAndTheRequestMovesToTheNextApprover() {
		String carol = GroupApi.registerUser("carol@example.com", "Carol", "secret3", "", "").getData().getId();
		// A request on a template's form (type 8), as ApplicationConfigFragment posts it.
		GroupApi.submitCustomItems(carol, "", "[{name:'Amount',is_option:'0',value:{type:'1',value:'120',value_name:'120'}}]",
				JSON.toJSONString(List.of(UserSession.getUserId(), boss)), "[]", "t1", "Expense");
		JSONObject request = signedIn.server.records("flow").get(0);
		ApplicationDetailActivity detail = openFromApprovalList();
		assertFalse(OrganizationJobsTest.withText(detail.getWindow().getDecorView(), "120").isEmpty());
		((EditText) detail.findViewById(R.id.approver_operate_edit)).setText("Get well");
		detail.findViewById(R.id.approver_operate_agree).performClick();
		confirm();
		SignedIn.runUntil(() -> "1".equals(request.getJSONArray("aprs_info").getJSONObject(0).getString("status")));
		assertEquals("Get well", request.getJSONArray("aprs_info").getJSONObject(0).getString("desc"));
		assertEquals(boss, request.getString("cur_apr_uid"));
		assertEquals("0", request.getString("flow_status"));
		SignedIn.runUntil(() -> shadowOf(detail).getResultCode() == 53);
		assertEquals("Tester同意", ((TextView) detail.findViewById(R.id.approver_result)).getText().toString());
	}

	@Test
	public void followerFindsTheRequestAndUnfollowsIt() {
		String carol = GroupApi.registerUser("carol@example.com", "Carol", "secret3", "", "").getData().getId();
		GroupApi.submitFlowInfo(carol, "", "1", "{content:'Dentist'}", "{subtype:'2',duration:'1'}", "", "[\"" + boss + "\"]", "[\"" + UserSession.getUserId() + "\"]", "");
		JSONObject request = signedIn.server.records("flow").get(0);
		FlowListActivity flows = Robolectric.buildActivity(FlowListActivity.class).setup().get();
		flows.selectTab(2);
		SignedIn.runUntil(() -> flows.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FlowListApprovalFragment2 && f.getView() != null));
		ListView list = (ListView) flows.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FlowListApprovalFragment2).findFirst().get()
				.getView().findViewById(R.id.approval_list);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		SignedIn.runUntil(() -> rows.getCount() == 1);
		rows.getView(0, null, list).findViewById(R.id.flipper_root).performClick();
		ApplicationDetailActivity detail = open(ApplicationDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> detail.findViewById(R.id.groups_titlebar_right_btn).getVisibility() == View.VISIBLE);
		pickMenu(detail, "取消关注");
		confirm();
		SignedIn.runUntil(() -> request.getJSONArray("follower_uids").isEmpty());
	}

	@Test
	public void rejectingEndsTheRequestBeforeTheLaterApprovers() {
		String carol = GroupApi.registerUser("carol@example.com", "Carol", "secret3", "", "").getData().getId();
		JSONObject request = leaveRequest(carol, UserSession.getUserId(), boss);
		ApplicationDetailActivity detail = openFromApprovalList();
		ActivityLauncher.openApplicationDetail(detail, request.getString("flow_id"));
		ApplicationDetailActivity stale = open(ApplicationDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> stale.findViewById(R.id.approver_operate_agree) != null);
		detail.findViewById(R.id.approver_operate_decline).performClick();
		confirm();
		SignedIn.runUntil(() -> "2".equals(request.getString("flow_status")));
		// A screen opened before the rejection is refused when it agrees, and says so.
		stale.findViewById(R.id.approver_operate_agree).performClick();
		confirm();
		SignedIn.runUntil(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", request.getString("flow_status"));
		assertEquals("", request.getString("cur_apr_uid"));
		assertEquals("0", request.getJSONArray("aprs_info").getJSONObject(1).getString("status"));
		SignedIn.runUntil(() -> detail.findViewById(R.id.application_state_img).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.approver_operate_root).getVisibility());
	}

	@Test
	public void requesterRecallsAndDeletesAPassedRequestIsSavedAsPdfAndCommented() throws Exception {
		JSONObject recalled = leaveRequest(UserSession.getUserId(), boss);
		ActivityLauncher.openApplicationDetail(Robolectric.buildActivity(Activity.class).get(), recalled.getString("flow_id"));
		ApplicationDetailActivity detail = open(ApplicationDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> detail.findViewById(R.id.groups_titlebar_right_btn).getVisibility() == View.VISIBLE);
		pickMenu(detail, "撤回");
		confirm();
		SignedIn.runUntil(() -> "5".equals(recalled.getString("flow_status")));
		pickMenu(detail, "删除");
		confirm();
		SignedIn.runUntil(detail::isFinishing);
		assertTrue(signedIn.server.records("flow").isEmpty());

		JSONObject passed = leaveRequest(UserSession.getUserId(), boss);
		GroupApi.submitApproval(boss, "", passed.getString("flow_id"), "1", "", "Fine", "");
		assertEquals("1", passed.getString("flow_status"));
		ActivityLauncher.openApplicationDetail(detail, passed.getString("flow_id"));
		ApplicationDetailActivity passedDetail = open(ApplicationDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> passedDetail.findViewById(R.id.application_state_img).getVisibility() == View.VISIBLE);
		GlobalDefine.createLocalDirs(); // the app's folders, as the start screen makes them
		pickMenu(passedDetail, "保存为PDF");
		SignedIn.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存到"));
		File pdf = new File(ShadowToast.getTextOfLatestToast().toString().substring(4));
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("(Approver Boss: 1 Fine) '"));

		passedDetail.findViewById(R.id.application_detail_bottom).performClick();
		((EditText) passedDetail.findViewById(R.id.groups_chat_edittext)).setText("Thanks");
		passedDetail.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("comment").isEmpty());
		assertEquals(passed.getString("flow_id"), signedIn.server.records("comment").get(0).getString("flow_id"));
		assertEquals("Thanks", signedIn.server.records("comment").get(0).getString("content"));
	}

	@Test
	public void job40ManagerSetsTheLeaveApprovers() {
		FlowListActivity flows = Robolectric.buildActivity(FlowListActivity.class).setup().get();
		flows.findViewById(R.id.groups_titlebar_right_btn).performClick();
		FlowListSettingActivity settings = open(FlowListSettingActivity.class, SignedIn.nextStarted());
		settings.findViewById(R.id.setting_leave_root).performClick();
		SettingApplicationActivity leave = open(SettingApplicationActivity.class, SignedIn.nextStarted());
		leave.findViewById(R.id.add_approver_root).performClick();
		Intent chooserIntent = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = pick(chooserIntent, boss);
		shadowOf(leave).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		leave.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(leave::isFinishing);
		JSONObject setting = signedIn.server.records("app_setting").get(0);
		assertEquals("shenpi_custom", setting.getString("type"));
		JSONObject leaveApprovers = setting.getJSONObject("content").getJSONArray("data").getJSONObject(0);
		assertEquals("1", leaveApprovers.getString("type"));
		assertEquals(boss, leaveApprovers.getJSONArray("list").getJSONObject(0).getString("user_id"));
	}
}
