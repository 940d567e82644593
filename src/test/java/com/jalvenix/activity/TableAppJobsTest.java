package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TitleBarMenu.pickMenu;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.JSAutoCompute;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.AppGrid;
import testsupport.SignedIn;

/**
 * Jobs 41-43: a custom table app's rows, listed, searched and filtered, created and edited, and
 * acted on from their detail page, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TableAppJobsTest {
	@Rule public SignedIn signedIn = new SignedIn(false);

	/** The company's table apps as its admin made them: one block with a name and a city; an order whose total is computed. */
	private static final String CONTACTS = "{app_id:'contacts',show_id:'contacts',name:'Contacts',type:'3',all_member_operate:'1',excel_app:{user_list:[{excel_key:'b1',"
			+ "excel_user_type:'1',excel_content_list:[{key:'name',name:'Name',show_type:['phone'],can_edit:true,is_option:'0',value:{type:'1'}},"
			+ "{key:'city',name:'City',show_type:['phone'],can_edit:true,is_option:'1',value:{type:'1'}},"
			+ "{key:'phone',name:'Phone',can_edit:true,is_option:'1',value:{type:'23'}}]}]}}";
	private static final String ORDERS = "{app_id:'orders',show_id:'orders',name:'Orders',type:'3',all_member_operate:'1',excel_app:{user_list:[{excel_key:'o1',"
			+ "excel_user_type:'1',excel_content_list:[{key:'item',name:'Item',show_type:['phone'],is_option:'0',value:{type:'1'}},"
			+ "{key:'price',name:'Price',show_type:['phone'],is_option:'0',value:{type:'3'}},{key:'qty',name:'Qty',show_type:['phone'],is_option:'0',value:{type:'3'}},"
			+ "{key:'total',name:'Total',show_type:['phone'],is_option:'1',value:{type:'3'},value_ref4logic:{logic:'table.item:{price}*{qty}'}}]}]}}";

	/** The apps are the company's before the user signs in; the app loads them with the company's sync. */
	@Before
	public void tableAppWithRows() {
		signedIn.register();
		signedIn.server.store("app_config", JSON.parseObject(CONTACTS));
		signedIn.server.store("app_config", JSON.parseObject(ORDERS));
		signedIn.signIn();
		row("Alice", "Paris");
		row("Bob", "Rome");
		row("Ann", "Paris");
	}

	/** A row as CreateExcelActivity posts it. */
	private static void row(String name, String city) {
		GroupApi.submitApproverList("", "", "contacts", "[{excel_key:'b1',excel_user_type:'1',excel_user_id:'" + UserSession.getUserId() + "',excel_content_list:[{key:'name',value:{type:'1',value:'" + name + "',value_name:'" + name
				+ "'}},{key:'city',value:{type:'1',value:'" + city + "',value_name:'" + city + "'}},{key:'phone',value:{type:'23',value:'13800000000',value_name:'13800000000'}}]}]", "[]");
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of the table's cells, as the screen lays them out. */
	private static List<String> cells(Activity table) {
		List<String> texts = new ArrayList<String>();
		collect(table.findViewById(R.id.excel_table), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getId() == R.id.excel_body_content)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void filterScreenNarrowsTheTableAndKeepsTheFilterForLater() {
		ActivityLauncher.openExcelTable(Robolectric.buildActivity(Activity.class).get(), "contacts", "", "");
		ExcelTableActivity table = open(ExcelTableActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> cells(table).contains("Bob"));
		table.findViewById(R.id.groups_titlebar_right_image2).performClick();
		Intent filterIntent = SignedIn.nextStarted();
		ExcelFilterActivity filter = open(ExcelFilterActivity.class, filterIntent);
		filter.findViewById(R.id.add_btn).performClick();
		ListView fields = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filter_lsitview);
		int city = 0;
		while (!((ShenpiCustomItemContent) fields.getAdapter().getItem(city)).getName().equals("City"))
			city++;
		fields.getAdapter().getView(city, null, fields).findViewById(R.id.item_name).performClick();
		((EditText) filter.findViewById(R.id.value_text)).setText("Par");
		filter.findViewById(R.id.filter_save_common).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText("Paris people");
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		SignedIn.runUntil(() -> signedIn.server.records("app_setting").size() == 1);
		JSONObject saved = signedIn.server.records("app_setting").get(0).getJSONObject("content");
		assertEquals("contacts", saved.getString("app_id"));
		assertEquals("Paris people", saved.getJSONArray("commonFilter").getJSONObject(0).getString("name"));

		filter.findViewById(R.id.confire_btn).performClick();
		assertEquals(75, shadowOf(filter).getResultCode());
		shadowOf(table).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		SignedIn.runUntil(() -> cells(table).containsAll(List.of("Alice", "Ann")) && !cells(table).contains("Bob"));
	}

	/** Types the text into the form's row of the item with the key. */
	private static void type(Activity form, String key, String text) {
		ViewGroup rows = (ViewGroup) form.findViewById(R.id.content_root);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((ShenpiCustomItemContent) rows.getChildAt(i).getTag()).getKey().equals(key))
				((EditText) rows.getChildAt(i).findViewById(R.id.setting_edit)).setText(text);
	}

	/** The shown text of the form's row of the item with the key. */
	private static String shown(Activity form, String key) {
		ViewGroup rows = (ViewGroup) form.findViewById(R.id.content_root);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((ShenpiCustomItemContent) rows.getChildAt(i).getTag()).getKey().equals(key))
				return ((TextView) rows.getChildAt(i).findViewById(R.id.setting_text)).getText().toString();
		return null;
	}

	@Test
	public void job42CreateARowWhoseTotalIsComputed() throws Exception {
		ActivityLauncher.openExcelTable(Robolectric.buildActivity(Activity.class).get(), "orders", "", "");
		ExcelTableActivity table = open(ExcelTableActivity.class, SignedIn.nextStarted());
		table.findViewById(R.id.create_excel_btn).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateExcelActivity form = open(CreateExcelActivity.class, createIntent);
		form.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请填写\"Item\"", ShadowToast.getTextOfLatestToast());

		type(form, "item", "Pens");
		type(form, "price", "2.5");
		type(form, "qty", "4");
		// The formula goes to the evaluator page, which answers through its "android" bridge.
		Field page = JSAutoCompute.class.getDeclaredField("webView");
		page.setAccessible(true);
		WebView evaluator = (WebView) page.get(JSAutoCompute.getInstance());
		Matcher call = Pattern.compile("javascript:autoCompute\\((\\d+),.*var value=(.*); var num.*").matcher(shadowOf(evaluator).getLastLoadedUrl());
		assertTrue(call.matches());
		assertEquals("(2.5)*(4.0)", call.group(2));
		((JSAutoCompute.JavaScriptInterface) shadowOf(evaluator).getJavascriptInterface("android")).onResult("10.0", call.group(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10", shown(form, "total"));

		form.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(form::isFinishing);
		JSONObject row = signedIn.server.records("excel").get(3);
		assertEquals("orders", row.getString("app_id"));
		assertEquals("10.0", row.getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list").getJSONObject(3).getJSONObject("value").getString("value"));
		shadowOf(table).receiveResult(createIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		SignedIn.runUntil(() -> cells(table).contains("Pens"));
	}

	/** The detail row that shows the text. */
	private static View detailRow(Activity detail, String text) {
		List<View> found = new ArrayList<View>();
		detail.findViewById(R.id.content_root).findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : (View) found.get(0).getParent().getParent().getParent();
	}

	@Test
	public void job43OpenARowCallCommentEditAndDelete() {
		ActivityLauncher.openExcelTable(Robolectric.buildActivity(Activity.class).get(), "contacts", "", "");
		ExcelTableActivity table = open(ExcelTableActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> cells(table).contains("Bob"));
		List<View> bob = new ArrayList<View>();
		table.findViewById(R.id.excel_table).findViewsWithText((ArrayList<View>) bob, "Bob", View.FIND_VIEWS_WITH_TEXT);
		((View) bob.get(0).getParent()).performClick();
		Intent detailIntent = SignedIn.nextStarted();
		ExcelDetailActivity detail = open(ExcelDetailActivity.class, detailIntent);
		SignedIn.runUntil(() -> detailRow(detail, "Rome") != null);
		String id = signedIn.server.records("excel").get(1).getString("id");

		detailRow(detail, "13800000000").findViewById(R.id.setting_root).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13800000000", call.getAction() + " " + call.getData());
		detailRow(detail, "13800000000").findViewById(R.id.setting_root).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000000", sms.getAction() + " " + sms.getData());

		detail.findViewById(R.id.excel_detail_bottom).performClick();
		((EditText) detail.findViewById(R.id.groups_chat_edittext)).setText("Called him");
		detail.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> !signedIn.server.records("comment").isEmpty());
		assertEquals(id, signedIn.server.records("comment").get(0).getString("item_id"));
		assertEquals("Called him", signedIn.server.records("comment").get(0).getString("content"));
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SignedIn.runUntil(() -> detail.findViewById(R.id.groups_chat_edittext) == null);

		pickMenu(detail, "编辑");
		Intent editIntent = SignedIn.nextStarted();
		CreateExcelActivity edit = open(CreateExcelActivity.class, editIntent);
		type(edit, "city", "Milan");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(edit::isFinishing);
		assertEquals("Milan", signedIn.server.records("excel").get(1).getJSONArray("user_list").getJSONObject(0).getJSONArray("excel_content_list").getJSONObject(1)
				.getJSONObject("value").getString("value"));
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		SignedIn.runUntil(() -> detailRow(detail, "Milan") != null);

		pickMenu(detail, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(detail::isFinishing);
		assertEquals(2, signedIn.server.records("excel").size());
		shadowOf(table).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		SignedIn.runUntil(() -> !cells(table).contains("Bob"));
	}

	@Test
	public void job41BrowseSearchAndFilterATableApp() throws Exception {
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		AppGrid.tile(AppGrid.open(tabs), "自建应用", "Contacts").performClick();
		ExcelTableActivity table = open(ExcelTableActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> cells(table).containsAll(List.of("Alice", "Bob", "Ann")));
		EditText search = (EditText) table.findViewById(R.id.search_view_edit);
		search.setText("Bo");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SignedIn.runUntil(() -> cells(table).contains("Bob") && !cells(table).contains("Alice"));

		// The feed opens the table filtered to one value of a field.
		ActivityLauncher.openExcelTable(table, "contacts", "user_list.b1.excel_content_list.city.value", "Paris");
		ExcelTableActivity paris = open(ExcelTableActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> cells(paris).containsAll(List.of("Alice", "Ann")));
		assertFalse(cells(paris).contains("Bob"));
	}
}
