package com.jalvenix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.ChatOperateDialog;
import com.jalvenix.custom.ForwardFileDialog;
import com.jalvenix.custom.ShareToFriendsDialog;
import com.jalvenix.custom.treeview.TreeViewList;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.activity.voiceConference.ConferenceListActivity;
import com.jalvenix.activity.voiceConference.CreateVoiceConferenceActivity;
import com.jalvenix.activity.voiceConference.MultiVideoconference;
import com.valmedor.www.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMeetingManager;
import com.yuntongxun.ecsdk.meeting.ECMeeting;
import com.yuntongxun.ecsdk.meeting.ECVideoMeetingMember;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import groupserver.ChatGate;
import testsupport.ChatOnline;
import testsupport.FileChoice;
import testsupport.SignedIn;

/**
 * Jobs 29-34, 36, 37: the conversation list, chats between users through the chat stand-in, the
 * private chat, temporary groups, votes, forwarding, video meetings and phone conferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	@Rule public ChatOnline signedIn = new ChatOnline();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ArrayList<String> contents(String chatId) {
		ArrayList<String> contents = new ArrayList<String>();
		for (GroupChatContent chat : GroupDataService.getInstance().getGroupChats(chatId))
			contents.add(chat.getContent() + (chat.isFake() ? "?" : ""));
		return contents;
	}

	private static void pick(SelectGroupUserActivity picker, String name) {
		picker.findViewById(R.id.token_root).performClick();
		((EditText) picker.findViewById(R.id.search_edit)).setText(name);
		ListView found = (ListView) picker.findViewById(R.id.search_list);
		found.getAdapter().getView(0, null, found).findViewById(R.id.front).performClick();
	}

	/** Starts a chat with the colleagues from the Messages tab's "+" picker; the screen that opens. */
	private static Intent startChat(SmartCoverTabActivity tabs, GroupListActivity list, String... names) {
		list.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tabs.findViewById(R.id.start_new_chat).performClick();
		SelectGroupUserActivity picker = open(SelectGroupUserActivity.class, SignedIn.nextStarted());
		for (String name : names)
			pick(picker, name);
		picker.findViewById(R.id.groups_titlebar_right_btn).performClick();
		return SignedIn.nextStarted();
	}

	@Test
	public void job29ConversationListUnreadCountsAndNewChats() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		String colleague = signedIn.colleague("Colleague");
		String other = signedIn.colleague("Other");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		GroupListActivity list = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_MESSAGE);
		ListView rows = (ListView) list.findViewById(R.id.group_list);

		// A message pushed while the list shows raises the chat's unread count.
		peer.client.sendP2PChat(peer.text(me, true, "Lunch?"));
		SignedIn.runUntil(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Colleague", ((TextView) row.findViewById(R.id.group_name)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.group_message_num)).getText().toString());
		assertEquals(1, GroupDataService.getInstance().getTotalUnreadCount());

		// Reading the chat clears it.
		rows.performItemClick(row, 0, 0);
		open(ChatActivity.class, SignedIn.nextStarted());
		assertEquals(0, GroupDataService.getInstance().getTotalUnreadCount());

		// "+" and "start a chat": two colleagues make a temporary group on the server.
		Intent group = startChat(tabs, list, "Colleague", "Other");
		JSONObject made = signedIn.server.records("group").get(signedIn.server.records("group").size() - 1);
		assertEquals(made.getString("group_id"), group.getStringExtra("INTENT_GROUP_ID_KEY"));
		assertEquals("1", made.getString("is_temp"));
		assertEquals(3, made.getJSONArray("group_users").size());

		// One colleague is a one-to-one chat.
		assertEquals("p2p_" + other, startChat(tabs, list, "Other").getStringExtra("INTENT_GROUP_ID_KEY"));
	}

	@Test
	public void job30SendAndReceiveOneToOneWithReadReceipt() {
		String me = UserSession.getCurrentUser().getId();
		String colleague = signedIn.colleague("Colleague");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		ActivityLauncher.shareFileToP2pChat(Robolectric.buildActivity(GroupListActivity.class).get(), colleague, "Colleague", "", null, "");
		ChatActivity chat = open(ChatActivity.class, SignedIn.nextStarted());

		((EditText) chat.findViewById(R.id.groups_chat_edittext)).setText("Hello");
		chat.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> peer.received.size() == 1 && contents("p2p_" + colleague).equals(java.util.List.of("Hello")));
		assertEquals("Hello", peer.received.get(0).optString("content"));
		JSONObject kept = signedIn.server.records("chat").get(0);
		assertEquals(me, kept.getString("from"));
		assertEquals(colleague, kept.getString("target"));

		peer.client.sendP2PChat(peer.text(me, true, "Hi there"));
		SignedIn.runUntil(() -> contents("p2p_" + colleague).size() == 2);
		assertEquals("[Hello, Hi there]", contents("p2p_" + colleague).toString());
		// Arriving in the open chat, it is read already.
		assertEquals(0, GroupDataService.getInstance().getTotalUnreadCount());

		HashMap<String, String> receipt = new HashMap<String, String>();
		receipt.put("target", me);
		receipt.put("from", colleague);
		receipt.put("nickname", "Colleague");
		receipt.put("isSendByP2P", "true");
		peer.client.sendReadReceipt(receipt);
		SignedIn.runUntil(() -> ((android.widget.TextView) chat.findViewById(R.id.chat_readed_text)).getText().toString().contains("已读"));
	}

	@Test
	public void job30PictureAndFileAreUploadedThenSent() throws Exception {
		String colleague = signedIn.colleague("Colleague");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		ActivityLauncher.shareFileToP2pChat(Robolectric.buildActivity(GroupListActivity.class).get(), colleague, "Colleague", "", null, "");
		ChatActivity chat = open(ChatActivity.class, SignedIn.nextStarted());
		File photo = new File(chat.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
		String size = String.valueOf(photo.length());

		chat.findViewById(R.id.groups_chat_pic_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = SignedIn.nextStarted();
		assertEquals("com.photoselector.ui.PhotoSelectorActivity", album.getComponent().getClassName());
		shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("key_photos", new ArrayList<String>(List.of(photo.getPath()))));
		SignedIn.runUntil(() -> peer.received.size() == 1);
		org.json.JSONObject params = peer.received.get(0).optJSONObject("params");
		assertEquals("pic", params.optString("msg_type"));
		assertEquals("4", params.optString("width"));
		JSONObject file = signedIn.server.records("file").get(0);
		assertEquals(file.getString("url"), params.optString("file_url"));
		assertEquals(size, file.getString("size"));

		// A file from the attachment menu reaches the colleague, and shows in the user's own chat.
		Files.writeString(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "meeting notes");
		chat.findViewById(R.id.groups_chat_pic_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FileChoice.choose(chat, "notes.txt");
		SignedIn.runUntil(() -> peer.received.size() == 2 && contents("p2p_" + colleague).contains("notes.txt"));
		assertEquals("upload_file", peer.received.get(1).optString("type"));
		assertEquals("notes.txt", peer.received.get(1).optJSONObject("params").optString("title"));
		assertEquals(signedIn.server.records("file").get(2).getString("file_url"), peer.received.get(1).optJSONObject("params").optString("file_url"));
	}

	@Test
	public void job30LostChatConnectionShowsAndReconnectsOnTap() throws Exception {
		String colleague = signedIn.colleague("Colleague");
		ActivityLauncher.shareFileToP2pChat(Robolectric.buildActivity(GroupListActivity.class).get(), colleague, "Colleague", "", null, "");
		ChatActivity chat = open(ChatActivity.class, SignedIn.nextStarted());
		EditText input = (EditText) chat.findViewById(R.id.groups_chat_edittext);
		int port = signedIn.gate.port();
		signedIn.gate.stop();
		SignedIn.runUntil(() -> "连接失败,点击重连".equals(String.valueOf(input.getHint())));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.bottom_cover).getVisibility());

		signedIn.gate = new ChatGate(signedIn.server, port);
		signedIn.gate.start();
		chat.findViewById(R.id.bottom_cover).performClick();
		SignedIn.runUntil(() -> chat.findViewById(R.id.bottom_cover).getVisibility() == View.GONE);
		ChatOnline.Peer peer = signedIn.peer(colleague);
		input.setText("Back again");
		chat.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> peer.received.size() == 1);
	}

	@Test
	@Config(qualifiers = "h800dp") // a phone's height: the chat list shows both messages
	public void job31PrivateChatIsDestroyedOnTheServerOnceRead() throws Exception {
		String me = UserSession.getCurrentUser().getId();
		String colleague = signedIn.colleague("Colleague");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		peer.client.sendP2PChatSsl(peer.text(me, true, "Secret"));
		peer.client.sendP2PChatSsl(peer.text(me, true, "Secret 2"));
		SignedIn.runUntil(() -> GroupDataService.getInstance().getTotalUnreadCount() == 2);
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		GroupListActivity list = SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_MESSAGE);
		ListView rows = (ListView) list.findViewById(R.id.group_list);
		SignedIn.runUntil(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("[私密消息]", ((TextView) row.findViewById(R.id.group_last_chat)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.group_message_num)).getText().toString());

		rows.performItemClick(row, 0, 0);
		PrivateChatActivity chat = open(PrivateChatActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> contents("ssl_" + colleague).equals(java.util.List.of("Secret", "Secret 2")));
		// Both on screen, both are read: the server destroys them.
		SignedIn.runUntil(() -> signedIn.server.records("chat").isEmpty());

		// The user's own private message goes to the colleague only, marked private.
		((EditText) chat.findViewById(R.id.groups_chat_edittext)).setText("Reply");
		chat.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> peer.received.size() == 1);
		assertEquals("true", peer.received.get(0).optString("ssl"));
		assertEquals("Reply", peer.received.get(0).optString("content"));
	}

	/** The row that the chat screen shows for the message with that content. */
	private static View row(ChatActivity chat, String content) {
		ListView list = (ListView) chat.findViewById(R.id.page_groups_chat_chat_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof GroupChatContent && ((GroupChatContent) item).getContent().equals(content))
				return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError("no row " + content);
	}

	@Test
	public void job33VoteOnAMessageAndSeeTheVoters() {
		String me = UserSession.getCurrentUser().getId();
		String colleague = signedIn.colleague("Colleague");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		peer.client.sendP2PChat(peer.text(me, true, "Ship it?"));
		SignedIn.runUntil(() -> contents("p2p_" + colleague).size() == 1);
		ActivityLauncher.shareFileToP2pChat(Robolectric.buildActivity(GroupListActivity.class).get(), colleague, "Colleague", "", null, "");
		ChatActivity chat = open(ChatActivity.class, SignedIn.nextStarted());

		row(chat, "Ship it?").findViewById(R.id.chat_root).performClick();
		SignedIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ChatOperateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.chat_like_btn).performClick();
		SignedIn.runUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject vote = signedIn.server.records("vote").get(0);
		assertEquals("up", vote.getString("action"));
		assertEquals(GroupDataService.getInstance().getGroupChats("p2p_" + colleague).get(0).getMid(), vote.getString("mid"));
		assertEquals("1", ((TextView) row(chat, "Ship it?").findViewById(R.id.vote_like_count)).getText().toString());

		// Asked again, the dialog shows who voted and refuses a second vote.
		row(chat, "Ship it?").findViewById(R.id.chat_root).performClick();
		ChatOperateDialog dialog = (ChatOperateDialog) ShadowDialog.getLatestDialog();
		SignedIn.runUntil(() -> ((TextView) dialog.findViewById(R.id.vote_like_count)).getText().toString().equals("1人。"));
		dialog.findViewById(R.id.chat_like_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请勿重复提交", ShadowToast.getTextOfLatestToast());
		assertEquals(1, signedIn.server.records("vote").size());
		dialog.findViewById(R.id.vote_person_like_root).performClick();
		VoteActivity voters = open(VoteActivity.class, SignedIn.nextStarted());
		assertEquals("Tester  1人。", ((TextView) voters.findViewById(R.id.vote_like_text)).getText().toString());
	}

	private static JSONObject group(ChatOnline signedIn, String groupId) {
		for (JSONObject group : signedIn.server.records("group"))
			if (groupId.equals(group.getString("group_id")))
				return group;
		throw new AssertionError("no group " + groupId);
	}

	@Test
	public void job32RenameATemporaryGroupAndRemoveAMember() throws Exception {
		String colleague = signedIn.colleague("Colleague");
		String other = signedIn.colleague("Other");
		ChatOnline.Peer stays = signedIn.peer(colleague);
		ChatOnline.Peer leaves = signedIn.peer(other);
		// The Messages tab's "+" picker makes the group; its messages reach both colleagues.
		SmartCoverTabActivity tabs = Robolectric.buildActivity(SmartCoverTabActivity.class).setup().get();
		Intent opened = startChat(tabs, SignedIn.openTab(tabs, GlobalDefine.TAB_TAG_MESSAGE), "Colleague", "Other");
		String groupId = opened.getStringExtra("INTENT_GROUP_ID_KEY");
		ChatActivity chat = open(ChatActivity.class, opened);
		((EditText) chat.findViewById(R.id.groups_chat_edittext)).setText("Kick-off");
		chat.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> stays.received.size() == 1 && leaves.received.size() == 1);
		chat.findViewById(R.id.groups_titlebar_right_btn).performClick();
		SettingTempGroupActivity settings = open(SettingTempGroupActivity.class, SignedIn.nextStarted());

		settings.findViewById(R.id.setting_temp_groups_ajust_name_root).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.dialog_edit)).setText("Launch team");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(() -> ((TextView) settings.findViewById(R.id.groups_titlebar_left_text)).getText().toString().equals("Launch team"));
		assertEquals("Launch team", group(signedIn, groupId).getString("group_name"));

		// Remove mode, then Other's cell and the confirmation.
		ViewGroup people = (ViewGroup) settings.findViewById(R.id.setting_temp_group_people_root);
		people.getChildAt(people.getChildCount() - 1).performClick();
		for (int i = 0; i < people.getChildCount(); i++) {
			TextView name = (TextView) people.getChildAt(i).findViewById(R.id.temp_chat_person_name);
			if (name != null && name.getText().toString().equals("Other"))
				people.getChildAt(i).performClick();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignedIn.runUntil(() -> ((TextView) settings.findViewById(R.id.setting_temp_group_person_num)).getText().toString().equals("2"));
		assertEquals(2, group(signedIn, groupId).getJSONArray("group_users").size());

		// A removed member gets the group's messages no more.
		((EditText) chat.findViewById(R.id.groups_chat_edittext)).setText("Still on?");
		chat.findViewById(R.id.groups_chat_send_btn).performClick();
		SignedIn.runUntil(() -> stays.received.size() == 2);
		assertEquals("Still on?", stays.received.get(1).optString("content"));
		assertEquals(1, leaves.received.size());
	}

	/** Taps the colleague in the organization chooser that the intent opens. */
	private static void choose(Intent intent, String userId) {
		ChooseOrganizationActivity chooser = open(ChooseOrganizationActivity.class, intent);
		TreeViewList tree = (TreeViewList) chooser.findViewById(R.id.tree);
		int row = 0;
		while (!(tree.getAdapter().getItem(row) instanceof GroupUser && ((GroupUser) tree.getAdapter().getItem(row)).getUser_id().equals(userId)))
			row++;
		tree.performItemClick(null, row, row);
	}

	@Test
	public void job34ForwardAFileAndATextToAColleaguesChat() {
		String colleague = signedIn.colleague("Colleague");
		ChatOnline.Peer peer = signedIn.peer(colleague);
		Activity files = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		GroupFileListContent.GroupFileContent file = new GroupFileListContent.GroupFileContent();
		file.setId("41");
		file.setFile_name("plan.doc");
		file.setType("doc");
		file.setFile_url(signedIn.server.url() + "files/41");

		ForwardFileDialog forward = new ForwardFileDialog(files, file);
		forward.show();
		forward.findViewById(R.id.file_transmit_tuishiben_btn).performClick();
		choose(SignedIn.nextStarted(), colleague);
		Intent chat = SignedIn.nextStarted();
		assertEquals("p2p_" + colleague, chat.getStringExtra("INTENT_GROUP_ID_KEY"));
		open(ChatActivity.class, chat);
		SignedIn.runUntil(() -> peer.received.size() == 1);
		assertEquals("share_file", peer.received.get(0).optString("type"));
		assertEquals(file.getFile_url(), peer.received.get(0).optJSONObject("params").optString("file_url"));
		assertEquals("plan.doc", peer.received.get(0).optJSONObject("params").optString("title"));

		new ShareToFriendsDialog(files, "Release notes", "", "").findViewById(R.id.share_tuishiben_btn).performClick();
		choose(SignedIn.nextStarted(), colleague);
		open(ChatActivity.class, SignedIn.nextStarted());
		SignedIn.runUntil(() -> peer.received.size() == 2);
		assertEquals("Release notes", peer.received.get(1).optString("content"));
	}

	@Test
	public void job36VideoMeetingFromAChatWithAnInvitedColleague() {
		String me = UserSession.getCurrentUser().getId();
		String colleague = signedIn.colleague("Colleague");
		ActivityLauncher.shareFileToP2pChat(Robolectric.buildActivity(GroupListActivity.class).get(), colleague, "Colleague", "", null, "");
		ChatActivity chat = open(ChatActivity.class, SignedIn.nextStarted());
		chat.findViewById(R.id.groups_chat_pic_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		MultiVideoconference meeting = open(MultiVideoconference.class, SignedIn.nextStarted());
		List<ECMeeting> meetings = new ArrayList<ECMeeting>();
		ECDevice.getECMeetingManager().listAllMultiMeetingsByType("", ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO, (error, list) -> meetings.addAll(list));
		SignedIn.runUntil(() -> !meetings.isEmpty());
		ECMeeting created = meetings.get(meetings.size() - 1);
		assertEquals(me, created.getCreator());

		meeting.findViewById(R.id.add_people).performClick();
		Intent pick = SignedIn.nextStarted();
		SelectGroupUserActivity picker = open(SelectGroupUserActivity.class, pick);
		pick(picker, "Colleague");
		picker.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(meeting).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		List<String> members = new ArrayList<String>();
		ECDevice.getECMeetingManager().queryMeetingMembersByType(created.getMeetingNo(), ECMeetingManager.ECMeetingType.MEETING_MULTI_VIDEO,
				(error, list) -> { for (Object member : list) members.add(((ECVideoMeetingMember) member).getNumber()); });
		SignedIn.runUntil(() -> members.size() == 2);
		assertTrue(members.contains(colleague));
	}

	/** Adds a number through the "add a phone number" dialog of the conference screen. */
	private static void addNumber(CreateVoiceConferenceActivity conference, String name, String phone) {
		conference.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(name);
		((EditText) dialog.findViewById(R.id.dialog_edit2)).setText(phone);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job37PhoneConferenceMembersListAuthorizedUsersAndBill() {
		String colleague = signedIn.colleague("Colleague");
		Activity home = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		ActivityLauncher.openCreateVoiceConference(home);
		CreateVoiceConferenceActivity conference = open(CreateVoiceConferenceActivity.class, SignedIn.nextStarted());
		ListView numbers = (ListView) conference.findViewById(R.id.phone_list);
		addNumber(conference, "Ann", "13800000000");
		addNumber(conference, "Ann again", "13800000000");
		addNumber(conference, "Bob", "12ab");
		assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast());
		assertEquals(1, numbers.getAdapter().getCount());
		assertEquals("Ann (13800000000)", ((TextView) numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.name)).getText().toString());

		ConferenceListActivity list = Robolectric.buildActivity(ConferenceListActivity.class).setup().get();
		assertEquals("电话会议", ((TextView) list.findViewById(R.id.groups_titlebar_left_text)).getText().toString());

		ManageRechargeActivity manage = Robolectric.buildActivity(ManageRechargeActivity.class).setup().get();
		manage.findViewById(R.id.manage_call_meeting_layout).performClick();
		CallMeetingRechargeActivity recharge = open(CallMeetingRechargeActivity.class, SignedIn.nextStarted());
		recharge.findViewById(R.id.call_meeting_author_layout).performClick();
		Intent pick = SignedIn.nextStarted();
		SelectGroupUserActivity picker = open(SelectGroupUserActivity.class, pick);
		pick(picker, "Colleague");
		picker.findViewById(R.id.groups_titlebar_right_btn).performClick();
		shadowOf(recharge).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("2", ((TextView) recharge.findViewById(R.id.call_meeting_number)).getText().toString());

		recharge.findViewById(R.id.call_meeting_bill_layout).performClick();
		BillActivity bill = open(BillActivity.class, SignedIn.nextStarted());
		assertEquals("账单", ((TextView) bill.findViewById(R.id.bill_titlebar_middle_text)).getText().toString());
	}
}
