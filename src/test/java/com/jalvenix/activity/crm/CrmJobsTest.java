package com.jalvenix.activity.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignedIn.nextStarted;
import static testsupport.SignedIn.runUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvenix.activity.CardCameraActivity;
import com.jalvenix.activity.CheckinJobsTest;
import com.jalvenix.activity.ChooseOrganizationActivity;
import com.jalvenix.activity.SearchMapActivity;
import com.jalvenix.activity.CrmFunctionIntroActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.custom.FloatEditView;
import com.jalvenix.custom.FloatPhoneCallView;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.service.PhoneCallReceiver;
import com.jalvenix.task.CrmConfigTask;
import com.valmedor.www.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.SignedIn;

/**
 * The CRM jobs (65-72) through their screens against the stand-in server, and the rules they rest
 * on: the CRM module's validity, customer owners and followers, the forms' checks.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmJobsTest {
	@Rule
	public SignedIn signedIn = new SignedIn();
	private String me;
	private String bob;

	@Before
	public void joinSalesTeam() {
		// The user and a colleague, Bob, are in the company's sales department, as the sync hands on.
		me = UserSession.getUserId();
		bob = GroupApi.registerUser("bob@example.com", "Bob", "secret2", "", "").getData().getId();
		JSONObject sales = signedIn.server.store("group", new JSONObject().fluentPut("group_name", "Sales").fluentPut("group_special", "crm").fluentPut("is_temp", "0")
				.fluentPut("group_users", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", me).fluentPut("user_role", "0"))
						.fluentAdd(new JSONObject().fluentPut("user_id", bob).fluentPut("user_role", "0"))));
		sales.put("group_id", sales.getString("id"));
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		runUntil(() -> GroupDataService.getInstance().findGroupInfo(sales.getString("id")) != null);
	}

	private List<JSONObject> stored(String collection) {
		return signedIn.server.records(collection);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The view that a list's adapter makes for the first item that shows the text. */
	private static View row(Activity activity, int list, String text) {
		return row((ListView) activity.findViewById(list), text);
	}

	private static View row(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View item = rows.getAdapter().getView(i, null, rows);
			if (find(item, text) != null)
				return item;
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (find(rows.getAdapter().getView(i, null, rows), text) != null)
				return true;
		}
		return false;
	}

	/** Clicks the avatar of the member of that name in the member grid of a picker. */
	private static void clickMember(Activity activity, String name) {
		((View) find(row(activity, R.id.member_list, name), name).getParent()).findViewById(R.id.member_avatar).performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The CRM settings hold these phases and sources on the server, the last load of them long past. */
	private static void configure() throws Exception {
		GroupApi.createPhaseConfig("", "", new ArrayList<SaleStep>(Arrays.asList(new SaleStep("初步接洽", "10"), new SaleStep("签约成交", "100"))));
		GroupApi.createSourceConfig("", "", new ArrayList<String>(Arrays.asList("展会")));
		Field lastLoad = CrmConfigTask.class.getDeclaredField("lastLoadTime");
		lastLoad.setAccessible(true);
		lastLoad.set(null, 0L);
	}

	/** A customer of the user's, on the server and in the app's cache. */
	private String alice() {
		String id = GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"owner_uids\":[\"" + me + "\"]}]").getData().get(0).getId();
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> GroupDataService.getInstance().findCustomerById(id) != null);
		return id;
	}

	/** Opens a chooser that the activity started for a result, clicks the row, hands the result back. */
	private static void choose(Activity activity, Class<? extends Activity> chooser, int list, String text, int rowRoot) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity screen = start(chooser, intent);
		runUntil(() -> ((ListView) screen.findViewById(list)).getAdapter() != null);
		row(screen, list, text).findViewById(rowRoot).performClick();
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}


	/** Presses a dialog's positive button (its listener runs from the main looper). */
	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page of one tab of a tab screen's pager, as shown (the tab is chosen). */
	private static View page(Activity tabs, int pager, int tab) {
		ViewPager pages = (ViewPager) tabs.findViewById(pager);
		shadowOf(Looper.getMainLooper()).idle();
		pages.setCurrentItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TabPagerAdapter) pages.getAdapter()).getFragment(tab).getView();
	}

	/** Picks an item of the drop-down menu that is showing. */
	private static void pickMenu(String label) {
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i)))
				items.performItemClick(null, i, i);
		}
	}

	/** The phone's call state changes to this one, and the system says so. */
	private static void call(int state, String number) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Adds an entry through the "add" row under a settings list and its dialog, then saves the list. */
	private static void addAndSave(Activity settings, int list, String... fields) {
		ListView rows = (ListView) settings.findViewById(list);
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(fields[0]);
		if (fields.length > 1)
			((EditText) dialog.findViewById(R.id.dialog_edit2)).setText(fields[1]);
		confirm(dialog);
		settings.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(settings::isFinishing);
	}

	private static void chooseItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		fail("no item " + label);
	}

	/** Opens the screen's comment panel and sends the text: it is kept as the comment's content, with no file. */
	private void comment(Activity detail, int opener, String text) {
		detail.findViewById(opener).performClick();
		type(detail, R.id.groups_chat_edittext, text);
		detail.findViewById(R.id.groups_chat_send_btn).performClick();
		runUntil(() -> !stored("comment").isEmpty());
		assertEquals(text, stored("comment").get(0).getString("content"));
		assertNull(stored("comment").get(0).getString("file_url"));
	}

	@Test
	public void customerIsCreatedListedEditedFollowedAndCommented() throws Exception {
		// A colleague's customer is on the server; the list's last sync is long past.
		GroupApi.batchCreateCustomers(bob, "", "[{\"name\":\"Carol Chen\",\"owner_uids\":[\"" + bob + "\"]}]");
		Field lastSync = CrmCustomerListActivity.class.getDeclaredField("lastSyncTime");
		lastSync.setAccessible(true);
		lastSync.set(null, 0L);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		ListView customers = (ListView) list.findViewById(R.id.contact_list);
		runUntil(() -> customers.getAdapter().getCount() == 1);
		assertEquals("Carol Chen", text(customers.getAdapter().getView(0, null, customers), R.id.name));
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		chooseItem("手动输入客户");
		CrmCreateCustomerActivity create = start(CrmCreateCustomerActivity.class, shadowOf(list).getNextStartedActivity());
		type(create, R.id.customer_name_edit, "Alice Wang");
		create.findViewById(R.id.customer_phone_add_btn).performClick();
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmCustomerDetailActivity detail = start(CrmCustomerDetailActivity.class, nextStarted());
		JSONObject alice = stored("customer").get(1);
		assertEquals("Alice Wang", alice.getString("name"));
		assertEquals("[\"" + me + "\"]", alice.getJSONArray("owner_uids").toJSONString());
		runUntil(() -> "Alice Wang".equals(text(detail, R.id.customer_name)));
		assertEquals("Tester", text(detail, R.id.customer_owner_text));

		// Bob follows her: the follower picker saves through updateCustomer.
		detail.findViewById(R.id.customer_watcher_root).performClick();
		CrmAddCustomerOwnerOrWatcherActivity followers = start(CrmAddCustomerOwnerOrWatcherActivity.class, shadowOf(detail).getNextStartedActivity());
		clickMember(followers, "Bob");
		followers.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(followers::isFinishing);
		assertTrue(stored("customer").get(1).getJSONArray("follower_uids").contains(bob));

		// A comment on her goes to addCustomerComment.
		detail.findViewById(R.id.customer_discuss_btn).performClick();
		type(detail, R.id.groups_chat_edittext, "Met at the fair");
		detail.findViewById(R.id.groups_chat_send_btn).performClick();
		runUntil(() -> !stored("comment").isEmpty());
		assertEquals(alice.getString("id"), stored("comment").get(0).getString("customer_id"));
		assertEquals("Met at the fair", stored("comment").get(0).getString("content"));

		// Editing her through the info screen saves through updateCustomer.
		detail.findViewById(R.id.customer_info_root).performClick();
		CrmCustomerInfoActivity info = start(CrmCustomerInfoActivity.class, shadowOf(detail).getNextStartedActivity());
		info.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmCreateCustomerActivity edit = start(CrmCreateCustomerActivity.class, shadowOf(info).getNextStartedActivity());
		assertEquals("Alice Wang", text(edit, R.id.customer_name_edit));
		type(edit, R.id.customer_name_edit, "Alice Li");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(edit::isFinishing);
		assertEquals("Alice Li", stored("customer").get(1).getString("name"));

		// A search in the list still finds her after the list reloads on the user's return.
		ActivityLauncher.openCrmCustomerList(host, "");
		ActivityController<CrmCustomerListActivity> searching = Robolectric.buildActivity(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		ListView tags = (ListView) searching.get().findViewById(R.id.tag_list);
		runUntil(() -> tags.getAdapter().getCount() > 0);
		SignedIn.settle();
		tags.getAdapter().getView(0, null, tags).findViewById(R.id.tag_root).performClick();
		type(searching.get(), R.id.contact_search_edit, "Alice");
		ListView found = (ListView) searching.get().findViewById(R.id.contact_list);
		runUntil(() -> found.getAdapter().getCount() == 1);
		lastSync.set(null, 0L);
		searching.pause().resume();
		SignedIn.settle();
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Alice Li", text(found.getAdapter().getView(0, null, found), R.id.name));
	}

	/** The phone's contacts: each row is id, name, number, mail address. */
	public static class PhoneContacts extends ContentProvider {
		static String[][] rows = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows)
				cursor.addRow(new Object[] { row[0], row[1], uri.getPath().endsWith("phones") ? row[2] : row[3] });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactsAndAScannedCardBecomeCustomers() throws Exception {
		PhoneContacts.rows = new String[][] { { "7", "Dave Zhou", "+86 139-0000-1111", "dave@example.com" }, { "8", "Erin Wu", "13800002222", null } };
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		chooseItem("手机通讯录导入客户");
		CrmImportContactCustomerActivity contacts = start(CrmImportContactCustomerActivity.class, shadowOf(list).getNextStartedActivity());
		ListView rows = (ListView) contacts.findViewById(R.id.contact_list);
		View dave = rows.getAdapter().getView(1, null, rows);
		assertEquals("Dave Zhou", text(dave, R.id.contact_name));
		assertEquals("13900001111,dave@example.com", text(dave, R.id.contact_info));
		dave.findViewById(R.id.contact_root).performClick();
		contacts.findViewById(R.id.groups_titlebar_right_btn_1).performClick();
		runUntil(contacts::isFinishing);
		JSONObject imported = stored("customer").get(0);
		assertEquals(1, stored("customer").size());
		assertEquals("Dave Zhou", imported.getString("name"));
		assertEquals("[\"13900001111\"]", imported.getJSONArray("phones").toJSONString());
		assertEquals("3", imported.getString("source_type"));
		assertEquals(imported.getString("id"), GroupDataService.getInstance().getCustomers().get(0).getId());

		// A plain photo chosen on the card camera of the 扫名片 entry is no card: no form opens.
		File photo = new File(list.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		scanCard(list, photo);
		runUntil(() -> "名片识别失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());

		// A card with a QR code of its vCard fills the customer form, which saves the card's person.
		File card = new File(list.getCacheDir(), "card.png");
		ImageIO.write(card("BEGIN:VCARD\nVERSION:3.0\nFN:Frank Li\nTEL;TYPE=CELL:13700003333\nEMAIL:frank@example.com\nORG:Lumen Tech\nTITLE:Buyer\nEND:VCARD"), "png", card);
		scanCard(list, card);
		CrmCreateCustomerActivity form = start(CrmCreateCustomerActivity.class, nextStarted());
		form.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(() -> stored("customer").size() == 2);
		JSONObject frank = stored("customer").get(1);
		assertEquals("Frank Li", frank.getString("name"));
		assertEquals("[\"13700003333\"]", frank.getJSONArray("phones").toJSONString());
		assertEquals("[\"frank@example.com\"]", frank.getJSONArray("emails").toJSONString());
		assertEquals("Lumen Tech", frank.getString("company_name").trim());
		assertEquals("2", frank.getString("source_type"));

		// Opened again, select-all takes only the contacts not yet imported: Erin, not Dave.
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		chooseItem("手机通讯录导入客户");
		CrmImportContactCustomerActivity again = start(CrmImportContactCustomerActivity.class, shadowOf(list).getNextStartedActivity());
		ListView shown = (ListView) again.findViewById(R.id.contact_list);
		shown.getAdapter().getView(0, null, shown).findViewById(R.id.contact_root).performClick();
		again.findViewById(R.id.groups_titlebar_right_btn_1).performClick();
		runUntil(again::isFinishing);
		assertEquals(3, stored("customer").size());
		assertEquals("Erin Wu", stored("customer").get(2).getString("name"));
	}

	/**
	 * Opens the 扫名片 entry on the list and chooses the picture on the card camera screen; the
	 * list gets the result that the camera screen itself returns.
	 */
	private static void scanCard(CrmCustomerListActivity list, File picture) {
		GroupDataService.getInstance().onAppItemClick(list, new ApplicationConfigItem("扫名片"));
		Intent opening = shadowOf(list).getNextStartedActivity();
		CardCameraActivity camera = start(CardCameraActivity.class, opening);
		camera.findViewById(R.id.choose_photo).performClick();
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("key_photos", new ArrayList<String>(List.of(picture.getPath()))));
		shadowOf(list).receiveResult(opening, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	/** The phone's address book: Alice Wang is contact 7, her raw contact 21, with one number; kept data rows are added. */
	public static class PhoneBook extends PhoneContacts {
		static List<ContentValues> added = new ArrayList<ContentValues>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().endsWith("raw_contacts")) {
				if ("contact_id=?".equals(selection) && "7".equals(args[0]))
					cursor.addRow(new Object[] { 21 });
			} else
				cursor.addRow(new Object[] { 7, "Alice Wang", "13800000000", 0 });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			added.add(values);
			return Uri.withAppendedPath(uri, "" + added.size());
		}
	}

	@Test
	public void myCustomersGoIntoThePhoneContacts() {
		// The phone has no SIM card, and Alice is in its contacts with her first number only.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"owner_uids\":[\"" + me + "\"],\"phones\":[\"13800000000\",\"13911112222\"]}]");
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> !GroupDataService.getInstance().getCustomers().isEmpty());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		list.findViewById(R.id.groups_titlebar_export_btn).performClick();
		chooseItem("将我负责客户导出到手机通讯录");
		runUntil(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()));
		// Her new number goes to her raw contact.
		assertEquals(1, PhoneBook.added.size());
		assertEquals("13911112222", PhoneBook.added.get(0).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals(Long.valueOf(21), PhoneBook.added.get(0).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
	}

	/** A white card with a QR code of the text at its right. */
	private static BufferedImage card(String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage card = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < card.getWidth(); x++)
			for (int y = 0; y < card.getHeight(); y++)
				card.setRGB(x, y, x >= 380 && x < 620 && y >= 60 && y < 300 && code.get(x - 380, y - 60) ? 0 : 0xffffff);
		return card;
	}

	@Test
	public void companyIsCreatedInACityGivenACustomerAndEdited() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		chooseItem("新建公司");
		CrmCreateCompanyActivity create = start(CrmCreateCompanyActivity.class, shadowOf(list).getNextStartedActivity());
		type(create, R.id.name_edit, "Acme Ltd");
		create.findViewById(R.id.location_root).performClick();
		Intent provinces = shadowOf(create).getNextStartedActivity();
		CrmSelectCityActivity province = start(CrmSelectCityActivity.class, provinces);
		row(province, R.id.city_list, "广东").findViewById(R.id.contact_root).performClick();
		Intent cities = shadowOf(province).getNextStartedActivity();
		CrmSelectCityActivity city = start(CrmSelectCityActivity.class, cities);
		row(city, R.id.city_list, "深圳").findViewById(R.id.contact_root).performClick();
		shadowOf(province).receiveResult(cities, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		shadowOf(create).receiveResult(provinces, shadowOf(province).getResultCode(), shadowOf(province).getResultIntent());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(create::isFinishing);
		JSONObject acme = stored("crm_company").get(0);
		assertEquals("Acme Ltd", acme.getString("title"));
		assertEquals("广东", acme.getString("province"));
		assertEquals("深圳", acme.getString("city"));

		// A new customer is put in the company through the company search.
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		chooseItem("手动输入客户");
		CrmCreateCustomerActivity customer = start(CrmCreateCustomerActivity.class, shadowOf(list).getNextStartedActivity());
		type(customer, R.id.customer_name_edit, "Bill Ma");
		customer.findViewById(R.id.customer_company_search).performClick();
		Intent search = shadowOf(customer).getNextStartedActivity();
		CrmSearchCompanyActivity companies = start(CrmSearchCompanyActivity.class, search);
		row(companies, R.id.company_list, "Acme Ltd").findViewById(R.id.root).performClick();
		shadowOf(customer).receiveResult(search, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
		customer.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmCustomerDetailActivity bill = start(CrmCustomerDetailActivity.class, nextStarted());
		assertEquals(acme.getString("id"), stored("customer").get(0).getString("customer_com_id"));

		// The company's page lists him; its info is edited.
		bill.findViewById(R.id.customer_company).performClick();
		CrmCompanyDetailActivity detail = start(CrmCompanyDetailActivity.class, shadowOf(bill).getNextStartedActivity());
		runUntil(() -> "Acme Ltd".equals(text(detail, R.id.company_name)));
		row(detail, R.id.company_list, "Bill Ma");
		detail.findViewById(R.id.company_info_root).performClick();
		CrmCompanyInfoActivity info = start(CrmCompanyInfoActivity.class, shadowOf(detail).getNextStartedActivity());
		info.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmCreateCompanyActivity edit = start(CrmCreateCompanyActivity.class, shadowOf(info).getNextStartedActivity());
		type(edit, R.id.nickname_edit, "Acme");
		edit.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(edit::isFinishing);
		assertEquals(1, stored("crm_company").size());
		assertEquals("Acme", stored("crm_company").get(0).getString("alias"));
		assertEquals("深圳", stored("crm_company").get(0).getString("city"));
	}

	@Test
	public void salesOpportunityIsCreatedForACustomerAndWon() throws Exception {
		configure();
		String alice = alice();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerDetail(host, alice);
		CrmCustomerDetailActivity customer = start(CrmCustomerDetailActivity.class, shadowOf(host).getNextStartedActivity());
		customer.findViewById(R.id.customer_create_sale_btn).performClick();
		CrmCreateSalesOpportunityActivity create = start(CrmCreateSalesOpportunityActivity.class, shadowOf(customer).getNextStartedActivity());
		assertEquals("Alice Wang", text(create, R.id.sales_opportunity_customer_text));
		type(create, R.id.sales_opportunity_name_edit, "Fair deal");
		// The estimate keeps its first two decimals.
		type(create, R.id.sales_opportunity_tunrover_money_edit, "12.345");
		create.findViewById(R.id.sales_opportunity_phase_edit).performClick();
		choose(create, CrmChoosePhaseActivity.class, R.id.sales_opportunity_phase_list, "初步接洽", R.id.phase_item_root);
		create.findViewById(R.id.sales_opportunity_source_edit).performClick();
		choose(create, CrmChooseSourceActivity.class, R.id.sales_opportunity_source_list, "展会", R.id.source_item_root);
		create.findViewById(R.id.sales_opportunity_turnover_time_text).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(create::isFinishing);
		JSONObject deal = stored("sale_chance").get(0);
		assertEquals("Fair deal", deal.getString("name"));
		assertEquals(alice, deal.getString("customer_id"));
		assertEquals("初步接洽", deal.getString("sale_phase_key"));
		assertEquals("展会", deal.getString("sale_source"));
		assertEquals("12.34", deal.getString("estimated_deal_sum"));

		// The list shows it in progress; on its page it is won.
		ActivityLauncher.openSalesOpportunityAllList(host, "");
		CrmSalesOpportunityAllListActivity all = start(CrmSalesOpportunityAllListActivity.class, shadowOf(host).getNextStartedActivity());
		runUntil(() -> find(page(all, R.id.sales_opportunity_list_page, 0), "共有1个销售机会") != null);
		row((ListView) page(all, R.id.sales_opportunity_list_page, 0).findViewById(R.id.sales_opportunity_list), "Fair deal").findViewById(R.id.sales_opportunity_item_root).performClick();
		CrmSalesOpportunityDetailActivity detail = start(CrmSalesOpportunityDetailActivity.class, shadowOf(all).getNextStartedActivity());
		runUntil(() -> "Fair deal".equals(text(detail, R.id.sales_opportunity_name)));
		comment(detail, R.id.sales_opportunity_detail_bottom, "Call back Monday");
		assertEquals(deal.getString("id"), stored("comment").get(0).getString("sale_chance_id"));
		detail.findViewById(R.id.sales_opportunity_phase_root).performClick();
		chooseItem("签约成交 100%");
		AlertDialog sum = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) sum.findViewById(R.id.dialog_edit)).setText("8000");
		confirm(sum);
		runUntil(() -> "2".equals(stored("sale_chance").get(0).getString("state")));
		assertEquals("8000.00", stored("sale_chance").get(0).getString("real_deal_sum"));
		ActivityLauncher.openSalesOpportunityAllList(host, "");
		CrmSalesOpportunityAllListActivity again = start(CrmSalesOpportunityAllListActivity.class, shadowOf(host).getNextStartedActivity());
		runUntil(() -> find(page(again, R.id.sales_opportunity_list_page, 1), "共有1个销售机会") != null);
		row((ListView) page(again, R.id.sales_opportunity_list_page, 1).findViewById(R.id.sales_opportunity_list), "Fair deal");
		runUntil(() -> find(page(again, R.id.sales_opportunity_list_page, 0), "共有0个销售机会") != null);
	}

	@Test
	public void aCreationDateFilterShowsAsSetAndAnUnconfirmedDateIsDropped() throws Exception {
		configure();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openSalesOpportunityAllList(host, "");
		CrmSalesOpportunityAllListActivity all = start(CrmSalesOpportunityAllListActivity.class, shadowOf(host).getNextStartedActivity());
		View list = page(all, R.id.sales_opportunity_list_page, 0);
		// Created from today on: the funnel shows a filter is set.
		list.findViewById(R.id.filter_condition_btn).performClick();
		View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filter.findViewById(R.id.filter_create_range_start).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		String from = text(filter, R.id.filter_create_range_start);
		filter.findViewById(R.id.filter_confirm_btn).performClick();
		assertEquals(0xFF3FA9F5, ((TextView) list.findViewById(R.id.filter_condition_text)).getCurrentTextColor());
		// A year earlier picked, the filter closed unconfirmed, then opened and confirmed again.
		list.findViewById(R.id.filter_condition_btn).performClick();
		android.widget.PopupWindow edited = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		edited.getContentView().findViewById(R.id.filter_create_range_start).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		com.jalvenix.custom.DatePick.WheelView year = picker.findViewById(R.id.month);
		year.setCurrentItem(year.getCurrentItem() - 1);
		confirm(picker);
		assertNotEquals(from, text(edited.getContentView(), R.id.filter_create_range_start));
		edited.dismiss();
		list.findViewById(R.id.filter_condition_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.filter_confirm_btn).performClick();
		list.findViewById(R.id.filter_condition_btn).performClick();
		assertEquals(from, text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.filter_create_range_start));
	}

	@Test
	public void saleTargetIsSetForTheUserAndFollowed() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openSaleTargetList(host);
		CrmSaleTargetListActivity targets = start(CrmSaleTargetListActivity.class, shadowOf(host).getNextStartedActivity());
		targets.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent creating = shadowOf(targets).getNextStartedActivity();
		CrmCreateSaleTargetActivity create = start(CrmCreateSaleTargetActivity.class, creating);
		type(create, R.id.name_edit, "Q4 revenue");
		create.findViewById(R.id.owner_root).performClick();
		Intent pick = shadowOf(create).getNextStartedActivity();
		ChooseOrganizationActivity chooser = start(ChooseOrganizationActivity.class, pick);
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			if (item instanceof GroupUser && ((GroupUser) item).getUser_id().equals(me) && !chooser.isFinishing())
				tree.performItemClick(null, i, i);
		}
		shadowOf(create).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Tester", text(create, R.id.owner_text));
		type(create, R.id.money_edit, "50000");
		create.findViewById(R.id.start_time_root).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		create.findViewById(R.id.end_time_root).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(create::isFinishing);
		JSONObject target = stored("sale_target").get(0);
		assertEquals("Q4 revenue", target.getString("title"));
		assertEquals("[\"" + me + "\"]", target.getJSONArray("owner_uids").toJSONString());
		assertEquals("50000", target.getString("sum_target"));

		// Listed as the user's own; followed from its page; then listed as followed.
		shadowOf(targets).receiveResult(creating, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		ListView mine = (ListView) page(targets, R.id.target_list_page, 0).findViewById(R.id.target_list);
		runUntil(() -> shows(mine, "Q4 revenue"));
		row(mine, "Q4 revenue").findViewById(R.id.sales_target_item_root).performClick();
		CrmSaleTargetDetailActivity detail = start(CrmSaleTargetDetailActivity.class, shadowOf(targets).getNextStartedActivity());
		runUntil(() -> "Q4 revenue".equals(text(detail, R.id.target_title)));
		comment(detail, R.id.job_detail_bottom, "On track");
		assertEquals(target.getString("id"), stored("comment").get(0).getString("sale_target_id"));
		detail.findViewById(R.id.groups_titlebar_right_btn).performClick();
		pickMenu("关注此目标");
		runUntil(() -> stored("sale_target").get(0).getJSONArray("follower_uids").contains(me));
		ActivityLauncher.openSaleTargetList(host);
		CrmSaleTargetListActivity again = start(CrmSaleTargetListActivity.class, shadowOf(host).getNextStartedActivity());
		ListView followed = (ListView) page(again, R.id.target_list_page, 2).findViewById(R.id.target_list);
		runUntil(() -> shows(followed, "Q4 revenue"));
	}

	@Test
	public void workRecordIsWrittenForACustomerListedAndCommented() {
		String alice = alice();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerDetail(host, alice);
		CrmCustomerDetailActivity customer = start(CrmCustomerDetailActivity.class, shadowOf(host).getNextStartedActivity());
		customer.findViewById(R.id.customer_create_record_btn).performClick();
		CrmCreateWorkRecordActivity create = start(CrmCreateWorkRecordActivity.class, shadowOf(customer).getNextStartedActivity());
		type(create, R.id.record_edit_text, "Visited their office");
		// The place, found on the map by its name.
		create.findViewById(R.id.record_location_btn).performClick();
		Intent mapIntent = shadowOf(create).getNextStartedActivity();
		SearchMapActivity map = start(SearchMapActivity.class, mapIntent);
		CheckinJobsTest.locate(31.2397, 121.4998);
		map.findViewById(R.id.groups_titlebar_right_btn).performClick();
		type(map, R.id.search_title_bar_search_edit, "东方明珠");
		ListView tips = map.findViewById(R.id.search_result_list);
		runUntil(() -> tips.getAdapter() != null && tips.getAdapter().getCount() > 0);
		tips.performItemClick(null, 0, 0);
		ListView places = map.findViewById(R.id.search_list);
		runUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() > places.getHeaderViewsCount());
		places.performItemClick(null, places.getHeaderViewsCount(), 0);
		map.findViewById(R.id.groups_titlebar_right_btn2).performClick();
		shadowOf(create).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(create::isFinishing);
		JSONObject visit = stored("work_record").get(0);
		assertEquals(alice, visit.getString("customer_id"));
		assertEquals("Visited their office", visit.getString("content"));
		assertTrue(visit.getString("loc_name").startsWith("东方明珠"));

		customer.findViewById(R.id.customer_record_root).performClick();
		CrmWorkRecordListActivity records = start(CrmWorkRecordListActivity.class, shadowOf(customer).getNextStartedActivity());
		ListView list = (ListView) records.findViewById(R.id.record_list);
		runUntil(() -> shows(list, "Visited their office"));
		row(list, "Visited their office").findViewById(R.id.record_root).performClick();
		CrmWorkRecordDetailActivity detail = start(CrmWorkRecordDetailActivity.class, shadowOf(records).getNextStartedActivity());
		runUntil(() -> "Visited their office".equals(text(detail, R.id.record_content)));
		assertEquals("Alice Wang", text(detail, R.id.record_customer_text));
		assertEquals(visit.getString("loc_name"), text(detail, R.id.record_location_name));
		comment(detail, R.id.record_comment_btn, "Good lead");
		assertEquals(visit.getString("id"), stored("comment").get(0).getString("record_id"));
	}

	@Test
	public void aTaskRecordWhoseTaskIsGoneIsListedWithTheCustomersRecords() {
		String alice = alice();
		GroupApi.createWorkRecord("", "", "", alice, "Finished the follow-up call", "[]", "", "", "");
		// A task's record (type 6) comes without task_info once its task is gone.
		stored("work_record").get(0).put("type", "6");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerDetail(host, alice);
		CrmCustomerDetailActivity customer = start(CrmCustomerDetailActivity.class, shadowOf(host).getNextStartedActivity());
		customer.findViewById(R.id.customer_record_root).performClick();
		CrmWorkRecordListActivity records = start(CrmWorkRecordListActivity.class, shadowOf(customer).getNextStartedActivity());
		ListView list = (ListView) records.findViewById(R.id.record_list);
		runUntil(() -> shows(list, "Finished the follow-up call"));
	}

	@Test
	public void callerCardShowsDuringACustomerCallAndTheCallNoteIsSaved() {
		String alice = GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"phones\":[\"13800001111\"],\"owner_uids\":[\"" + me + "\"]}]").getData().get(0).getId();
		GroupApi.createWorkRecord("", "", "", alice, "Sent the catalogue", "[]", "", "", "");
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> GroupDataService.getInstance().findCustomerById(alice) != null);

		call(TelephonyManager.CALL_STATE_RINGING, "+86 138-0000-1111");
		FloatPhoneCallView card = PhoneCallReceiver.popupView;
		assertEquals("Alice Wang", text(card, R.id.customer_name));
		runUntil(() -> text(card, R.id.customer_last_update).endsWith("Sent the catalogue"));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		assertNull(PhoneCallReceiver.popupView);
		FloatEditView note = PhoneCallReceiver.remarkView;
		((EditText) note.findViewById(R.id.dialog_edit)).setText("Asked for a quote");
		note.findViewById(R.id.dialog_confirm_btn).performClick();
		runUntil(() -> stored("work_record").size() == 2);
		assertEquals("接听客户呼叫。Asked for a quote", stored("work_record").get(1).getString("content"));
		assertEquals(alice, stored("work_record").get(1).getString("customer_id"));
	}

	@Test
	public void aStrangersCallWhileTheCallNoteIsOpenKeepsTheNoteForItsCustomer() {
		String alice = GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"phones\":[\"13800001111\"],\"owner_uids\":[\"" + me + "\"]}]").getData().get(0).getId();
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> GroupDataService.getInstance().findCustomerById(alice) != null);

		call(TelephonyManager.CALL_STATE_RINGING, "13800001111");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		FloatEditView note = PhoneCallReceiver.remarkView;
		// A number that is no customer's rings and stops while the note is still open.
		call(TelephonyManager.CALL_STATE_RINGING, "13900009999");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		((EditText) note.findViewById(R.id.dialog_edit)).setText("Asked for a quote");
		note.findViewById(R.id.dialog_confirm_btn).performClick();
		runUntil(() -> stored("work_record").size() == 1);
		assertEquals("接听客户呼叫。Asked for a quote", stored("work_record").get(0).getString("content"));
		assertEquals(alice, stored("work_record").get(0).getString("customer_id"));
	}

	@Test
	public void aSavedCallNotesTimeoutLeavesTheNextCustomersCallAlone() {
		GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"phones\":[\"13800001111\"],\"owner_uids\":[\"" + me + "\"]},"
				+ "{\"name\":\"Carl Zhao\",\"phones\":[\"13800002222\"],\"owner_uids\":[\"" + me + "\"]}]");
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> GroupDataService.getInstance().getCustomers().size() == 2);
		String carl = GroupDataService.getInstance().findCustomerByPhone("13800002222").getId();

		call(TelephonyManager.CALL_STATE_RINGING, "13800001111");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		PhoneCallReceiver.remarkView.findViewById(R.id.dialog_confirm_btn).performClick();
		runUntil(() -> stored("work_record").size() == 1);
		// Carl calls and talks past the two minutes that the saved note would have waited.
		call(TelephonyManager.CALL_STATE_RINGING, "13800002222");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		SignedIn.settle();
		assertEquals(1, stored("work_record").size());
		call(TelephonyManager.CALL_STATE_IDLE, "");
		FloatEditView note = PhoneCallReceiver.remarkView;
		((EditText) note.findViewById(R.id.dialog_edit)).setText("Wants a visit");
		note.findViewById(R.id.dialog_confirm_btn).performClick();
		runUntil(() -> stored("work_record").size() == 2);
		assertEquals("接听客户呼叫。Wants a visit", stored("work_record").get(1).getString("content"));
		assertEquals(carl, stored("work_record").get(1).getString("customer_id"));
	}

	@Test
	public void crmSettingsHoldStagesSourcesAndStatusesAndTheSalesTeamMoves() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmSetting(host);
		CrmSettingActivity settings = start(CrmSettingActivity.class, shadowOf(host).getNextStartedActivity());
		settings.findViewById(R.id.crm_setting_step_root).performClick();
		addAndSave(start(CrmSaleStepSettingActivity.class, shadowOf(settings).getNextStartedActivity()), R.id.step_list, "初步接洽", "10");
		settings.findViewById(R.id.crm_setting_source_root).performClick();
		addAndSave(start(CrmSaleSourceSettingActivity.class, shadowOf(settings).getNextStartedActivity()), R.id.source_list, "展会");
		settings.findViewById(R.id.crm_setting_customer_status_root).performClick();
		addAndSave(start(CrmCustomerStatusSettingActivity.class, shadowOf(settings).getNextStartedActivity()), R.id.status_list, "意向客户");
		assertEquals(1, stored("crm_config").size());
		JSONObject config = stored("crm_config").get(0);
		assertEquals("初步接洽", config.getJSONArray("phase_config").getJSONObject(0).getString("key"));
		assertEquals("[\"展会\"]", config.getJSONArray("source_config").toJSONString());
		assertEquals("[\"意向客户\"]", config.getJSONArray("customer_status_config").toJSONString());
		// The customer list's status tags are the statuses.
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		assertTrue(shows((ListView) list.findViewById(R.id.tag_list), "意向客户"));
		assertFalse(shows((ListView) list.findViewById(R.id.tag_list), "展会"));

		// The sales team moves from Sales to the East department.
		JSONObject east = signedIn.server.store("group", new JSONObject().fluentPut("group_name", "East").fluentPut("is_temp", "0")
				.fluentPut("group_users", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", bob).fluentPut("user_role", "0"))));
		east.put("group_id", east.getString("id"));
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		runUntil(() -> GroupDataService.getInstance().findGroupInfo(east.getString("id")) != null);
		ActivityLauncher.openCrmFunctionIntro(host);
		CrmFunctionIntroActivity intro = start(CrmFunctionIntroActivity.class, shadowOf(host).getNextStartedActivity());
		assertEquals("当前销售部门: Sales", text(intro, R.id.crm_group_name));
		intro.findViewById(R.id.crm_group_setting_btn).performClick();
		ChooseOrganizationActivity chooser = start(ChooseOrganizationActivity.class, shadowOf(intro).getNextStartedActivity());
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			Object item = tree.getAdapter().getItem(i);
			if (item instanceof GroupInfo && ((GroupInfo) item).getGroup_name().equals("East"))
				tree.performItemClick(null, i, i);
		}
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		runUntil(chooser::isFinishing);
		assertEquals("crm", stored("group").stream().filter(g -> g.getString("group_name").equals("East")).findFirst().get().getString("group_special"));
		assertEquals(east.getString("id"), UserSession.getCurrentUser().getCom_info().getModule_crm().getGroup_id());
		runUntil(() -> "East".equals(GroupDataService.getInstance().getSpecialGroup("crm").getGroup_name()));
	}

	@Test
	public void anExpiredCrmModuleRefusesNewCustomersAndTheCallerCard() {
		// The server keeps the CRM module paid until yesterday; the user signs in anew.
		signedIn.company.getJSONObject("module_crm").put("payed_time", LocalDate.now().minusDays(1).toString());
		signedIn.signIn();
		GroupApi.batchCreateCustomers("", "", "[{\"name\":\"Alice Wang\",\"phones\":[\"13800001111\"],\"owner_uids\":[\"" + me + "\"]}]");
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> !GroupDataService.getInstance().getCustomers().isEmpty());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerList(host, "");
		CrmCustomerListActivity list = start(CrmCustomerListActivity.class, shadowOf(host).getNextStartedActivity());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertEquals("当前组织的CRM模块未开通或已到期，开通后即可使用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(list).getNextStartedActivity());
		call(TelephonyManager.CALL_STATE_RINGING, "13800001111");
		assertNull(PhoneCallReceiver.popupView);
		call(TelephonyManager.CALL_STATE_IDLE, "");
	}

	@Test
	public void aFollowerWhoOwnsNoCustomerCanOnlyUnfollowIt() {
		String carol = GroupApi.batchCreateCustomers(bob, "", "[{\"name\":\"Carol Chen\",\"owner_uids\":[\"" + bob + "\"],\"follower_uids\":[\"" + me + "\"]}]").getData().get(0).getId();
		GroupDataService.getInstance().refreshCrmData();
		runUntil(() -> GroupDataService.getInstance().findCustomerById(carol) != null);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCustomerDetail(host, carol);
		CrmCustomerDetailActivity detail = start(CrmCustomerDetailActivity.class, shadowOf(host).getNextStartedActivity());
		detail.findViewById(R.id.customer_owner_root).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
		detail.findViewById(R.id.customer_watcher_root).performClick();
		chooseItem("取消关注");
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		runUntil(detail::isFinishing);
		assertFalse(stored("customer").get(0).getJSONArray("follower_uids").contains(me));
		assertNull(GroupDataService.getInstance().findCustomerById(carol));
	}

	@Test
	public void formsRefuseACustomerWithoutNameAndAStageBeyondHundredPercent() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCrmCreateCustomerWithId(host, "");
		CrmCreateCustomerActivity create = start(CrmCreateCustomerActivity.class, shadowOf(host).getNextStartedActivity());
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("客户姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertTrue(stored("customer").isEmpty());

		ActivityLauncher.openCrmSaleStepSetting(host);
		CrmSaleStepSettingActivity steps = start(CrmSaleStepSettingActivity.class, shadowOf(host).getNextStartedActivity());
		ListView rows = (ListView) steps.findViewById(R.id.step_list);
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("签约成交");
		((EditText) dialog.findViewById(R.id.dialog_edit2)).setText("120");
		confirm(dialog);
		assertEquals("阶段概率必须为0-100之间", ShadowToast.getTextOfLatestToast());
		assertFalse(shows(rows, "签约成交"));
	}
}
