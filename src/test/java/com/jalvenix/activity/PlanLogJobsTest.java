package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.SignedIn;

/**
 * Jobs 52-53: work plans (list, create, tree, detail, status and actions) and the daily log
 * (write, read, like, comment), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanLogJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	static <T extends Activity> T open(Class<T> type) {
		return AnnouncementJobsTest.open(type, SignedIn.nextStarted());
	}

	/** Taps the named entry of the choice dialog on top. */
	static void choose(String name) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.filter_lsitview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.item_name);
			if (row.getText().toString().equals(name)) {
				row.performClick();
				return;
			}
		}
		fail("no choice " + name);
	}

	/** Confirms the date picker on top at the date it offers (today). */
	static void pickToday() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void job52CreatePlanSeeItInTheListTreeAndDetailThenCompleteItsActionAndItself() {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		ActivityLauncher.openWorkPlanList(tabs);
		WorkPlanListActivity plans = open(WorkPlanListActivity.class);
		plans.findViewById(R.id.create_plan_btn).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateWorkplanActivity create = AnnouncementJobsTest.open(CreateWorkplanActivity.class, createIntent);
		create.findViewById(R.id.plan_type_root).performClick();
		choose("自定义");
		create.findViewById(R.id.time_text).performClick();
		pickToday();
		create.findViewById(R.id.time_end).performClick();
		pickToday();
		((EditText) create.findViewById(R.id.title_text)).setText("Q4 launch");
		create.findViewById(R.id.add_action).performClick();
		((EditText) create.findViewById(R.id.action_content)).setText("Book the hall");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("work_plan").isEmpty());
		JSONObject stored = signedIn.server.records("work_plan").get(0);
		assertEquals("Q4 launch", stored.getString("plan_name"));
		assertEquals(UserSession.getUserId(), stored.getString("user_id"));
		assertEquals("custom", stored.getJSONObject("time").getString("type"));
		assertEquals("Book the hall", stored.getJSONArray("actions").getJSONObject(0).getString("content"));
		SignedIn.runUntil(create::isFinishing);

		// The ongoing tab lists it; its tree and its detail open from there.
		shadowOf(plans).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		ListView list = plans.findViewById(R.id.plan_list);
		SignedIn.runUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Q4 launch", ((TextView) row.findViewById(R.id.plan_title)).getText().toString());
		assertEquals("进行中", ((TextView) row.findViewById(R.id.plan_status)).getText().toString());
		row.findViewById(R.id.item_root).performClick();
		PlanTreeActivity tree = open(PlanTreeActivity.class);
		ListView nodes = tree.findViewById(R.id.tree_list);
		SignedIn.runUntil(() -> nodes.getAdapter().getCount() == 1 && ((TextView) nodes.getAdapter().getView(0, null, nodes).findViewById(R.id.tree_item_name)).getText().length() > 0);
		nodes.getAdapter().getView(0, null, nodes).findViewById(R.id.tree_content_root).performClick();
		PlanDetailActivity detail = open(PlanDetailActivity.class);
		SignedIn.runUntil(() -> text(detail, R.id.plan_title).equals("Q4 launch"));

		// The action is done, with a word on how.
		assertEquals("Book the hall", text(detail, R.id.action_content));
		detail.findViewById(R.id.plan_action_child).findViewById(R.id.item_root).performClick();
		Intent actionIntent = SignedIn.nextStarted();
		PlanActionEditActivity action = AnnouncementJobsTest.open(PlanActionEditActivity.class, actionIntent);
		action.findViewById(R.id.plan_owner_root).performClick();
		choose("已完成");
		action.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertFalse(action.isFinishing());
		((EditText) action.findViewById(R.id.plan_explan_text)).setText("Booked for Friday");
		action.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertTrue(action.isFinishing());
		shadowOf(detail).receiveResult(actionIntent, shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());
		SignedIn.runUntil(() -> "1".equals(signedIn.server.records("work_plan").get(0).getJSONArray("actions").getJSONObject(0).getString("status")));
		assertEquals("Booked for Friday", signedIn.server.records("work_plan").get(0).getJSONArray("actions").getJSONObject(0).getString("remark"));
		// Tasks linked twice from the user's task list count on; a deleted action leaves the plan on the server.
		String me = UserSession.getUserId();
		for (String task : new String[] { "Print flyers", "Order chairs" }) {
			GroupApi.createTask(me, "", "", task, "", "", "", "", "", "", "", me, "", "", "", "", "1-normal", "", "owner_only", null, "", "", "", "");
			detail.findViewById(R.id.add_task_btn).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent chooseIntent = SignedIn.nextStarted();
			ChooseTaskItemsActivity chooser = AnnouncementJobsTest.open(ChooseTaskItemsActivity.class, chooseIntent);
			ListView tasks = chooser.findViewById(R.id.task_list);
			SignedIn.runUntil(() -> tasks.getAdapter().getCount() > 0);
			for (int i = 0; i < tasks.getAdapter().getCount(); i++)
				tasks.setItemChecked(i, task.equals(tasks.getAdapter().getItem(i)));
			chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
			shadowOf(detail).receiveResult(chooseIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		}
		SignedIn.runUntil(() -> text(detail, R.id.plan_task_content).equals("已关联2个任务->"));
		detail.findViewById(R.id.plan_action_child).findViewById(R.id.action_delete).performClick();
		SignedIn.runUntil(() -> signedIn.server.records("work_plan").get(0).getJSONArray("actions").isEmpty());
		// The plan itself is done: it leaves the ongoing tab for the done one.
		detail.findViewById(R.id.plan_status).performClick();
		choose("已完成");
		SignedIn.runUntil(() -> "2".equals(signedIn.server.records("work_plan").get(0).getString("status")));
		SignedIn.runUntil(() -> text(detail, R.id.plan_status).equals("已完成"));
		assertEquals("[]", com.alibaba.fastjson.JSON.toJSONString(com.jalvenix.net.GroupApi.getWorkPlanList("1", "进行中").getData()));
		assertEquals("Q4 launch", com.jalvenix.net.GroupApi.getWorkPlanList("1", "已完成").getData().get(0).getPlan_name());
	}

	@Test
	public void theLogListIsNarrowedToADepartmentChosenFromTheNamePopup() {
		JSONObject department = signedIn.server.records("group").get(0);
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		ActivityLauncher.openWorkLog(tabs);
		WorkLogActivity logs = open(WorkLogActivity.class);
		SignedIn.runUntil(() -> logRow(logs, "你") != null);
		assertEquals("全部", text(logs, R.id.log_name_text));
		logs.findViewById(R.id.log_name_root).performClick();
		ListView options = shadowOf(logs.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		// "全部" first, then the user's departments by name.
		assertEquals("全部", ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.item_content)).getText().toString());
		View row = options.getAdapter().getView(1, null, options);
		assertEquals(department.getString("group_name"), ((TextView) row.findViewById(R.id.item_content)).getText().toString());
		row.findViewById(R.id.item_root).performClick();
		assertEquals(department.getString("group_name"), text(logs, R.id.log_name_text));
	}

	/** The log list's row of the user ("你" for oneself). */
	static View logRow(Activity screen, String name) {
		ListView list = screen.findViewById(R.id.user_log_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.log_name_text) != null && ((TextView) row.findViewById(R.id.log_name_text)).getText().toString().equals(name))
				return row;
		}
		return null;
	}

	@Test
	public void job53WriteTodaysLogThenReadAndLikeAColleaguesLog() {
		String clerk = GroupApi.registerUser("clerk@example.com", "Clerk", "secret2", "", "").getData().getId();
		signedIn.server.records("group").get(0).getJSONArray("group_users").add(new JSONObject().fluentPut("user_id", clerk).fluentPut("nickname", "Clerk"));
		com.jalvenix.service.GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> com.jalvenix.service.GroupDataService.getInstance().getUserById(clerk) != null);
		String today = hirondelle.date4j.DateTime.today(java.util.TimeZone.getDefault()).format("YYYY-MM-DD");
		GroupApi.addPersonalDailyContent(clerk, "", "Visited two clients.", today, new java.util.ArrayList<String>());

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		ActivityLauncher.openWorkLog(tabs);
		WorkLogActivity logs = open(WorkLogActivity.class);
		SignedIn.runUntil(() -> logRow(logs, "你") != null && logRow(logs, "Clerk") != null);
		// Writing today's own log.
		logRow(logs, "你").findViewById(R.id.log_score_root_1).performClick();
		Intent mineIntent = SignedIn.nextStarted();
		UserLogDetailActivity mine = AnnouncementJobsTest.open(UserLogDetailActivity.class, mineIntent);
		SignedIn.runUntil(() -> mine.findViewById(R.id.wait_loading).getVisibility() != View.VISIBLE);
		mine.findViewById(R.id.head_user_comment_root).performClick();
		Intent editIntent = SignedIn.nextStarted();
		AppraiseEditActivity edit = AnnouncementJobsTest.open(AppraiseEditActivity.class, editIntent);
		((EditText) edit.findViewById(R.id.appraise_edit)).setText("Fixed the printer.");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(edit::isFinishing);
		JSONObject written = null;
		for (JSONObject log : signedIn.server.records("daily_log"))
			written = UserSession.getUserId().equals(log.getString("user_id")) ? log : written;
		assertEquals("Fixed the printer.", written.getString("content"));
		assertEquals(today, written.getString("date"));
		shadowOf(mine).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		SignedIn.runUntil(() -> text(mine, R.id.head_user_comment).startsWith("Fixed the printer."));

		// Reading the colleague's and liking it.
		logRow(logs, "Clerk").findViewById(R.id.log_score_root_1).performClick();
		UserLogDetailActivity theirs = open(UserLogDetailActivity.class);
		SignedIn.runUntil(() -> text(theirs, R.id.head_user_comment).equals("Visited two clients."));
		theirs.findViewById(R.id.record_zan_btn).performClick();
		SignedIn.runUntil(() -> signedIn.server.records("daily_log").get(0).getJSONArray("evaluations") != null);
		assertEquals("[\"" + UserSession.getUserId() + "\"]", signedIn.server.records("daily_log").get(0).getJSONArray("evaluations").toJSONString());
		SignedIn.runUntil(() -> text(theirs, R.id.content).equals("Tester点了赞"));
		// And a word on it.
		theirs.findViewById(R.id.record_comment_btn).performClick();
		SignedIn.runUntil(() -> theirs.findViewById(R.id.groups_chat_edittext) != null);
		((EditText) theirs.findViewById(R.id.groups_chat_edittext)).setText("Well done");
		theirs.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("comment").isEmpty());
		JSONObject comment = signedIn.server.records("comment").get(0);
		assertEquals("Well done", comment.getString("content"));
		assertEquals(clerk, comment.getString("log_user_id"));
		assertEquals(today, comment.getString("date"));
	}
}
