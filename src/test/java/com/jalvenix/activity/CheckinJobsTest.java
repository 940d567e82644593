package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.custom.CheckInFailDialog;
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

import java.util.Calendar;
import java.util.TimeZone;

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
	static void rule(String me, String onDuty, String offDuty, String workdays) {
		JSONObject config = new JSONObject(true).fluentPut("atd_name", "Office").fluentPut("switch_value", "1").fluentPut("location_distance", "300")
				.fluentPut("workdays", JSON.parseArray(workdays))
				.fluentPut("company_address_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "Head office").fluentPut("latitude", "" + OFFICE_LAT).fluentPut("longitude", "" + OFFICE_LNG)))
				.fluentPut("wifi_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("ssid", "OfficeNet").fluentPut("bssid", "aa:bb:cc:dd:ee:ff")))
				.fluentPut("duty_list", new JSONArray().fluentAdd(new JSONObject().fluentPut("onduty_time", onDuty).fluentPut("offduty_time", offDuty)))
				.fluentPut("atd_uids", new JSONArray().fluentAdd(me));
		String rule = new JSONObject(true).fluentPut("atd_admin_uids", new JSONArray().fluentAdd(me)).fluentPut("atd_configs", new JSONArray().fluentAdd(config)).toJSONString();
		CheckinSettingContent settings = GroupApi.submitCheckinRule(me, "", rule).getData();
		UserSession.getCurrentUser().getCom_info().setAtd_config(settings);
		UserSession.saveCurrentUser(RuntimeEnvironment.getApplication());
	}

	/** The phone's position as its location providers report it. */
	static void locate(double lat, double lng) {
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
}
