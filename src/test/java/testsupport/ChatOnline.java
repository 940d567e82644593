package testsupport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.tcp.TcpClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SignedIn with the chat: after SignedIn's steps it reconnects the app's chat to SignedIn's
 * groupserver.ChatGate, waiting until it is connected. colleague(name) registers a colleague into the
 * company's department "Staff"; peer(userId) connects that colleague's own chat client (the app's TcpClient,
 * as the colleague's phone runs it), whose pushed messages collect in received.
 *
 *     @Rule public ChatOnline signedIn = new ChatOnline();
 */
public class ChatOnline extends SignedIn
{
	@Override
	protected void before() throws Throwable
	{
		super.before();
		GroupDataService.getInstance().connectTcp();
		runUntil(() -> GroupDataService.connectState.equals("SOCKET_CONNECT_OK"));
	}

	/**
	 * Registers a colleague, puts the colleague in the company's group and syncs until the app
	 * knows the colleague; gives the colleague's id.
	 */
	public String colleague(String name)
	{
		String id = GroupApi.registerUser(name.toLowerCase() + "@example.com", name, "secret2", "", "").getData().getId();
		JSONObject staff = null;
		for (JSONObject group : server.records("group"))
			staff = "Staff".equals(group.getString("group_name")) ? group : staff;
		if (staff == null)
			staff = server.store("group", new JSONObject().fluentPut("group_id", "staff").fluentPut("group_name", "Staff").fluentPut("is_temp", "0").fluentPut("group_users", new JSONArray()));
		staff.getJSONArray("group_users").add(new JSONObject().fluentPut("user_id", id).fluentPut("nickname", name));
		GroupDataService.getInstance().createSyncTask(null).executeTask();
		runUntil(() -> GroupDataService.getInstance().getUserById(id) != null);
		return id;
	}

	public Peer peer(String userId)
	{
		Peer peer = new Peer(userId, company.getString("id"));
		runUntil(() -> peer.connected);
		return peer;
	}

	/**
	 * A colleague's chat client, signed in.
	 */
	public static class Peer extends Handler
	{
		public final String userId;
		public final TcpClient client = new TcpClient(this);
		public final List<org.json.JSONObject> received = new CopyOnWriteArrayList<org.json.JSONObject>();
		public volatile boolean connected;

		Peer(String userId, String companyId)
		{
			super(Looper.getMainLooper());
			this.userId = userId;
			client.login(userId, companyId);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == TcpClient.MSG_QUERY_OK)
				client.enter();
			else if (msg.what == TcpClient.MSG_CONNECT_OK)
				connected = true;
			else if (msg.what == TcpClient.MSG_PUSH)
				received.add(((org.json.JSONObject) msg.obj).optJSONObject("body"));
		}

		/**
		 * A text message as the app makes one: to a group, or (p2p) to a user.
		 */
		public GroupChatContent text(String target, boolean p2p, String text)
		{
			GroupChatContent chat = new GroupChatContent();
			chat.setFrom(userId);
			chat.setTarget(target);
			chat.setRid(p2p ? "" : target);
			chat.setIsSendByP2P(p2p ? "true" : "");
			chat.setType("chat");
			chat.setContent(text);
			chat.setParams(new GroupChatContent.Params());
			chat.getParams().setMsg_type("text");
			chat.getParams().setContent(text);
			return chat;
		}
	}
}
