package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.activity.crm.CrmJobsTest;
import com.jalvenix.base.ContactLoader.ContactEntry;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.HistoryFeedListContent.HistoryFeedItem;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.AdvertisementShareDialog;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.AdvertisementTask;
import com.raldatra.TimeParser;
import com.valmedor.www.R;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import testsupport.AppGrid;
import testsupport.ShadowAmrInputStream;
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
		// Feeds are what the server writes when something happens to the user's items.
		signedIn.server.store("feed", new JSONObject().fluentPut("feed_id", "f1").fluentPut("user_id", me).fluentPut("type", "flow_notice")
				.fluentPut("module", "flow").fluentPut("is_read", "0").fluentPut("content", "Leave request").fluentPut("created", now)
				.fluentPut("created_normal", now).fluentPut("params", new JSONObject().fluentPut("identify_id", "flow_7").fluentPut("msg_type", "create")));
		signedIn.server.store("feed", new JSONObject().fluentPut("feed_id", "f2").fluentPut("user_id", "other").fluentPut("module", "flow")
				.fluentPut("is_read", "0").fluentPut("content", "Not mine").fluentPut("created_normal", now));

		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		ListView list = today.findViewById(R.id.today_list);
		// The user's own new task from the + menu; the today screen lists it when shown again.
		today.findViewById(R.id.right_btn).performClick();
		SignedIn.runUntil(() -> find(today.getWindow().getDecorView(), R.id.smart_cover_new_text, "新任务") != null);
		((View) find(today.getWindow().getDecorView(), R.id.smart_cover_new_text, "新任务").getParent()).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(today);
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, SignedIn.nextStarted());
		((EditText) create.findViewById(R.id.create_job_content)).setText("Write report");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> create.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(today);
		// Past 23:00 the new task starts tomorrow.
		boolean startsToday = GroupsHelper.getDaysToDate(GroupsHelper.getDefaultTaskStartTime()) == 0;
		SignedIn.runUntil(() -> startsToday ? rows(list).get(3) instanceof JobItemContent : GroupDataService.getInstance().getLaterJobs().size() == 1);
		ArrayList<Object> rows = rows(list);
		assertEquals("[动态, 今日待办]", rows.subList(1, 3).toString());
		if (startsToday)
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

	/** The first view under root with the id whose text is text. */
	private static View find(View root, int id, String text) {
		if (root.getId() == id && ((TextView) root).getText().toString().equals(text))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), id, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void touch(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static ArrayList<String> names(ArrayList<ApplicationConfigItem> items) {
		ArrayList<String> names = new ArrayList<String>();
		for (ApplicationConfigItem item : items)
			names.add(item.getName());
		return names;
	}

	@Test
	public void job15ReorderTodayShortcutsAndOpenAnAdVideo() throws Exception {
		signedIn.server.store("advertisement", new JSONObject().fluentPut("is_received", "false").fluentPut("ad_info", new JSONObject()
				.fluentPut("title", "Spring offer").fluentPut("video", signedIn.server.url() + "files/ad.mp4")));
		// At most one ad fetch every two minutes in a process: this test's screen makes the fetch.
		Field lastFetch = AdvertisementTask.class.getDeclaredField("lastFetchTime");
		lastFetch.setAccessible(true);
		lastFetch.setLong(null, 0);
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		assertEquals("[新任务, 新工作记录, 签到, 新公告, 新申请, 打考勤]", names(AppSettingsStore.getShortcutList()).toString());
		today.findViewById(R.id.right_btn).performClick();
		SignedIn.runUntil(() -> find(today.getWindow().getDecorView(), R.id.smart_cover_new_text, "更多应用") != null);
		((View) find(today.getWindow().getDecorView(), R.id.smart_cover_new_text, "更多应用").getParent()).performClick();
		ActivityController<SmartCoverButtonSettingActivity> order = Robolectric.buildActivity(SmartCoverButtonSettingActivity.class, SignedIn.nextStarted()).setup();

		// The first row dragged by its handle below the second.
		ListView list = order.get().findViewById(R.id.source_list);
		View first = list.getChildAt(0), handle = first.findViewById(R.id.shortcut_move_icon);
		int[] at = new int[2], listAt = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		float x = at[0] - listAt[0] + handle.getWidth() / 2f, y = at[1] - listAt[1] + handle.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		SignedIn.runUntil(() -> first.getVisibility() == View.INVISIBLE);
		touch(list, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.5f);
		touch(list, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f);
		order.pause();
		assertEquals("[新工作记录, 新任务, 签到, 新公告, 新申请, 打考勤]", names(AppSettingsStore.getShortcutList()).toString());

		// The ad the server holds for the user pops up; its picture opens the video.
		SignedIn.runUntil(() -> AdvertisementShareDialog.current != null && AdvertisementShareDialog.current.isShowing());
		AdvertisementShareDialog.current.findViewById(R.id.share_img).performClick();
		Intent video = SignedIn.nextStarted();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(signedIn.server.url() + "files/ad.mp4", ((AdvertisementInfoContent) video.getSerializableExtra("INTENT_VIDEO_DATA")).getVideo());

		// It plays in the screen's own video root, on mobile data once the player's Wi-Fi tip is accepted.
		JCVideoPlayer player = (JCVideoPlayer) ((ViewGroup) open(VideoActivity.class, video).findViewById(R.id.video_root)).getChildAt(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(signedIn.server.url() + "files/ad.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric draws no hardware layer: the surface the player's texture view waits for is handed in.
		JCMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
		SignedIn.runUntil(() -> player.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING);
		assertTrue(JCMediaManager.instance().mediaPlayer.isPlaying());
		JCMediaManager.instance().releaseMediaPlayer();
	}

	/** The phone's contacts: Kim Report, with a number and no mail address. */
	public static class PhoneContacts extends CrmJobsTest.PhoneContacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().endsWith("phones"))
				cursor.addRow(new Object[] { "9", "Kim Report", "13900003333" });
			return cursor;
		}
	}

	@Test
	public void job16SearchFromTheTodayCoverFindsMyTasksAndFiles() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		String me = UserSession.getCurrentUser().getId();
		String other = signedIn.server.store("user", new JSONObject().fluentPut("nickname", "Colleague")).getString("id");
		GroupApi.createTask(me, "", "", "Write report", "", "", "", "", "", "", "", me, "", "", "", "", "1-normal", "", "owner_only", null, "", "", "", "");
		GroupApi.createTask(other, "", "", "Secret report", "", "", "", "", "", "", "", other, "", "", "", "", "1-normal", "", "owner_only", null, "", "", "", "");
		signedIn.server.store("file", new JSONObject().fluentPut("title", "report.pdf").fluentPut("nickname", "Tester").fluentPut("from_group_name", "Test Co"));
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		today.findViewById(R.id.search_button).performClick();
		SignedIn.runUntil(() -> today.findViewById(R.id.search_title_bar_search_edit) != null);
		EditText edit = today.findViewById(R.id.search_title_bar_search_edit);
		edit.setText("report");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = SignedIn.nextStarted();
		assertEquals("report", intent.getStringExtra("INTENT_SEARCH_KEY"));
		SearchActivity search = open(SearchActivity.class, intent);
		SignedIn.runUntil(() -> rows(search.findViewById(R.id.page_search_list)).size() == 1);
		assertEquals("Write report", ((JobItemContent) rows(search.findViewById(R.id.page_search_list)).get(0)).getContent());
		assertTrue(GroupDataService.getInstance().getSearchHistory().contains("report"));
		search.selectTab(2);
		ViewPager pages = search.findViewById(R.id.search_page);
		SignedIn.runUntil(() -> {
			for (int i = 0; i < pages.getChildCount(); i++) {
				for (Object row : rows(pages.getChildAt(i).findViewById(R.id.page_search_list)))
					if (row instanceof GroupFileContent && ((GroupFileContent) row).getTitle().equals("report.pdf"))
						return true;
			}
			return false;
		});
		// The colleagues page also lists the phone contact whose name matches.
		search.selectTab(1);
		SignedIn.runUntil(() -> {
			for (int i = 0; i < pages.getChildCount(); i++) {
				for (Object row : rows(pages.getChildAt(i).findViewById(R.id.page_search_list)))
					if (row instanceof ContactEntry && ((ContactEntry) row).getName().equals("Kim Report"))
						return true;
			}
			return false;
		});
	}

	@Test
	@Config(shadows = ShadowAmrInputStream.class)
	public void job17SpokenTaskWithItsVoiceNoteAndASpokenCommand() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GlobalDefine.createLocalDirs();
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		today.findViewById(R.id.search_button).performClick();
		SignedIn.runUntil(() -> today.findViewById(R.id.voice_bt) != null);
		today.findViewById(R.id.voice_bt).performClick();
		// The speech engine's part: the recorded sound (silence), then the recognised text.
		VoiceInputDialog voice = (VoiceInputDialog) ShadowDialog.getLatestDialog();
		voice.g(Collections.singletonList(new byte[4096]));
		voice.b("明天下午3点开会", true);
		Intent intent = SignedIn.nextStarted();
		CreateTaskActvityNew create = open(CreateTaskActvityNew.class, intent);
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("task").isEmpty());
		JSONObject task = signedIn.server.records("task").get(0), note = signedIn.server.records("file").get(0);
		assertEquals("明天下午3点开会", task.getString("content"));
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertTrue(task.getString("start_date"), task.getString("start_date").startsWith(tomorrow + " 15:00"));
		assertTrue(task.getString("end_date").startsWith(tomorrow + " 16:00"));
		assertEquals("voice", note.getString("file_type"));
		assertEquals(note.getString("url"), task.getString("resources"));
		assertEquals("1", task.getString("resource_lengths"));

		// A spoken command runs its action once.
		create.finish();
		today.findViewById(R.id.search_button).performClick();
		SignedIn.runUntil(() -> today.findViewById(R.id.voice_bt) != null);
		today.findViewById(R.id.voice_bt).performClick();
		((VoiceInputDialog) ShadowDialog.getLatestDialog()).b("新建任务", true);
		assertEquals(CreateTaskActvityNew.class.getName(), SignedIn.nextStarted().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void spokenTimesEmptySearchesAndCancelledVoiceInput() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000L));
		// A day alone means 08:00 that day, a day with a time that time; no time, no date.
		assertTrue(TimeParser.extractTime(today, "明天交报告").startsWith(tomorrow + " 08:00"));
		assertTrue(TimeParser.extractTime(today, "明天8点半开会").startsWith(tomorrow + " 08:30"));
		assertTrue(TimeParser.extractTime(today, "后天中午聚餐").startsWith(day.format(new Date(System.currentTimeMillis() + 2 * 86400000L)) + " 12:00"));
		assertEquals("", TimeParser.extractTime(today, "写周报"));

		today.findViewById(R.id.search_button).performClick();
		SignedIn.runUntil(() -> today.findViewById(R.id.search_title_bar_search_edit) != null);
		EditText edit = today.findViewById(R.id.search_title_bar_search_edit);
		edit.setText("  ");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SignedIn.runUntil(() -> "请输入搜索关键词".equals(ShadowToast.getTextOfLatestToast()));
		today.findViewById(R.id.voice_bt).performClick();
		VoiceInputDialog voice = (VoiceInputDialog) ShadowDialog.getLatestDialog();
		// Back pressed while speaking: the engine's late result is dropped.
		voice.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		voice.b("明天开会", true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The add button beside the app's section slot. */
	private static View addButton(GridView root, String section, ArrayList<ApplicationConfigItem> apps, String name) {
		View slot = AppGrid.tile(root, section, name);
		int column = names(apps).indexOf(name) % 4 + 1;
		return ((View) slot.getParent()).findViewById(slot.getResources().getIdentifier("delete_img_" + column, "id", slot.getContext().getPackageName()));
	}

	private static ArrayList<String> common(GridView grid) {
		ListAdapter common = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
		ArrayList<ApplicationConfigItem> apps = new ArrayList<ApplicationConfigItem>();
		for (int i = 0; i < common.getCount(); i++)
			apps.add((ApplicationConfigItem) common.getItem(i));
		return names(apps);
	}

	@Test
	public void job18AddAndDragAppsIntoTheCommonOnesWhichAreKeptAndTilesOpenTheirFeature() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		GridView grid = AppGrid.open(tabs);
		ArrayList<ApplicationConfigItem> work = AppSettingsStore.buildAppGroups().get("工作协同");
		assertEquals("[任务]", common(grid).toString());
		AppGrid.tile(grid, "工作协同", "项目").performClick();
		assertEquals(GroupProjectListActivity.class.getName(), SignedIn.nextStarted().getComponent().getClassName());

		// A long press starts editing; two apps are added, the last dragged before the other.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 0);
		addButton(grid, "工作协同", work, "项目").performClick();
		SignedIn.runUntil(() -> common(grid).size() == 2);
		addButton(grid, "工作协同", work, "文件").performClick();
		SignedIn.runUntil(() -> common(grid).size() == 3 && grid.getChildCount() > 6);
		View from = grid.getChildAt(6), to = grid.getChildAt(5);
		touch(grid, MotionEvent.ACTION_DOWN, from.getLeft() + 10, from.getTop() + 10);
		grid.getOnItemLongClickListener().onItemLongClick(grid, from, 6, 0);
		touch(grid, MotionEvent.ACTION_MOVE, to.getLeft() + 10, to.getTop() + 10);
		SignedIn.runUntil(() -> true);
		touch(grid, MotionEvent.ACTION_UP, to.getLeft() + 10, to.getTop() + 10);
		assertEquals("[任务, 文件, 项目]", common(grid).toString());

		// Done: the order goes to the server and is what the app grid shows next time.
		grid.getRootView().findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("app_setting").isEmpty());
		JSONObject stored = signedIn.server.records("app_setting").get(0);
		assertEquals("commonApp_config", stored.getString("type"));
		assertEquals("[任务, 文件, 项目]", names(new ArrayList<ApplicationConfigItem>(stored.getJSONObject("content").getJSONArray("data").toJavaList(ApplicationConfigItem.class))).toString());
		assertEquals("[任务, 文件, 项目]", common(AppGrid.open(tabs)).toString());
	}

	/** The names of the common apps as the server last stored them. */
	private ArrayList<String> storedCommon() {
		List<JSONObject> stored = signedIn.server.records("app_setting");
		if (stored.isEmpty())
			return new ArrayList<String>();
		JSONObject last = stored.get(stored.size() - 1);
		return names(new ArrayList<ApplicationConfigItem>(last.getJSONObject("content").getJSONArray("data").toJavaList(ApplicationConfigItem.class)));
	}

	@Test
	public void anAppAddedWhileTheCommonAppsUploadReachesTheServerToo() throws Exception {
		// The grid's animations run on the old animation library's frame loop, which an animation
		// an earlier test left behind (its looper was reset under it) would keep from starting.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		GridView grid = AppGrid.open(tabs);
		ArrayList<ApplicationConfigItem> work = AppSettingsStore.buildAppGroups().get("工作协同");
		// Two apps that are not common yet: the first is added before Done, the second after it.
		ArrayList<String> first = common(grid), second = common(grid);
		for (String name : names(work)) {
			if (!second.contains(name) && second.size() < common(grid).size() + 2)
				second.add(name);
		}
		first.add(second.get(first.size()));
		View done = grid.getRootView().findViewById(R.id.groups_titlebar_right_btn);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 0);
		shadowOf(Looper.getMainLooper()).idle();
		addButton(grid, "工作协同", work, first.get(first.size() - 1)).performClick();
		SignedIn.runUntil(() -> common(grid).equals(first));

		// Done, and while the server is still busy with that upload the user edits again and adds
		// another app.
		synchronized (signedIn.server) {
			done.performClick();
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 0);
			addButton(grid, "工作协同", work, second.get(second.size() - 1)).performClick();
			for (int i = 0; i < 200 && !common(grid).equals(second); i++)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		SignedIn.runUntil(() -> storedCommon().equals(first));

		// Done again: the newer list is uploaded as well.
		done.performClick();
		SignedIn.runUntil(() -> storedCommon().equals(second));
	}
}
