package com.jalvenix.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem;
import com.jalvenix.content.JobListContent.JobItemContent;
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
 * Jobs 14-18: the today dashboard and its feed, the today shortcut buttons and ads, search, voice
 * commands and notes, and the application grid, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The rows of a list as its adapter holds them, header and footer rows left out. */
	private static ArrayList<Object> rows(ListView list) {
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		ArrayList<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Test
	public void job14TodayShowsWorkBoardTasksAndTheFeedMarksReadAndClears() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		String now = now();
		GroupApi.createTask(me, "", "", "Write report", "", "", "", "", "", "", "", me, "", now, now, "", "1-normal",
				"", "owner_only", null, "", "", "", "");
		// Feeds are what the server writes when something happens to the user's items.
		signedIn.server.store("feed", new JSONObject().fluentPut("feed_id", "f1").fluentPut("user_id", me).fluentPut("type", "flow_notice")
				.fluentPut("module", "flow").fluentPut("is_read", "0").fluentPut("content", "Leave request").fluentPut("created", now)
				.fluentPut("created_normal", now).fluentPut("params", new JSONObject().fluentPut("identify_id", "flow_7").fluentPut("msg_type", "create")));
		signedIn.server.store("feed", new JSONObject().fluentPut("feed_id", "f2").fluentPut("user_id", "other").fluentPut("module", "flow")
				.fluentPut("is_read", "0").fluentPut("content", "Not mine").fluentPut("created_normal", now));

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		ListView list = today.findViewById(R.id.today_list);
		ArrayList<Object> rows = rows(list);
		assertEquals("[动态, 今日待办]", rows.subList(1, 3).toString());
		assertEquals("Write report", ((JobItemContent) rows.get(3)).getContent());
		TextView workBoard = list.getAdapter().getView(0, null, list).findViewById(R.id.task_name);
		assertEquals("今日已工作0h,现在休息中", workBoard.getText().toString());

		today.findViewById(R.id.left_btn).performClick();
		HistoryFeedActivity history = open(HistoryFeedActivity.class, SignedIn.nextStarted());
		ListView feeds = history.findViewById(R.id.feed_list);
		SignedIn.runUntil(() -> rows(feeds).size() == 2);
		HistoryFeedItem item = (HistoryFeedItem) rows(feeds).get(1);
		assertEquals("Leave request", item.getContent());
		feeds.getAdapter().getView(1, null, feeds).findViewById(R.id.flipper_root).performClick();
		assertEquals("7", SignedIn.nextStarted().getStringExtra("INTENT_APPLICATION_ID_KEY"));
		SignedIn.runUntil(() -> "1".equals(signedIn.server.records("feed").get(0).getString("is_read")));
		assertEquals("0", signedIn.server.records("feed").get(1).getString("is_read"));

		// The flow feed: clearing it leaves the other user's feeds.
		HistoryFeedActivity flows = open(HistoryFeedActivity.class, new Intent(today, HistoryFeedActivity.class).putExtra("INTENT_FEED_MODULE_KEY", "flow"));
		SignedIn.runUntil(() -> rows(flows.findViewById(R.id.feed_list)).size() == 2);
		flows.clearAllMessages();
		SignedIn.runUntil(() -> signedIn.server.records("feed").size() == 1);
		assertEquals("other", signedIn.server.records("feed").get(0).getString("user_id"));
	}
}
