package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import androidx.fragment.app.Fragment;

import com.jalvenix.activity.fragment.GroupCompleteTaskFragment;
import com.jalvenix.activity.fragment.TaskListFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.Router;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.DatePick.WheelView;
import com.jalvenix.custom.richeditor.RichEditor;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import testsupport.AppGrid;
import testsupport.SignedIn;
import testsupport.SystemCalendar;

/**
 * Jobs 19-25: the user's task lists, creating and working on tasks, the lists of a department,
 * colleague or plan, the task calendar, inviting outsiders and handing over a leaver's work,
 * against the stand-in server; then the rules they rest on: completing from the list, the queue
 * kept without network, what a new task needs.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private static String hoursFromNow(int hours) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hours * 3600000L));
	}

	/** A task made as JobSaver makes it; owners and followers are "|"-joined user ids. */
	private static String createTask(String creator, String content, String owners, String followers, String start, String end) {
		return GroupApi.createTask(creator, "", "", content, "", "", "", "", "", "", "", owners, followers, end, start, "", "1-normal",
				"", "owner_only", null, "", "", "", "").getData().getId();
	}

	private static ArrayList<String> shown(Activity screen, int listId) {
		return shown(screen.getWindow().getDecorView(), listId);
	}

	private static ArrayList<String> shown(View screen, int listId) {
		Adapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		ArrayList<String> contents = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JobItemContent)
				contents.add(((JobItemContent) adapter.getItem(i)).getContent());
		}
		return contents;
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void job19MyTasksTodayLaterDoneAssignedWatching() {
		String me = UserSession.getCurrentUser().getId();
		String other = signedIn.server.store("user", new JSONObject().fluentPut("nickname", "Colleague")).getString("id");
		createTask(me, "Write report", me, "", hoursFromNow(-1), hoursFromNow(2));
		createTask(me, "Plan trip", me, "", hoursFromNow(30), hoursFromNow(32));
		String done = createTask(me, "Old chore", me, "", hoursFromNow(-3), hoursFromNow(-2));
		GroupApi.changeOwnerStatu(me, "", done, me, "", "5-complete", "", "");
		createTask(me, "Fix printer", other, "", "", "");
		createTask(other, "Budget", other, me, "", "");

		// The app grid's task tile opens the list on its today tab.
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("任务");
		GroupDataService.getInstance().onAppItemClick(Robolectric.buildActivity(SmartCoverActivity.class).get(), tile);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		tasks.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == 1);
		assertEquals("[Write report]", shown(tasks, R.id.task_list).toString());
		tasks.findViewById(R.id.click_root_2).performClick();
		assertEquals("[Plan trip]", shown(tasks, R.id.task_list).toString());
		tasks.findViewById(R.id.click_root_4).performClick();
		assertEquals("[Fix printer]", shown(tasks, R.id.task_list).toString());
		tasks.findViewById(R.id.click_root_5).performClick();
		tasks.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == 1);
		assertEquals("[Budget]", shown(tasks, R.id.task_list).toString());
		tasks.findViewById(R.id.click_root_3).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == 1);
		assertEquals("[Old chore]", shown(tasks, R.id.task_list).toString());
	}

	@Test
	public void job20CreateTaskWithSubtaskFromTheTaskList() {
		String me = UserSession.getCurrentUser().getId();
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		String start = GroupsHelper.getDefaultTaskStartTime(), end = GroupsHelper.getDefaultTaskEndTime();
		tasks.findViewById(R.id.bottom_create).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, createIntent);
		((EditText) create.findViewById(R.id.create_job_content)).setText("Call the bank");
		create.findViewById(R.id.create_job_sub_task_btn).performClick();
		Intent subIntent = SignedIn.nextStarted();
		CreateSubTaskActvity sub = open(CreateSubTaskActvity.class, subIntent);
		((EditText) sub.findViewById(R.id.create_job_content)).setText("Find the account number");
		sub.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertTrue(sub.isFinishing());
		shadowOf(create).receiveResult(subIntent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("task").isEmpty());
		JSONObject task = signedIn.server.records("task").get(0);
		assertEquals("Call the bank", task.getString("content"));
		assertEquals(start, task.getString("start_date"));
		assertEquals(end, task.getString("end_date"));
		assertEquals(me, task.getJSONArray("owners").getJSONObject(0).getString("user_id"));
		assertEquals("Find the account number", task.getJSONArray("subtasks").getJSONObject(0).getString("content"));
		SignedIn.runUntil(() -> create.isFinishing());
		shadowOf(tasks).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		// Past 23:00 the default start is tomorrow's, which the later tab lists.
		tasks.findViewById(GroupsHelper.getDaysToDate(start) > 0 ? R.id.click_root_2 : R.id.click_root_1).performClick();
		tasks.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == 1);
		assertEquals("[Call the bank]", shown(tasks, R.id.task_list).toString());
		SignedIn.runUntil(() -> OfflineTaskSyncTask.instance == null);
	}

	@Test
	public void aTimeTypedWithFortyMinutesStartsTheTaskThen() {
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		tasks.findViewById(R.id.bottom_create).performClick();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, SignedIn.nextStarted());
		((EditText) create.findViewById(R.id.create_job_content)).setText("明天八点四十分开会");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("task").isEmpty());
		JSONObject task = signedIn.server.records("task").get(0);
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertTrue(task.getString("start_date"), task.getString("start_date").startsWith(tomorrow + " 08:40"));
		assertTrue(task.getString("end_date"), task.getString("end_date").startsWith(tomorrow + " 09:40"));
		SignedIn.runUntil(() -> OfflineTaskSyncTask.instance == null);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The task list's row of the task at position, as the list binds it. */
	private static View row(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0, tasks = -1; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JobItemContent && ++tasks == position)
				return adapter.getView(i, null, list);
		}
		throw new AssertionError("no task row " + position);
	}

	@Test
	public void job21WorkOnATaskEditDatesMoveOwnersCommentAndComplete() {
		String me = UserSession.getCurrentUser().getId();
		String id = createTask(me, "Write report", me, "", hoursFromNow(-1), hoursFromNow(2));
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		JobDetaiActivity detail = openTheOnlyTask(tasks);
		SignedIn.runUntil(() -> text(detail, R.id.job_content).equals("Write report"));
		assertEquals("进行中", text(detail, R.id.job_status));

		detail.findViewById(R.id.job_content).performClick();
		Intent editIntent = SignedIn.nextStarted();
		JobEditActivity edit = open(JobEditActivity.class, editIntent);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.groups_titlebar_right_btn).getVisibility());
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		RichEditor editor = (RichEditor) edit.findViewById(R.id.editor);
		editor.new Bridge().onTitle("Write final report");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> edit.isFinishing());
		assertEquals("Write final report", signedIn.server.records("task").get(0).getString("content"));
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		SignedIn.runUntil(() -> text(detail, R.id.job_content).equals("Write final report"));

		detail.findViewById(R.id.job_time).performClick();
		Intent timeIntent = SignedIn.nextStarted();
		SettingJobTimeNewActivity times = open(SettingJobTimeNewActivity.class, timeIntent);
		times.findViewById(R.id.setting_end_time_root).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.set_job_time_btn5).performClick();
		times.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> times.isFinishing());
		String due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 18:00";
		assertEquals(due, signedIn.server.records("task").get(0).getString("end_date"));
		shadowOf(detail).receiveResult(timeIntent, shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
		SignedIn.runUntil(() -> text(detail, R.id.job_time).endsWith(due));

		// The company tree as the company sync hands it over: a department of the user and a colleague.
		String colleague = signedIn.server.store("user", new JSONObject().fluentPut("nickname", "Colleague")).getString("id");
		GroupDataService.getInstance().setCompanyGroupInfo(JSON.parseObject("{group_id:'co',group_name:'Test Co',group_subs:[{group_id:'sales',"
				+ "group_name:'Sales',parent_id:'co',group_users:[{user_id:'" + me + "',nickname:'Tester'},{user_id:'" + colleague + "',nickname:'Colleague'}]}]}", GroupInfo.class));
		detail.findViewById(R.id.job_group).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		SignedIn.runUntil(() -> text(detail, R.id.job_group).equals("所属：Sales"));
		assertEquals("sales", signedIn.server.records("task").get(0).getString("from_group_id"));

		detail.findViewById(R.id.job_owners).performClick();
		Intent ownersIntent = SignedIn.nextStarted();
		SelectGroupUserActivity owners = open(SelectGroupUserActivity.class, ownersIntent);
		ListView department = (ListView) owners.findViewById(R.id.member_list);
		ViewGroup cells = (ViewGroup) department.getAdapter().getView(0, null, department);
		ArrayList<View> named = new ArrayList<View>();
		cells.findViewsWithText(named, "Colleague", View.FIND_VIEWS_WITH_TEXT);
		((View) named.get(0).getParent()).findViewById(R.id.member_avatar).performClick();
		owners.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> owners.isFinishing());
		shadowOf(detail).receiveResult(ownersIntent, shadowOf(owners).getResultCode(), shadowOf(owners).getResultIntent());
		SignedIn.runUntil(() -> text(detail, R.id.job_owners).equals("负责人：Tester，Colleague"));

		detail.findViewById(R.id.job_comment_btn).performClick();
		((EditText) detail.findViewById(R.id.groups_chat_edittext)).setText("Half done");
		detail.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("comment").isEmpty());
		assertEquals(id, signedIn.server.records("comment").get(0).getString("task_id"));
		assertEquals("Half done", signedIn.server.records("comment").get(0).getString("content"));
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SignedIn.runUntil(() -> detail.findViewById(R.id.groups_chat_edittext) == null);

		// The user's part is done; the task stays open until the colleague's is.
		detail.findViewById(R.id.job_complete_btn).performClick();
		SignedIn.runUntil(() -> text(detail, R.id.job_owners).equals("负责人：Tester(已完成)，Colleague"));
		assertEquals("进行中", text(detail, R.id.job_status));
		assertEquals("5-complete", signedIn.server.records("task").get(0).getJSONArray("owners").getJSONObject(0).getString("statu"));
		detail.finish();
		assertEquals(5, shadowOf(detail).getResultCode());
	}

	@Test
	public void aMonthLongDurationOnATaskWithoutDatesIsThirtyDays() {
		String me = UserSession.getCurrentUser().getId();
		createTask(me, "Read the handbook", me, "", "", "");
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		// A task without a start date is listed for today.
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		JobDetaiActivity detail = openTheOnlyTask(tasks);
		SignedIn.runUntil(() -> text(detail, R.id.job_content).equals("Read the handbook"));

		detail.findViewById(R.id.job_time).performClick();
		Intent timeIntent = SignedIn.nextStarted();
		SettingJobTimeNewActivity times = open(SettingJobTimeNewActivity.class, timeIntent);
		assertEquals("未设定", text(times, R.id.setting_last_time_text));
		// No start or end: the duration 1个月, the last of the picker's list, is kept on its own.
		times.findViewById(R.id.setting_last_time_root).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(DateTimePicker.durationItems.length - 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30天", text(times, R.id.setting_last_time_text));
		times.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> times.isFinishing());
		assertEquals(String.valueOf(30 * 24 * 3600), signedIn.server.records("task").get(0).getString("schedule_duration"));
		assertEquals(String.valueOf(30 * 24 * 3600), shadowOf(times).getResultIntent().getStringExtra("INTENT_JOB_LAST_TIME_KEY"));
	}

	@Test
	public void anAttachmentThatFailsToUploadIsReportedOnTheMainThreadBeforeTheTaskFinishes() {
		String me = UserSession.getCurrentUser().getId();
		String id = createTask(me, "Write report", me, "", hoursFromNow(-1), hoursFromNow(2));
		// A picture the phone no longer has: its upload fails.
		ArrayList<CreateAndModifyTask.FileContent> files = new ArrayList<CreateAndModifyTask.FileContent>();
		files.add(new CreateAndModifyTask.FileContent(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg").getPath(), "0"));
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		// Submitted as the task edit screen (JobEditActivity.submitChanges) submits it, with a callback
		// that notes on which thread each step is heard.
		new CreateAndModifyTask(id, "Write report", "", "0", "", "", files, new CreateAndModifyTask.TaskCallback() {
			private void hear(String step) {
				heard.add(step + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
			}
			@Override public void onPrepare() {}
			@Override public void onFinish() { hear("finish"); }
			@Override public void onFileFailed(CreateAndModifyTask.FileContent file) { hear("failed " + new File(file.getUrl()).getName()); }
			@Override public void onUploadListFailed(ArrayList<CreateAndModifyTask.FileContent> failFiles) { hear("list failed"); }
			@Override public void onFileUploaded(String oldUrl, String newUrl) { hear("uploaded"); }
			@Override public void onTaskCreated(JobItemContent jobItem) { hear("created"); }
		}).executeAsync();
		SignedIn.runUntil(() -> heard.contains("list failed"));
		assertEquals("[failed gone.jpg, finish, list failed]", heard.toString());
		assertEquals("Write report", signedIn.server.records("task").get(0).getString("content"));
	}

	/** The page of the group task list screen that is a fragment of the given type. */
	private static View page(GroupTaskListActivity screen, Class<?> type) {
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment))
				return fragment.getView();
		}
		throw new AssertionError("no page " + type);
	}

	/** The titles of the tabs, and a click on the tab named by its tag. */
	private static String tabs(GroupTaskListActivity screen, String click) {
		ArrayList<String> titles = new ArrayList<String>();
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.task_indicate_tab);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View title = tabs.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) tabs.getChildAt(i)).getChildAt(0) : null;
			if (title instanceof TextView) {
				titles.add(((TextView) title).getText().toString());
				if (title.getTag().equals(click))
					title.performClick();
			}
		}
		return titles.toString();
	}

	@Test
	public void job22TasksOfADepartmentAColleagueAPlanAndAProject() {
		String me = UserSession.getCurrentUser().getId();
		String other = signedIn.server.store("user", new JSONObject().fluentPut("nickname", "Colleague")).getString("id");
		GroupApi.createTask(me, "", "", "Sales plan", "", "", "", "", "from_group_id", "sales", "", me, "", "", "", "", "1-normal", "", "group_all", null, "", "", "", "");
		String done = GroupApi.createTask(me, "", "", "Old sales report", "", "", "", "", "from_group_id", "sales", "", me, "", "", "", "", "1-normal", "", "group_all", null, "", "", "", "").getData().getId();
		GroupApi.changeOwnerStatu(me, "", done, me, "", "5-complete", "", "");
		createTask(me, "Fix printer", other, "", "", "");
		GroupApi.createTask(me, "", "", "Book venue", "", "", "", "", "", "", "", me, "", "", "", "", "1-normal", "", "owner_only", null, "", "", "", "plan7");
		GroupApi.createTask(me, "", "", "Draw plans", "", "", "", "", "", "", "", me, "", "", "", "", "1-normal", "p1", "owner_only", null, "", "", "", "");

		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		GroupsBaseActivity.topActivity = top;
		assertTrue(Router.getInstance().open("taks/list/sales/0/0"));
		GroupTaskListActivity department = open(GroupTaskListActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> shown(page(department, TaskListFragment.class), R.id.task_list).size() == 1);
		assertEquals("[Sales plan]", shown(page(department, TaskListFragment.class), R.id.task_list).toString());
		SignedIn.runUntil(() -> tabs(department, "").equals("[待处理 (1), 已完成 (1)]"));
		tabs(department, GroupTaskListActivity.DONE_TAB);
		SignedIn.runUntil(() -> shown(page(department, GroupCompleteTaskFragment.class), R.id.task_list).size() == 1);
		assertEquals("[Old sales report]", shown(page(department, GroupCompleteTaskFragment.class), R.id.task_list).toString());

		ActivityLauncher.openGroupTaskList(top, "p2p_" + other, "", "");
		GroupTaskListActivity colleague = open(GroupTaskListActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> shown(page(colleague, TaskListFragment.class), R.id.task_list).size() == 1);
		assertEquals("[Fix printer]", shown(page(colleague, TaskListFragment.class), R.id.task_list).toString());

		ActivityLauncher.openGroupTaskListWithPlan(top, "workplan_" + me, "plan7", "", "");
		GroupTaskListActivity plan = open(GroupTaskListActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> shown(page(plan, TaskListFragment.class), R.id.task_list).size() == 1);
		assertEquals("[Book venue]", shown(page(plan, TaskListFragment.class), R.id.task_list).toString());
		SignedIn.runUntil(() -> tabs(plan, "").equals("[待处理 (1), 已完成 (0)]"));

		ActivityLauncher.openGroupTaskListWithTab(top, "", "project_p1", "", "", false);
		GroupTaskListActivity project = open(GroupTaskListActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> shown(page(project, TaskListFragment.class), R.id.task_list).size() == 1);
		assertEquals("[Draw plans]", shown(page(project, TaskListFragment.class), R.id.task_list).toString());
	}

	@Test
	public void aPlansTwentyDoneTasksAreListedOnceEvenAfterTheFooterIsTapped() {
		String me = UserSession.getCurrentUser().getId();
		for (int i = 1; i <= 20; i++) {
			String id = GroupApi.createTask(me, "", "", "Step " + i, "", "", "", "", "", "", "", me, "", "", "", "", "1-normal", "", "owner_only", null, "", "", "", "plan8").getData().getId();
			GroupApi.changeOwnerStatu(me, "", id, me, "", "5-complete", "", "");
		}
		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openGroupTaskListWithPlan(top, "workplan_" + me, "plan8", "", "");
		GroupTaskListActivity plan = open(GroupTaskListActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> tabs(plan, "").equals("[待处理 (0), 已完成 (20)]"));
		tabs(plan, GroupTaskListActivity.DONE_TAB);
		SignedIn.runUntil(() -> shown(page(plan, GroupCompleteTaskFragment.class), R.id.task_list).size() == 20);

		// The plan's list comes whole, so the footer at its end has nothing more to bring.
		ListView list = (ListView) page(plan, GroupCompleteTaskFragment.class).findViewById(R.id.task_list);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.woniu_list_loadmore_root).performClick();
		SignedIn.settle();
		assertEquals(20, shown(page(plan, GroupCompleteTaskFragment.class), R.id.task_list).size());
	}

	@Test
	public void job23CalendarShowsTheDaysTasksAndSyncsThemToThePhone() {
		SystemCalendar phone = SystemCalendar.install();
		String me = UserSession.getCurrentUser().getId();
		createTask(me, "Write report", me, "", hoursFromNow(-1), hoursFromNow(2));
		// The Today screen's refresh keeps the user's open tasks.
		GroupDataService.getInstance().createRefreshTask().executeTask();
		SignedIn.runUntil(() -> !GroupDataService.getInstance().getTodayJobs().isEmpty());
		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ApplicationConfigItem tile = new ApplicationConfigItem();
		tile.setName("日历");
		GroupDataService.getInstance().onAppItemClick(top, tile);
		MyCalendarActivity calendar = open(MyCalendarActivity.class, shadowOf(top).getNextStartedActivity());
		assertEquals("[Write report]", shown(calendar, R.id.page_day_task_list).toString());

		// A new task from the day list: the list then shows the day's tasks as the server has them.
		calendar.findViewById(R.id.home_task_my_task_root).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, createIntent);
		((EditText) create.findViewById(R.id.create_job_content)).setText("Call the bank");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> create.isFinishing());
		assertEquals(GroupsHelper.getDefaultTaskStartTime(), signedIn.server.records("task").get(1).getString("start_date"));
		shadowOf(calendar).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		// Past 23:00 the new task starts tomorrow.
		String day = GroupsHelper.getDaysToDate(GroupsHelper.getDefaultTaskStartTime()) == 0 ? "[Write report, Call the bank]" : "[Write report]";
		SignedIn.runUntil(() -> shown(calendar, R.id.page_day_task_list).toString().equals(day));

		ActivityLauncher.openUserHabitSettings(calendar);
		ActivityController<SettingUserHabitActivity> habitScreen = Robolectric.buildActivity(SettingUserHabitActivity.class, SignedIn.nextStarted()).setup();
		SettingUserHabitActivity habits = habitScreen.get();
		habits.findViewById(R.id.setting_sync_calendar_root).performClick();
		// Leaving the app syncs the tasks into the phone's calendar, once.
		for (int i = 0; i < 2; i++) {
			habitScreen.pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			habitScreen.resume();
		}
		assertEquals("Write report\nCall the bank\n", phone.rows("events", "title"));
		assertEquals("示例日历\n", phone.rows("calendars", "account_name"));
	}

	@Test
	public void job24InviteAnOutsiderToATaskOverQq() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		String group = GroupDataService.getInstance().getAllGroups().get(0).getGroup_id();
		GroupApi.createTask(me, "", "", "Paint the office", "", "", "", "", "from_group_id", group, "", me, "", hoursFromNow(2), hoursFromNow(-1), "", "1-normal", "",
				"group_all", null, "", "", "", "");
		// The owner opens the task from the app grid's task tile, and its detail invites a friend.
		AppGrid.tile(AppGrid.open(Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get()), "工作协同", "任务").performClick();
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		JobDetaiActivity detail = openTheOnlyTask(tasks);
		SignedIn.runUntil(() -> text(detail, R.id.job_owners).equals("负责人：Tester"));
		detail.findViewById(R.id.job_invite).performClick();
		Intent inviteIntent = SignedIn.nextStarted();
		JobAddMemberActivity invite = open(JobAddMemberActivity.class, inviteIntent);
		ListView members = (ListView) invite.findViewById(R.id.member_list);
		int row = -1;
		for (int i = 0; i < members.getAdapter().getCount(); i++)
			row = "指派给QQ好友".equals(members.getAdapter().getItem(i)) ? i : row;
		members.performItemClick(members.getAdapter().getView(row, null, members), row, row);
		SignedIn.runUntil(() -> shadowOf(invite).getResultCode() == 3);
		JSONObject guest = signedIn.server.records("task").get(0).getJSONArray("owners").getJSONObject(1);
		assertEquals("QQ好友", guest.getString("nickname"));
		assertEquals("4-not_accept", guest.getString("statu"));
		ArrayList<GroupUser> owners = shadowOf(invite).getResultIntent().getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
		assertEquals(guest.getString("user_id"), owners.get(1).getUser_id());
		// The QQ stand-in refuses the share; the guest stays an owner that has not accepted.
		assertFalse(invite.isFinishing());
		invite.onBackPressed();
		shadowOf(detail).receiveResult(inviteIntent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
		SignedIn.runUntil(() -> text(detail, R.id.job_owners).equals("负责人：Tester，QQ好友"));
	}

	@Test
	public void job24APrivateTaskOffersNoInvite() {
		// A task made as 个人, of no department or project, has no group whose members the invite screen lists.
		TaskActivity tasks = openTodayTasks(0);
		String start = GroupsHelper.getDefaultTaskStartTime();
		tasks.findViewById(R.id.bottom_create).performClick();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, SignedIn.nextStarted());
		((EditText) create.findViewById(R.id.create_job_content)).setText("Buy milk");
		create.findViewById(R.id.chose_project_root).performClick();
		Intent scopeIntent = SignedIn.nextStarted();
		SearchProjectActivity scope = open(SearchProjectActivity.class, scopeIntent);
		scope.findViewById(R.id.person_root).performClick();
		shadowOf(create).receiveResult(scopeIntent, shadowOf(scope).getResultCode(), shadowOf(scope).getResultIntent());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> create.isFinishing());
		// Past 23:00 the default start is tomorrow's, which the later tab lists.
		tasks.findViewById(GroupsHelper.getDaysToDate(start) > 0 ? R.id.click_root_2 : R.id.click_root_1).performClick();
		JobDetaiActivity detail = openTheOnlyTask(tasks);
		SignedIn.runUntil(() -> text(detail, R.id.job_owners).equals("负责人：Tester"));
		assertEquals(View.GONE, detail.findViewById(R.id.job_invite).getVisibility());
	}

	@Test
	public void job25HandOverALeaversWorkToAColleague() {
		String me = UserSession.getCurrentUser().getId();
		String leaver = signedIn.server.store("user", new JSONObject().fluentPut("nickname", "Leaver")).getString("id");
		String group = GroupDataService.getInstance().getAllGroups().get(0).getGroup_id();
		GroupApi.addGroupMembers(me, "", group, leaver, false);
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getUserById(leaver) != null);
		createTask(me, "Stock count", leaver, "", "", "");
		signedIn.server.store("project", new JSONObject().fluentPut("title", "Warehouse move").fluentPut("owner_uids", new JSONArray().fluentAdd(leaver)));

		// A manager removes the leaver and picks the colleague who takes the work over.
		GroupsBaseActivity top = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openUserDetailSettings(top, GroupDataService.getInstance().getUserById(leaver), null, true);
		Intent detailIntent = shadowOf(top).getNextStartedActivity();
		SettingUserDetailActivity detail = open(SettingUserDetailActivity.class, detailIntent);
		detail.findViewById(R.id.setting_user_disband_root).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.transger_other_btn).performClick();
		Intent pickIntent = SignedIn.nextStarted();
		SelectTransferActivity pick = open(SelectTransferActivity.class, pickIntent);
		ListView people = (ListView) pick.findViewById(R.id.member_list);
		View cells = people.getAdapter().getView(0, null, people);
		cells.findViewById(R.id.member_avatar).performClick();
		pick.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(detail).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		SignedIn.runUntil(() -> !signedIn.server.records("hand_over").isEmpty());
		String handOver = signedIn.server.records("hand_over").get(0).getString("id");
		assertEquals(me, signedIn.server.records("task").get(0).getJSONArray("owners").getJSONObject(0).getString("user_id"));

		// The colleague looks through the tasks and projects handed over.
		ActivityLauncher.openWorkHandTask(top, handOver);
		WorkHandTaskActivity tasks = open(WorkHandTaskActivity.class, shadowOf(top).getNextStartedActivity());
		SignedIn.runUntil(() -> shown(tasks, R.id.work_hand_task_listview).size() == 1);
		assertEquals("[Stock count]", shown(tasks, R.id.work_hand_task_listview).toString());
		ActivityLauncher.openWorkHandProject(top, handOver);
		WorkHandProjectActivity projects = open(WorkHandProjectActivity.class, shadowOf(top).getNextStartedActivity());
		ListView projectList = (ListView) projects.findViewById(R.id.work_hand_over_listview);
		SignedIn.runUntil(() -> projectList.getAdapter() != null && projectList.getAdapter().getCount() > projectList.getHeaderViewsCount());
		View row = projectList.getAdapter().getView(projectList.getHeaderViewsCount(), null, projectList);
		assertEquals("Warehouse move", ((TextView) row.findViewById(R.id.project_name)).getText().toString());
	}

	/** The task list's row on screen that shows the content. */
	private static View rowOnScreen(Activity screen, String content) {
		ListView list = (ListView) screen.findViewById(R.id.task_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.task_content);
			if (text != null && text.getText().toString().equals(content))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + content);
	}

	private TaskActivity openTodayTasks(int count) {
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		tasks.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == count);
		// The refresh that the screen's start asked for in the background is done too.
		SignedIn.runUntil(() -> ((ThreadPoolExecutor) NetTask.executor).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		return tasks;
	}

	@Test
	public void completingFromTheListReachesTheServerAndLeavesTheListAFailedOneStays() {
		String me = UserSession.getCurrentUser().getId();
		String water = createTask(me, "Water plants", me, "", hoursFromNow(-1), "");
		String gone = createTask(me, "Old errand", me, "", hoursFromNow(-1), "");
		TaskActivity tasks = openTodayTasks(2);
		rowOnScreen(tasks, "Water plants").findViewById(R.id.task_finish_btn).performClick();
		SignedIn.runUntil(() -> "1".equals(signedIn.server.records("task").get(0).getString("is_complete")));
		// Tabs rebuild their list from what the app holds: the completed task is gone.
		tasks.findViewById(R.id.click_root_2).performClick();
		tasks.findViewById(R.id.click_root_1).performClick();
		assertEquals("[Old errand]", shown(tasks, R.id.task_list).toString());

		// A task removed on the server meanwhile: the completion fails, and the task stays open.
		GroupApi.deleteTask(me, "", gone, "0");
		rowOnScreen(tasks, "Old errand").findViewById(R.id.task_finish_btn).performClick();
		SignedIn.runUntil(() -> "任务完成失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3-accept", GroupDataService.getInstance().findJobById(gone).findOwner(me).getStatu());
		assertEquals("[Old errand]", shown(tasks, R.id.task_list).toString());
	}

	@Test
	public void aTaskWithADoneFormAsksForItsRequiredFileBeforeItIsCompleted() {
		String me = UserSession.getCurrentUser().getId();
		// The company's done form, a table app: a remark and a file that must be given.
		signedIn.server.store("app_config", JSON.parseObject("{app_id:'done_form',show_id:'done_form',name:'Done form',type:'3',excel_app:{user_list:[{excel_key:'d1',excel_user_type:'1',"
				+ "excel_content_list:[{key:'remark',name:'Remark',can_edit:true,is_option:'1',value:{type:'1'}},{key:'receipt',name:'Receipt',can_edit:true,is_option:'0',value:{type:'4'}}]}]}}"));
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().getCompleteTemplateForm("done_form") != null);
		createTask(me, "Buy toner", me, "", hoursFromNow(-1), "");
		// The task asks its owner for that form when it is done.
		signedIn.server.records("task").get(0).getJSONArray("owners").getJSONObject(0).put("complete_templet_id", "done_form");
		TaskActivity tasks = openTodayTasks(1);
		rowOnScreen(tasks, "Buy toner").findViewById(R.id.task_finish_btn).performClick();
		SignedIn.runUntil(() -> tasks.findViewById(R.id.btn_done) != null);
		ViewGroup form = tasks.findViewById(R.id.scroll_content_root).findViewById(R.id.content_root);
		ArrayList<View> receipt = new ArrayList<View>();
		form.findViewsWithText(receipt, "Receipt", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, receipt.size());
		// Done without the file: the form asks for it and the task stays open.
		tasks.findViewById(R.id.btn_done).performClick();
		SignedIn.settle();
		assertEquals("请选择\"Receipt\"", ShadowToast.getTextOfLatestToast());
		assertNotEquals("1", signedIn.server.records("task").get(0).getString("is_complete"));
	}

	@Test
	public void withoutNetworkCompletionsAndNewTasksWaitUntilTheNextTaskIsSent() {
		String me = UserSession.getCurrentUser().getId();
		createTask(me, "Water plants", me, "", hoursFromNow(-1), "");
		TaskActivity tasks = openTodayTasks(1);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) tasks.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) tasks.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		rowOnScreen(tasks, "Water plants").findViewById(R.id.task_finish_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).isEmpty());
		createFromTheList(tasks, "Buy milk");
		assertEquals("0", signedIn.server.records("task").get(0).getString("is_complete"));
		assertEquals(1, signedIn.server.records("task").size());

		// Back online, the next new task takes the waiting ones with it.
		network.setActiveNetworkInfo(online);
		createFromTheList(tasks, "Call mom");
		SignedIn.runUntil(() -> OfflineTaskSyncTask.instance == null);
		assertEquals(3, signedIn.server.records("task").size());
		assertEquals("1", signedIn.server.records("task").get(0).getString("is_complete"));
		assertEquals("Buy milk", signedIn.server.records("task").get(1).getString("content"));
		assertEquals("Call mom", signedIn.server.records("task").get(2).getString("content"));
		assertTrue(GroupDataService.getInstance().getPendingJobs().isEmpty() && GroupDataService.getInstance().getCompletedJobs().isEmpty());
	}

	/** Whether a thread is inside the running sync's sending of a task made offline. */
	private static boolean sendingOfflineTask() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(OfflineTaskSyncTask.class.getName()) && frame.getMethodName().equals("syncTask"))
					return true;
		return false;
	}

	@Test
	public void aTaskCompletedWhileTheQueueIsBeingSentIsSentToo() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		createTask(me, "Water plants", me, "", hoursFromNow(-1), "");
		TaskActivity tasks = openTodayTasks(1);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) tasks.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) tasks.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		createFromTheList(tasks, "Buy milk");
		network.setActiveNetworkInfo(online);
		// Past 23:00 the default start is tomorrow's, which the later tab lists.
		tasks.findViewById(GroupsHelper.getDaysToDate(GroupsHelper.getDefaultTaskStartTime()) > 0 ? R.id.click_root_2 : R.id.click_root_1).performClick();
		// The server answers nothing while the test holds it: the sync stays on sending the task made offline.
		synchronized (signedIn.server) {
			rowOnScreen(tasks, "Buy milk").findViewById(R.id.task_finish_btn).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			for (long end = System.currentTimeMillis() + 10000; !sendingOfflineTask(); Thread.sleep(10))
				assertTrue("no sync", System.currentTimeMillis() < end);
			// Meanwhile the network drops, and the user completes another task.
			network.setActiveNetworkInfo(null);
			tasks.findViewById(R.id.click_root_1).performClick();
			rowOnScreen(tasks, "Water plants").findViewById(R.id.task_finish_btn).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			network.setActiveNetworkInfo(online);
		}
		SignedIn.runUntil(() -> OfflineTaskSyncTask.instance == null);
		assertEquals("1", signedIn.server.records("task").get(0).getString("is_complete"));
		assertEquals("Buy milk", signedIn.server.records("task").get(1).getString("content"));
		assertEquals("1", signedIn.server.records("task").get(1).getString("is_complete"));
		assertTrue(GroupDataService.getInstance().getPendingJobs().isEmpty() && GroupDataService.getInstance().getCompletedJobs().isEmpty());
	}

	/** Refreshes the list, which then shows one task, and opens that task's detail. */
	private static JobDetaiActivity openTheOnlyTask(TaskActivity tasks) {
		tasks.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> shown(tasks, R.id.task_list).size() == 1);
		row(tasks, R.id.task_list, 0).findViewById(R.id.home_task_my_task_root).performClick();
		return open(JobDetaiActivity.class, SignedIn.nextStarted());
	}

	private static void createFromTheList(TaskActivity tasks, String content) {
		tasks.findViewById(R.id.bottom_create).performClick();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, SignedIn.nextStarted());
		((EditText) create.findViewById(R.id.create_job_content)).setText(content);
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> create.isFinishing());
	}

	/** How many "task created" bars (the app's SuperToasts) are on screen. */
	private static int createdBars() {
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		int bars = 0;
		for (View view : windows.getViews()) {
			TextView text = (TextView) view.findViewById(R.id.complelte_textview);
			if (view.isShown() && text != null && text.getText().toString().equals("任务已创建，点击查看"))
				bars++;
		}
		return bars;
	}

	@Test
	public void theTaskCreatedBarGoesAfterItsTimeEvenWithTheAppInTheBackground() {
		TaskActivity tasks = openTodayTasks(0);
		createFromTheList(tasks, "Buy milk");
		SignedIn.runUntil(() -> createdBars() == 1);
		// The user leaves the app while the bar shows.
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(tasks.getPackageName(), Process.myPid(), null);
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) tasks.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, createdBars());
	}

	@Test
	public void aTaskCreatedJustAfterTheLastBarWentGetsItsBarForItsWholeTime() {
		TaskActivity tasks = openTodayTasks(0);
		createFromTheList(tasks, "Buy milk");
		SignedIn.runUntil(() -> createdBars() == 1);
		SignedIn.runUntil(() -> createdBars() == 0);
		// The next task is made within the half second the manager waits before the next bar.
		tasks.findViewById(R.id.bottom_create).performClick();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, SignedIn.nextStarted());
		((EditText) create.findViewById(R.id.create_job_content)).setText("Call mom");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.settle();
		assertEquals(2, signedIn.server.records("task").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, createdBars());
	}

	@Test
	public void aNewTaskNeedsContentAndOnlyADatedOneRepeats() {
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_LATER);
		TaskActivity tasks = open(TaskActivity.class, SignedIn.nextStarted());
		tasks.findViewById(R.id.bottom_create).performClick();
		Intent intent = SignedIn.nextStarted();
		// From the later tab a new task has no dates yet.
		assertEquals("", intent.getStringExtra("INTENT_JOB_START_TIME_KEY"));
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, intent);
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("任务内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		create.findViewById(R.id.create_job_repeat_root).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无期限任务不能设置循环", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(signedIn.server.records("task").isEmpty());
	}
}
