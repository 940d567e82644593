package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupFileUploader;
import com.jalvenix.base.GroupSelectAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.custom.AnnouncementDetailDialog;
import com.jalvenix.service.AlarmService;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import testsupport.ChatOnline;
import testsupport.SignedIn;

/**
 * Jobs 46-47: publishing an announcement to a department and reading it in the list and the
 * detail, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementJobsTest {
	@Rule public ChatOnline signedIn = new ChatOnline();

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A small picture file, as a camera or the album leaves one. */
	static String picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** A finger's tap on the row at the list position. */
	static void tap(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void job46And47PublishUrgentAnnouncementToADepartmentAndReadIt() throws Exception {
		String colleague = GroupApi.registerUser("clerk@example.com", "Clerk", "secret2", "", "").getData().getId();
		JSONObject department = signedIn.server.store("group", new JSONObject().fluentPut("group_name", "Sales").fluentPut("is_temp", "0")
				.fluentPut("group_users", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", colleague).fluentPut("user_role", "0"))));
		String sales = department.getString("id");
		department.put("group_id", sales);
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		SignedIn.runUntil(() -> GroupDataService.getInstance().findGroupInfo(sales) != null);
		Activity today = Robolectric.buildActivity(SmartCoverActivity.class).get();
		ActivityLauncher.openAnnouncementList(today);
		AnnouncementListActivity list = open(AnnouncementListActivity.class, SignedIn.nextStarted());
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		Intent createIntent = SignedIn.nextStarted();
		CreateAnnouncementActivity create = open(CreateAnnouncementActivity.class, createIntent);
		SignedIn.runUntil(() -> create.findViewById(R.id.default_icon) != null);

		// Nothing is sent without receivers.
		((EditText) create.findViewById(R.id.create_announcement_title)).setText("Office move");
		((EditText) create.findViewById(R.id.create_announcement_content)).setText("We move on Monday.");
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		assertFalse(create.isFinishing());

		// The receivers: the department picked in the organization chooser.
		((View) create.findViewById(R.id.default_icon).getParent()).performClick();
		Intent chooserIntent = SignedIn.nextStarted();
		ChooseOrganizationActivity chooser = open(ChooseOrganizationActivity.class, chooserIntent);
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if (((GroupInfo) tree.getAdapter().getItem(i)).getGroup_name().equals("Sales"))
				tree.performItemClick(null, i, i);
		chooser.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(create).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Urgent, after the warning; a photo from the album.
		create.findViewById(R.id.create_announcement_ergent_root).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		create.findViewById(R.id.create_announcement_picture_root).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent photos = new Intent().putExtra("key_photos", new ArrayList<String>(java.util.List.of(picture("plan.png"))));
		shadowOf(create).receiveResult(SignedIn.nextStarted(), Activity.RESULT_OK, photos);
		create.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SignedIn.runUntil(create::isFinishing);

		JSONObject stored = signedIn.server.records("announcement").get(0);
		assertEquals("Office move", stored.getString("title"));
		assertEquals("We move on Monday.", stored.getString("content"));
		assertEquals("[\"" + sales + "\"]", stored.getString("group_ids"));
		assertEquals("1", stored.getString("is_urgent"));
		assertTrue(stored.getJSONArray("files").getJSONObject(0).getString("file_url").contains("/files/"));
		assertEquals("[\"" + colleague + "\"]", stored.getString("unread_ids"));

		// The list shows it after the screen comes back; a tap opens it.
		shadowOf(list).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		ListView rows = (ListView) list.findViewById(R.id.announcement_list);
		SignedIn.runUntil(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		TextView title = (TextView) list.findViewById(R.id.announcement_text);
		assertEquals("Office move", title.getText().toString());
		assertEquals(0xffff4e4e, title.getCurrentTextColor());
		assertEquals("0人已读,1人未读", ((TextView) list.findViewById(R.id.announcement_read)).getText().toString());
		assertEquals("Sales", ((TextView) list.findViewById(R.id.announcement_group)).getText().toString());
		tap(rows, rows.getHeaderViewsCount());
		AnnouncementDetailActivity detail = open(AnnouncementDetailActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> ((TextView) detail.findViewById(R.id.announcement_title)).getText().length() > 0);
		assertEquals("We move on Monday.", ((TextView) detail.findViewById(R.id.announcement_content)).getText().toString());
		assertEquals("Sales", ((TextView) detail.findViewById(R.id.announcement_target)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.announcement_source)).getText().toString().startsWith("Tester发布于"));
	}

	@Test
	public void anAnnouncementGoesToAsManyDepartmentsAsTheLimitAllows() {
		ArrayList<String> departments = new ArrayList<String>();
		for (int i = 0; i < GroupDataService.getInstance().getMaxImageCount().size(); i++)
			departments.add(signedIn.server.store("group", new JSONObject().fluentPut("group_name", "Team " + i).fluentPut("is_temp", "0")).getString("id"));
		new GroupFileUploader("All hands", "On Friday.", departments, false, new ArrayList<FileItemContent>(), null).upload();
		SignedIn.runUntil(() -> !signedIn.server.records("announcement").isEmpty());
		assertEquals(departments, signedIn.server.records("announcement").get(0).getJSONArray("group_ids").toJavaList(String.class));
	}

	@Test
	public void job47UrgentAnnouncementPopsUpForItsReceiverWhoHasThenReadIt() {
		String me = UserSession.getUserId();
		String boss = signedIn.colleague("Boss");
		// The boss publishes from the boss's phone to the whole company; the server's notice reaches this phone.
		GroupApi.submitAnnInfo(boss, "", "[\"" + signedIn.company.getString("id") + "\"]", "Fire drill", "At noon.", "1", "[]");
		JSONObject stored = signedIn.server.records("announcement").get(0);
		assertTrue(stored.getJSONArray("unread_ids").contains(me));
		Robolectric.buildService(AlarmService.class).create();
		// The phone's notification sound, which the pop-up plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
		ChatOnline.Peer server = signedIn.peer(boss);
		GroupChatContent notice = server.text(me, true, "Fire drill");
		notice.setType("an_notice");
		notice.getParams().setIdentify_id("an_" + stored.getString("id"));
		notice.getParams().setIs_urgent("1");
		server.client.sendP2PChat(notice);

		Intent popup = SignedIn.nextStarted();
		assertEquals(AnnouncementDetailDialog.class.getName(), popup.getComponent().getClassName());
		AnnouncementDetailDialog dialog = Robolectric.buildActivity(AnnouncementDetailDialog.class, popup).setup().get();
		assertEquals("Fire drill", ((TextView) dialog.findViewById(R.id.announcement_title)).getText().toString());
		assertEquals("At noon.", ((TextView) dialog.findViewById(R.id.announcement_content)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.announcement_source)).getText().toString().startsWith("Boss发布于"));
		assertTrue(stored.getJSONArray("read_ids").contains(me));
		dialog.findViewById(R.id.dialog_announcement_confirm).performClick();
		assertTrue(dialog.isFinishing());
	}
}
