package com.jalvenix.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import testsupport.ChatOnline;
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

		HashMap<String, String> receipt = new HashMap<String, String>();
		receipt.put("target", me);
		receipt.put("from", colleague);
		receipt.put("nickname", "Colleague");
		receipt.put("isSendByP2P", "true");
		peer.client.sendReadReceipt(receipt);
		SignedIn.runUntil(() -> ((android.widget.TextView) chat.findViewById(R.id.chat_readed_text)).getText().toString().contains("已读"));
	}
}
