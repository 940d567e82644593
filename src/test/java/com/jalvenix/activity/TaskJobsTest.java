package com.jalvenix.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import testsupport.SignedIn;

/**
 * Jobs 19-25: the user's task lists, creating and working on tasks, the lists of a department,
 * colleague, project or plan, the task calendar, inviting outsiders and handing over a leaver's
 * work, against the stand-in server.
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
		Adapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		ArrayList<String> contents = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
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

		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openTaskActivity(today, TaskActivity.TAB_TODAY);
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
}
