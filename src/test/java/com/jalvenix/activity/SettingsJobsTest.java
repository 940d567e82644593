package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.custom.DatePick.WheelView;
import com.jalvenix.custom.lockpattern.LocusPassWordView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.jalvenix.widget.WidgetBaseProvider;
import com.valmedor.www.InitActivity;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testsupport.SignedIn;

/**
 * Jobs 76-78: personal preferences, the gesture lock and help with the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Draws through the points (0-8, row by row) of the pattern view as a finger does. */
	private static void draw(Activity screen, int... points) {
		LocusPassWordView view = screen.findViewById(R.id.pass_word_view);
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i <= points.length; i++) {
			int point = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time, action, (view.getWidth() - 3 * cell) / 2 + cell * (point % 3 + 0.5f),
					(view.getHeight() - 3 * cell) / 2 + cell * (point / 3 + 0.5f), 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Puts the finger down on, moves it over or lifts it from one point of the pattern view. */
	private static void touch(Activity screen, int action, int point) {
		LocusPassWordView view = screen.findViewById(R.id.pass_word_view);
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, (view.getWidth() - 3 * cell) / 2 + cell * (point % 3 + 0.5f),
				(view.getHeight() - 3 * cell) / 2 + cell * (point / 3 + 0.5f), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void job76RemindersSoundsHabitsThemeAboutAndNewFunctions() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		tabs.findViewById(R.id.mine_btn).performClick();
		HomeMoreActivity mine = SignedIn.openTab(tabs, tabs.getTabHost().getCurrentTabTag());

		// The daily to-do reminder is the user's setting on the server.
		mine.findViewById(R.id.setting_remind_root).performClick();
		SettingRemindActivity remind = open(SettingRemindActivity.class, SignedIn.nextStarted());
		remind.findViewById(R.id.setting_day_job_img).performClick();
		SignedIn.runUntil(() -> "1".equals(UserSession.getCurrentUser().getNotice_today_todo()));
		assertEquals("1", signedIn.server.records("user").get(0).getString("notice_today_todo"));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// The reminder time, picked and confirmed, shows and is kept for the next visit.
		remind.findViewById(R.id.setting_day_job_time_root).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(9);
		((WheelView) picker.findViewById(R.id.second)).setCurrentItem(5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(() -> "09:05".equals(text(remind, R.id.setting_day_job_time_text)));
		assertEquals("09:05", text(Robolectric.buildActivity(SettingRemindActivity.class).setup().get(), R.id.setting_day_job_time_text));

		mine.findViewById(R.id.setting_use_habit_root).performClick();
		SettingUserHabitActivity habits = open(SettingUserHabitActivity.class, SignedIn.nextStarted());
		boolean childTasks = AppSettingsStore.isChildTaskShown(me);
		habits.findViewById(R.id.setting_show_child_task_root).performClick();
		assertEquals(!childTasks, AppSettingsStore.isChildTaskShown(me));

		mine.findViewById(R.id.setting_customize_root).performClick();
		SettingThemeActivity themes = open(SettingThemeActivity.class, SignedIn.nextStarted());
		GridView grid = themes.findViewById(R.id.setting_theme_grid);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("星空", UserSession.getTheme());

		mine.findViewById(R.id.more_setting_root).performClick();
		SettingActivity settings = open(SettingActivity.class, SignedIn.nextStarted());
		settings.findViewById(R.id.setting_sound_root).performClick();
		SoundSettingActivity silence = open(SoundSettingActivity.class, SignedIn.nextStarted());
		silence.findViewById(R.id.sound_2_hour).performClick();
		assertTrue(silence.isFinishing());
		assertTrue(AppSettingsStore.getSoundOffRemainingMillis() > 3600000L);
		settings.findViewById(R.id.setting_notify_sound_root).performClick();
		NotificationSoundSettingActivity sounds = open(NotificationSoundSettingActivity.class, SignedIn.nextStarted());
		boolean vibrate = AppSettingsStore.isVibrateEnabled();
		sounds.findViewById(R.id.sound_viberate_img).performClick();
		assertEquals(!vibrate, AppSettingsStore.isVibrateEnabled());
		settings.findViewById(R.id.setting_about_root).performClick();
		assertEquals("版本 1.0", text(open(AboutActivity.class, SignedIn.nextStarted()), R.id.about_update_version));
		settings.findViewById(R.id.setting_new_function_root).performClick();
		open(NewFucntionActivity.class, SignedIn.nextStarted());
	}

	@Test
	public void aDataRepairCancelledWhileItWaitsForTheResyncEndsItsTask() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		tabs.findViewById(R.id.mine_btn).performClick();
		HomeMoreActivity mine = SignedIn.openTab(tabs, tabs.getTabHost().getCurrentTabTag());
		mine.findViewById(R.id.setting_safty_privacy_root).performClick();
		SettingSaftyPrivacyActivity privacy = open(SettingSaftyPrivacyActivity.class, SignedIn.nextStarted());
		privacy.findViewById(R.id.setting_repair_root).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		SignedIn.runUntil(() -> ((ThreadPoolExecutor) NetTask.executor).getActiveCount() == 0);
	}

	@Test
	public void job77SetTheGesturePatternUnlockTheAppAndChangeIt() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_lock_app_root).performClick();
		ActivityController<SettingLockAppActivity> lockSettings = Robolectric.buildActivity(SettingLockAppActivity.class, SignedIn.nextStarted()).setup();
		assertEquals(View.GONE, lockSettings.get().findViewById(R.id.setting_psw_root).getVisibility());
		lockSettings.get().findViewById(R.id.setting_psw_enable_img).performClick();
		SettingLockAppDetailActivity detail = open(SettingLockAppDetailActivity.class, SignedIn.nextStarted());
		draw(detail, 0, 1, 2, 5);
		assertEquals("请重复绘制", text(detail, R.id.login_toast));
		draw(detail, 0, 1, 2, 5);
		assertTrue(detail.isFinishing());
		assertNotEquals("", UserSession.getNoMoney());
		lockSettings.pause().resume();
		assertEquals(View.VISIBLE, lockSettings.get().findViewById(R.id.setting_psw_root).getVisibility());

		// Back from the background, the app asks for the pattern.
		lockSettings.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lockSettings.resume();
		LockAppActivity lock = open(LockAppActivity.class, SignedIn.nextStarted());
		draw(lock, 0, 1, 2);
		assertEquals("手势密码不正确，请重新绘制(还可以再尝试2次)", text(lock, R.id.login_toast));
		draw(lock, 0, 1, 2, 5);
		assertTrue(lock.isFinishing());
		assertTrue(LockAppActivity.unlocked);

		// A new pattern only after the old one.
		lockSettings.get().findViewById(R.id.setting_psw_root).performClick();
		SettingLockAppDetailActivity change = open(SettingLockAppDetailActivity.class, SignedIn.nextStarted());
		assertEquals("请绘制旧手势密码", text(change, R.id.login_toast));
		draw(change, 0, 1, 2, 5);
		assertEquals("请绘制新的手势密码", text(change, R.id.login_toast));
		draw(change, 6, 7, 8);
		draw(change, 6, 7, 8);
		assertTrue(change.isFinishing());
		lockSettings.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lockSettings.resume();
		LockAppActivity again = open(LockAppActivity.class, SignedIn.nextStarted());
		draw(again, 6, 7, 8);
		assertTrue(again.isFinishing());

		// Off: no more lock.
		lockSettings.get().findViewById(R.id.setting_psw_enable_img).performClick();
		assertEquals("", UserSession.getNoMoney());
	}

	@Test
	public void aRepeatStartedWhileTheFirstPatternIsStillShownIsTakenWhole() {
		SettingLockAppActivity lockSettings = Robolectric.buildActivity(SettingLockAppActivity.class).setup().get();
		lockSettings.findViewById(R.id.setting_psw_enable_img).performClick();
		SettingLockAppDetailActivity detail = open(SettingLockAppDetailActivity.class, SignedIn.nextStarted());
		draw(detail, 0, 1, 2, 5);
		// The first pattern is cleared 300 ms after it ends; the repeat begins before that.
		touch(detail, MotionEvent.ACTION_DOWN, 0);
		touch(detail, MotionEvent.ACTION_MOVE, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		touch(detail, MotionEvent.ACTION_MOVE, 2);
		touch(detail, MotionEvent.ACTION_UP, 5);
		assertTrue(detail.isFinishing());
		assertNotEquals("", UserSession.getNoMoney());
	}

	@Test
	public void aThirdWrongPatternSignsTheUserOutToTheLoginWithTheAccount() {
		UserSession.getCurrentUser().setAccount(signedIn.account);
		UserSession.saveNoMoney("0125");
		LockAppActivity lock = Robolectric.buildActivity(LockAppActivity.class).setup().get();
		draw(lock, 3, 4, 5);
		draw(lock, 6, 7, 8);
		assertEquals("手势密码不正确，请重新绘制(还可以再尝试1次)", text(lock, R.id.login_toast));
		draw(lock, 6, 7, 8);
		Intent login = SignedIn.nextStarted();
		assertEquals(InitActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(signedIn.account, login.getStringExtra("REGISTER_LOGINNAME_NAME"));
		assertNull(UserSession.getCurrentUser());
		assertEquals("", UserSession.getNoMoney());
	}

	@Test
	public void job78CustomerServiceGuidesAndTheHomeScreenWidget() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GlobalDefine.createLocalDirs();
		// Customer service from the app tab's menu: the support chat and the hot line.
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		Activity apps = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_APPLICATION);
		apps.findViewById(R.id.groups_titlebar_right_btn).performClick();
		ListView menu = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		CustomerServiceActivity service = open(CustomerServiceActivity.class, SignedIn.nextStarted());
		ListView channels = service.findViewById(R.id.customer_service_list);
		channels.getAdapter().getView(0, null, channels).findViewById(R.id.service_item_root).performClick();
		assertEquals("p2p_52396ae0f5b787a72000000c", SignedIn.nextStarted().getStringExtra("INTENT_GROUP_ID_KEY"));
		channels.getAdapter().getView(1, null, channels).findViewById(R.id.service_item_root).performClick();
		assertEquals(Intent.ACTION_CALL, SignedIn.nextStarted().getAction());

		// A guide the server offers is downloaded (a zip of its profile and pictures) and opened.
		File zip = File.createTempFile("guide", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("profile.txt"));
			out.write("[{gif_name:'1.gif',hint:'Tap +',type:'2',event_rect:'0,0,100,100'}]".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("1.gif"));
			out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a'});
		}
		String url = GroupApi.uploadFile("files", zip.getPath(), null).getData().getUrl();
		signedIn.server.store("guide", new JSONObject().fluentPut("title", "Create a task").fluentPut("android", url));
		ActivityLauncher.openGuideList(apps, false);
		GuideListActivity guides = open(GuideListActivity.class, SignedIn.nextStarted());
		ListView list = guides.findViewById(R.id.guide_list);
		SignedIn.runUntil(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Create a task", ((TextView) row.findViewById(R.id.guide_name)).getText().toString());
		row.findViewById(R.id.guide_download_btn).performClick();
		SignedIn.runUntil(() -> new File(GroupsHelper.buildCachePath(url) + "/profile.txt").exists());
		list.performItemClick(row, 0, 0);
		Intent detail = SignedIn.nextStarted();
		assertEquals(GroupsHelper.buildCachePath(url) + "/", detail.getStringExtra("INTENT_GUIDE_DIR_KEY"));
		// The guide's steps are read from the download (its GIFs need the device's decoder).
		assertFalse(open(GuideDetailActivity.class, detail).isFinishing());

		// The widget: its set-up keeps the chosen tasks; a tap opens the app at the chat tab.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int widgetId = widgets.createWidget(WidgetBaseProvider.class, R.layout.widget_base);
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		config.findViewById(R.id.all_task_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		WidgetBaseProvider.updateAllWidgets();
		View widget = widgets.getViewFor(widgetId);
		assertEquals("进行中和我分配的任务", ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());
		widget.findViewById(R.id.widget_root).performClick();
		Intent jump = SignedIn.nextStarted();
		assertTrue(jump.getBooleanExtra("INTENT_WIDGET_JUMP_CHAT", false));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.valmedor.www", PackageManager.GET_PERMISSIONS).requestedPermissions);
		open(InitActivity.class, jump);
		Intent chatTab = SignedIn.nextStarted();
		assertEquals(SmartCoverTabActivity.class.getName(), chatTab.getComponent().getClassName());
		assertEquals(1, chatTab.getIntExtra("INTENT_CHOSE_TAB_KEY", 0));
	}

	private static View find(View root, Class<?> type) {
		if (type.isInstance(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
