package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.custom.CheckInFailDialog;
import com.jalvenix.custom.DatePick.WheelView;
import com.jalvenix.custom.CheckinDialog;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import testsupport.AppGrid;
import testsupport.Screens;
import testsupport.SignedIn;

/**
 * Jobs 48-51: checking in by location, Wi-Fi or photo, the attendance records and the rules
 * they follow, against the stand-in server. The office is at 31.2304, 121.4737 (300 m around);
 * the phone's clock is put at half past ten, local time, so a 09:00 start is passed.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {
	@Rule public SignedIn signedIn = new SignedIn();
	static final double OFFICE_LAT = 31.2304, OFFICE_LNG = 121.4737;
	private TimeZone zone;
	private String me;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int minutes = 10 * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
		minutes = minutes < -12 * 60 ? minutes + 24 * 60 : minutes;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
		me = UserSession.getUserId();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * The company's rule as the manager's rule screen submits it, and the settings it answers
	 * kept in the session as that screen keeps them.
	 */
	static void rule(String me, String onDuty, String offDuty, String workdays, String... others) {
		JSONObject config = new JSONObject(true).fluentPut("atd_name", "Office").fluentPut("switch_value", "1").fluentPut("location_distance", "300")
				.fluentPut("workdays", JSON.parseArray(workdays))
				.fluentPut("company_address_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "Head office").fluentPut("latitude", "" + OFFICE_LAT).fluentPut("longitude", "" + OFFICE_LNG)))
				.fluentPut("wifi_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("ssid", "OfficeNet").fluentPut("bssid", "aa:bb:cc:dd:ee:ff")))
				.fluentPut("duty_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("onduty_time", onDuty).fluentPut("offduty_time", offDuty)))
				.fluentPut("atd_uids", new JSONArray().fluentAdd(me).fluentAddAll(java.util.List.of(others)));
		String rule = new JSONObject(true).fluentPut("atd_admin_uids", new JSONArray().fluentAdd(me)).fluentPut("atd_configs", new JSONArray().fluentAdd(config)).toJSONString();
		CheckinSettingContent settings = GroupApi.submitCheckinRule(me, "", rule).getData();
		UserSession.getCurrentUser().getCom_info().setAtd_config(settings);
		UserSession.saveCurrentUser(RuntimeEnvironment.getApplication());
	}

	/** The phone's position as its location providers report it. */
	public static void locate(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	@Test
	public void job48TodayAsksForTheCheckInAndTheOfficeLocationChecksIn() throws Exception {
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]");
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		SignedIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckinDialog);
		CheckinDialog dialog = (CheckinDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.index_check_btn_root).performClick();
		// 50 m from the office
		locate(OFFICE_LAT + 0.00045, OFFICE_LNG);
		SignedIn.runUntil(() -> !signedIn.server.records("checkin").isEmpty());
		JSONObject checkin = signedIn.server.records("checkin").get(0);
		assertEquals(me, checkin.getString("user_id"));
		assertEquals("0", checkin.getString("is_force"));
		assertEquals("Head office", checkin.getString("location"));
		assertEquals("" + OFFICE_LAT, checkin.getString("lat"));
		SignedIn.runUntil(() -> ((TextView) dialog.findViewById(R.id.index_tip_text)).getText().toString().equals("打卡成功"));
		assertTrue(((TextView) dialog.findViewById(R.id.index_order_text)).getText().toString().startsWith("今日排名 1"));
	}

	@Test
	public void job48WithoutAFixCheckInHereStaysGreyedAndThePhotoStaysOpen() throws Exception {
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]");
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		SignedIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckinDialog);
		CheckinDialog dialog = (CheckinDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.index_check_btn_root).performClick();
		// No fix comes: after its wait the dialog offers the other ways.
		SignedIn.runUntil(() -> dialog.findViewById(R.id.index_check_fail_root).getVisibility() == View.VISIBLE);
		// Checking in here needs a place; a touch on it starts nothing and greys nothing else.
		Screens.tap(dialog.findViewById(R.id.index_fail_here_root));
		assertEquals("在此位置打卡", ((TextView) dialog.findViewById(R.id.index_check_here_btn)).getText().toString());
		assertTrue(dialog.findViewById(R.id.index_photo_work_btn).isEnabled());
		assertTrue(dialog.findViewById(R.id.index_fail_again_root).isEnabled());
		assertTrue(signedIn.server.records("checkin").isEmpty());
	}

	/** The check-in page of the attendance screen, opened from the Today screen's work board row. */
	static CompanyCheckInActivity attendanceFromToday() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		ListView list = today.findViewById(R.id.today_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.home_cover_check_root).performClick();
		Intent intent = SignedIn.nextStarted();
		assertEquals(CompanyCheckInActivity.class.getName(), intent.getComponent().getClassName());
		CompanyCheckInActivity attendance = Robolectric.buildActivity(CompanyCheckInActivity.class, intent).setup().get();
		SignedIn.runUntil(() -> attendance.findViewById(R.id.check_in_hint_text) != null && attendance.findViewById(R.id.my_check_in_root).getVisibility() == View.VISIBLE);
		return attendance;
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void job48OutsideTheOfficeChecksInHereMarkedLateThenWifiChecksOut() throws Exception {
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]");
		CompanyCheckInActivity attendance = attendanceFromToday();
		assertTrue(text(attendance, R.id.check_in_hint_text).startsWith("迟到"));
		attendance.findViewById(R.id.check_in_button).performClick();
		// About 5.5 km north of the office: outside its 300 m.
		locate(OFFICE_LAT + 0.05, OFFICE_LNG);
		SignedIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckInFailDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) failed.findViewById(R.id.check_in_fail_text)).getText().toString().startsWith("当前位置距离办公室55"));
		assertTrue(signedIn.server.records("checkin").isEmpty());
		failed.findViewById(R.id.check_in_at_this_position).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("checkin").isEmpty());
		JSONObject checkin = signedIn.server.records("checkin").get(0);
		assertEquals("1", checkin.getString("is_force"));
		assertEquals("1", checkin.getString("type"));
		assertEquals("" + (OFFICE_LAT + 0.05), checkin.getString("lat"));
		// On the timeline the check-in time is red: after the start of duty.
		SignedIn.runUntil(() -> attendance.findViewById(R.id.check_in_time_real).getVisibility() == View.VISIBLE);
		assertEquals(0xFFFB5130, ((TextView) attendance.findViewById(R.id.check_in_time_real)).getCurrentTextColor());

		// Back later on the office Wi-Fi with no location fix: leaving early, by Wi-Fi.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("OfficeNet");
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(wifi).setConnectionInfo(info);
		CompanyCheckInActivity again = attendanceFromToday();
		assertTrue(text(again, R.id.check_in_hint_text), text(again, R.id.check_in_hint_text).startsWith("早退"));
		again.findViewById(R.id.check_in_button).performClick();
		SignedIn.runUntil(() -> signedIn.server.records("checkin").size() == 2);
		checkin = signedIn.server.records("checkin").get(1);
		assertEquals("2", checkin.getString("type"));
		assertEquals("OfficeNet", checkin.getString("wifi_name"));
		assertEquals("aa:bb:cc:dd:ee:ff", checkin.getString("wifi_mac"));
	}

	@Test
	public void aCheckInWithinTheStartingMinuteShowsOnTime() throws Exception {
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]");
		CheckinListContent.CheckinItemContent punch = new CheckinListContent.CheckinItemContent();
		punch.setUser_id(me);
		punch.setType("1");
		punch.setTime(hirondelle.date4j.DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD") + " 09:00:40");
		punch.setLat("" + OFFICE_LAT);
		punch.setLng("" + OFFICE_LNG);
		punch.setIs_force("0");
		GroupApi.submitCheckin(me, "", punch);
		CompanyCheckInActivity attendance = attendanceFromToday();
		assertEquals("09:00", text(attendance, R.id.check_in_time_real));
		// Green, as the status counts the starting minute on time.
		assertEquals(0xFF74CF2D, ((TextView) attendance.findViewById(R.id.check_in_time_real)).getCurrentTextColor());
	}

	@Test
	public void job49NoFixChecksInWithAPhotoAndARemark() throws Exception {
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]");
		CompanyCheckInActivity attendance = attendanceFromToday();
		attendance.findViewById(R.id.check_in_button).performClick();
		// No fix comes: after its wait the page offers the photo.
		SignedIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckInFailDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.check_in_take_a_photo).performClick();
		Intent camera = SignedIn.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its picture where it was asked to.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		Files.copy(new File(AnnouncementJobsTest.picture("desk.png")).toPath(), shot.toPath());
		shadowOf(attendance).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
		Intent photoIntent = SignedIn.nextStarted();
		CheckInWithPhotoActivity photo = AnnouncementJobsTest.open(CheckInWithPhotoActivity.class, photoIntent);
		((EditText) photo.findViewById(R.id.check_in_photo_remark_edit)).setText(" At the client's ");
		photo.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(photo::isFinishing);
		JSONObject checkin = signedIn.server.records("checkin").get(0);
		assertEquals("At the client's", checkin.getString("remark"));
		JSONObject file = signedIn.server.records("file").get(0);
		assertEquals(file.getString("url"), checkin.getJSONObject("file").getString("file_url"));
		assertEquals("1", checkin.getString("is_force"));
		// The page shows it as a photo check-in, which opens the photo and remark.
		shadowOf(attendance).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		SignedIn.runUntil(() -> attendance.findViewById(R.id.check_in_state_img).getVisibility() == View.VISIBLE);
		attendance.findViewById(R.id.check_in_real_root).performClick();
		CheckInWithPhotoActivity shown = AnnouncementJobsTest.open(CheckInWithPhotoActivity.class, SignedIn.nextStarted());
		assertEquals("At the client's", text(shown, R.id.check_in_photo_detail));
		assertEquals(View.GONE, shown.findViewById(R.id.groups_titlebar_right_btn).getVisibility());
	}

	/** The views with the id under the root, in layout order. */
	static java.util.List<View> all(View root, int id) {
		java.util.List<View> found = new java.util.ArrayList<View>();
		if (root.getId() == id)
			found.add(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((android.view.ViewGroup) root).getChildAt(i), id));
		return found;
	}

	/** The team table's cell whose state text reads the time. */
	static TextView cell(android.app.Activity screen, String time) {
		for (View view : all(screen.findViewById(R.id.check_in_organization_table), R.id.check_in_state_text))
			if (((TextView) view).getText().toString().equals(time))
				return (TextView) view;
		return null;
	}

	@Test
	public void job50TheTeamTableShowsCheckInsWithTheirPlaceAndWifi() throws Exception {
		String clerk = GroupApi.registerUser("clerk@example.com", "Clerk", "secret2", "", "").getData().getId();
		signedIn.server.records("group").get(0).getJSONArray("group_users").add(new JSONObject().fluentPut("user_id", clerk).fluentPut("nickname", "Clerk"));
		com.jalvenix.service.GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> com.jalvenix.service.GroupDataService.getInstance().getUserById(clerk) != null);
		rule(me, "09:00:00", "18:00:00", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", clerk);
		String today = hirondelle.date4j.DateTime.today(TimeZone.getDefault()).format("YYYY-MM-DD");
		// The clerk's phone checked in at the office before nine; this phone on the Wi-Fi after.
		CheckinListContent.CheckinItemContent early = new CheckinListContent.CheckinItemContent();
		early.setUser_id(clerk);
		early.setType("1");
		early.setTime(today + " 08:55:00");
		early.setLat("" + OFFICE_LAT);
		early.setLng("" + OFFICE_LNG);
		early.setIs_force("0");
		GroupApi.submitCheckin(clerk, "", early);
		CheckinListContent.CheckinItemContent late = new CheckinListContent.CheckinItemContent();
		late.setUser_id(me);
		late.setType("1");
		late.setTime(today + " 09:20:00");
		late.setWifi_name("OfficeNet");
		GroupApi.submitCheckin(me, "", late);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyCheckInActivity.class);
		CompanyCheckInActivity attendance = Robolectric.buildActivity(CompanyCheckInActivity.class, intent).setup().get();
		((androidx.viewpager.widget.ViewPager) attendance.findViewById(R.id.checkin_page)).setCurrentItem(1);
		SignedIn.runUntil(() -> cell(attendance, "08:55") != null && cell(attendance, "09:20") != null);
		assertEquals(0xFF008800, cell(attendance, "08:55").getCurrentTextColor());
		assertEquals(0xFFFB5130, cell(attendance, "09:20").getCurrentTextColor());
		// Clerk's check-in opens its place on the map, this phone's its Wi-Fi.
		((View) cell(attendance, "08:55").getParent()).performClick();
		Intent map = SignedIn.nextStarted();
		assertEquals(UserAMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(OFFICE_LAT, map.getDoubleExtra("INTENT_LOCATION_LAT_KEY", 0), 0.000001);
		UserAMapActivity place = Robolectric.buildActivity(UserAMapActivity.class, map).setup().get();
		((View) cell(attendance, "09:20").getParent()).performClick();
		CheckWifiActivity wifi = AnnouncementJobsTest.open(CheckWifiActivity.class, SignedIn.nextStarted());
		assertEquals("OfficeNet", text(wifi, R.id.check_wifi_name));
	}

	@Test
	public void job51ManagerSetsTheRuleHoursWorkdaysPlaceWifiAndDepartment() throws Exception {
		// The manager opens attendance from its tile and the rules from its title bar.
		AppGrid.tile(AppGrid.open(Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get()), "办公流程", "考勤").performClick();
		CompanyCheckInActivity attendance = AnnouncementJobsTest.open(CompanyCheckInActivity.class, SignedIn.nextStarted());
		attendance.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent rulesIntent = SignedIn.nextStarted();
		SelectCheckRuleActivity rules = AnnouncementJobsTest.open(SelectCheckRuleActivity.class, rulesIntent);
		SignedIn.runUntil(() -> rules.findViewById(R.id.show_root).getVisibility() == View.VISIBLE);
		rules.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent editIntent = SignedIn.nextStarted();
		SettingCheckInActivity edit = AnnouncementJobsTest.open(SettingCheckInActivity.class, editIntent);
		((EditText) edit.findViewById(R.id.setting_check_name_text)).setText("Office");
		// Hours: off duty at 17:30.
		edit.findViewById(R.id.setting_check_offwork_root).performClick();
		android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(17);
		((WheelView) picker.findViewById(R.id.second)).setCurrentItem(30);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Workdays: Saturday too.
		edit.findViewById(R.id.setting_check_workday_root).performClick();
		Intent daysIntent = SignedIn.nextStarted();
		SettingCheckinWorkdayActivity days = AnnouncementJobsTest.open(SettingCheckinWorkdayActivity.class, daysIntent);
		days.findViewById(R.id.setting_workday_6).performClick();
		days.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(edit).receiveResult(daysIntent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
		// The place, found on the map by its name.
		edit.findViewById(R.id.setting_check_addlocation_root).performClick();
		Intent mapIntent = SignedIn.nextStarted();
		SearchMapActivity map = AnnouncementJobsTest.open(SearchMapActivity.class, mapIntent);
		locate(31.2397, 121.4998);
		map.findViewById(R.id.groups_titlebar_right_btn).performClick();
		((EditText) map.findViewById(R.id.search_title_bar_search_edit)).setText("东方明珠");
		ListView tips = map.findViewById(R.id.search_result_list);
		SignedIn.runUntil(() -> tips.getAdapter() != null && tips.getAdapter().getCount() > 0);
		tips.performItemClick(null, 0, 0);
		ListView places = map.findViewById(R.id.search_list);
		SignedIn.runUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() > places.getHeaderViewsCount());
		places.performItemClick(null, places.getHeaderViewsCount(), 0);
		map.findViewById(R.id.groups_titlebar_right_btn2).performClick();
		shadowOf(edit).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// The Wi-Fi in range.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.ScanResult office = new android.net.wifi.ScanResult();
		office.SSID = "OfficeNet";
		office.BSSID = "aa:bb:cc:dd:ee:ff";
		shadowOf(wifi).setScanResults(java.util.List.of(office));
		edit.findViewById(R.id.setting_check_addwifi_root).performClick();
		Intent wifiIntent = SignedIn.nextStarted();
		ChooseWifiActivity networks = AnnouncementJobsTest.open(ChooseWifiActivity.class, wifiIntent);
		((ListView) networks.findViewById(R.id.wifi_list)).performItemClick(null, 0, 0);
		shadowOf(edit).receiveResult(wifiIntent, shadowOf(networks).getResultCode(), shadowOf(networks).getResultIntent());
		// Who: the department the user is in.
		edit.findViewById(R.id.setting_check_department_root).performClick();
		Intent chooserIntent = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = AnnouncementJobsTest.open(ChooseOrganizationActivity.class, chooserIntent);
		com.jalvenix.custom.treeview.TreeViewList tree = chooser.findViewById(R.id.tree);
		String department = null;
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if (((com.jalvenix.content.GroupInfoContent.GroupInfo) tree.getAdapter().getItem(i)).getGroup_name().equals("未分配部门")) {
				department = ((com.jalvenix.content.GroupInfoContent.GroupInfo) tree.getAdapter().getItem(i)).getGroup_id();
				tree.performItemClick(null, i, i);
			}
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(edit).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(edit::isFinishing);

		JSONObject config = signedIn.server.records("checkin_rule").get(0).getJSONArray("atd_configs").getJSONObject(0);
		assertEquals("Office", config.getString("atd_name"));
		assertEquals("09:00:00", config.getJSONArray("duty_list").getJSONObject(0).getString("onduty_time"));
		assertEquals("17:30:00", config.getJSONArray("duty_list").getJSONObject(0).getString("offduty_time"));
		assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]", config.getJSONArray("workdays").toJSONString());
		assertEquals("东方明珠广播电视塔", config.getJSONArray("company_address_list").getJSONObject(0).getString("name"));
		assertEquals("OfficeNet", config.getJSONArray("wifi_list").getJSONObject(0).getString("ssid"));
		assertEquals("[\"" + department + "\"]", config.getJSONArray("atd_gids").toJSONString());
		// The rule holds for this user now; the list shows it.
		assertEquals("17:30:00", UserSession.getCurrentUser().getCom_info().getAtd_config().getDuty_list().get(0).getOffduty_time());
		shadowOf(rules).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		View row = ((ListView) rules.findViewById(R.id.rule_list)).getAdapter().getView(0, null, null);
		assertEquals("考勤时段:09:00-17:30", ((TextView) row.findViewById(R.id.rule_time)).getText().toString());
		assertEquals("适用范围:未分配部门", ((TextView) row.findViewById(R.id.rule_match)).getText().toString());
	}

	@Test
	public void theUnnamedDefaultRuleIsSavedUnderTheDefaultName() throws Exception {
		// The company's default rule, first in its list, as the server keeps it: without a name.
		signedIn.server.store("checkin_rule", JSON.parseObject("{atd_admin_uids:[],no_atd_uids:[],atd_configs:[{atd_name:'',switch_value:'1',"
				+ "location_distance:'300',workdays:['1','2','3','4','5'],duty_list:[{onduty_time:'09:00:00',offduty_time:'18:00:00'}]}]}"));
		AppGrid.tile(AppGrid.open(Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get()), "办公流程", "考勤").performClick();
		CompanyCheckInActivity attendance = AnnouncementJobsTest.open(CompanyCheckInActivity.class, SignedIn.nextStarted());
		attendance.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SelectCheckRuleActivity rules = AnnouncementJobsTest.open(SelectCheckRuleActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> rules.findViewById(R.id.show_root).getVisibility() == View.VISIBLE);
		ListView list = rules.findViewById(R.id.rule_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_root).performClick();
		SettingCheckInActivity edit = AnnouncementJobsTest.open(SettingCheckInActivity.class, SignedIn.nextStarted());
		assertEquals("默认考勤规则", ((EditText) edit.findViewById(R.id.setting_check_name_text)).getText().toString());
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(edit::isFinishing);
		assertEquals("默认考勤规则", signedIn.server.records("checkin_rule").get(0).getJSONArray("atd_configs").getJSONObject(0).getString("atd_name"));
	}

	@Test
	public void ruleOnADayThatIsNoWorkdayTodayAsksForNoCheckIn() throws Exception {
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		JSONArray otherDays = new JSONArray();
		for (int day = 1; day <= 7; day++)
			if (day != (weekday == Calendar.SUNDAY ? 7 : weekday - 1))
				otherDays.add("" + day);
		rule(me, "09:00:00", "18:00:00", otherDays.toJSONString());
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		SmartCoverActivity today = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_TODAY);
		long until = System.currentTimeMillis() + 1500;
		SignedIn.runUntil(() -> System.currentTimeMillis() > until);
		assertFalse(ShadowDialog.getLatestDialog() instanceof CheckinDialog);
		ListView list = today.findViewById(R.id.today_list);
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.home_cover_check_root).getVisibility());
	}
}
