package groupserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the chat gate and its connector, which can't be had; it is not part of the app.
 * One loopback port serves both: the gate query (gate.gateHandler.queryEntry) answers this port,
 * the connector (connector.entryHandler.enter) signs the connection in as its user, and the chat
 * routes relay what clients send: a group message (chat.chatHandler.send) goes to the group's
 * members as GroupServer keeps them, a one-to-one or private message (sendByP2P, sendByP2P4Ssl)
 * to its target, each pushed as onChat to every connection of the receivers; a message that the
 * server sends into a chat (GroupServer.chat) goes to all of the chat's members. Each message gets a
 * mid (its time in microseconds) and is kept in GroupServer's collection "chat", where the app
 * reads the history; a read receipt (sendReadReceipt) is kept in "read_state" until the next
 * message of that chat. Frames are those of the app's SocketClient: a 4-byte length, then UTF-8
 * text; a request is the 4 id bytes, the route's length and the route, then JSON.
 *
 * Start: new ChatGate(server, 0).start(), then -Djalvenix.chatgate=127.0.0.1:port.
 */
public class ChatGate
{
	private final GroupServer server;
	private final ServerSocket socket;
	private final List<Connection> connections = new ArrayList<Connection>();
	private long lastMid = 0;

	public ChatGate(GroupServer server, int port) throws IOException
	{
		this.server = server;
		server.chat = this::post;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void start()
	{
		Thread thread = new Thread(() -> {
			try
			{
				while (true)
					new Connection(socket.accept()).start();
			}
			catch (IOException e)
			{
				// stopped
			}
		}, "ChatGate");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException
	{
		socket.close();
		for (Connection connection : connected())
			connection.close();
	}

	private synchronized List<Connection> connected()
	{
		return new ArrayList<Connection>(connections);
	}

	/**
	 * What one request does; the answer is its body.
	 */
	private JSONObject answer(Connection from, String route, JSONObject msg)
	{
		JSONObject answer = new JSONObject(true);
		switch (route)
		{
			case "gate.gateHandler.queryEntry":
				return answer.fluentPut("code", 200).fluentPut("host", "127.0.0.1").fluentPut("port", port());
			case "connector.entryHandler.enter":
				from.userId = msg.getString("user_id");
				return answer.fluentPut("code", 200);
			case "chat.chatHandler.send":
			case "chat.chatHandler.sendByP2P":
			case "chat.chatHandler.sendByP2P4Ssl":
				return relay(from, route.endsWith("send"), msg, answer);
			case "chat.chatHandler.sendReadReceipt":
				readReceipt(msg);
				return answer.fluentPut("code", 200);
			case "chat.chatHandler.sendGlobalNoticeReceipt":
				return answer.fluentPut("code", 200);
			default:
				return answer.fluentPut("code", 404);
		}
	}

	/**
	 * Keeps the message and pushes it to the receivers: the group's other members, or the target.
	 * A sender who is not signed in, or not a member of the group, is refused.
	 */
	private JSONObject relay(Connection from, boolean group, JSONObject msg, JSONObject answer)
	{
		String sender = msg.getString("from");
		List<String> receivers = new ArrayList<String>();
		if (from.userId == null || !from.userId.equals(sender))
			return answer.fluentPut("code", 403);
		if (group)
		{
			receivers = members(msg.getString("rid"));
			if (!receivers.remove(sender))
				return answer.fluentPut("code", 403);
		}
		else
			receivers.add(msg.getString("target"));
		return answer.fluentPut("code", 200).fluentPut("mid", deliver(group, msg, receivers));
	}

	/**
	 * A message that the server sends into a chat (upload_file for a file added to it): kept and
	 * pushed to every member of the group, or to both users, the poster included.
	 */
	private synchronized void post(JSONObject msg)
	{
		boolean group = !"true".equals(msg.getString("isSendByP2P"));
		deliver(group, msg, group ? members(msg.getString("rid")) : Arrays.asList(msg.getString("from"), msg.getString("target")));
	}

	/**
	 * Gives the message its mid and time, keeps it and pushes it to the receivers' connections;
	 * answers the mid.
	 */
	private String deliver(boolean group, JSONObject msg, List<String> receivers)
	{
		String sender = msg.getString("from");
		// One-to-one and private chats are read back by both users.
		if (!group)
			msg.put("true".equals(msg.getString("ssl")) ? "ssl_users" : "users", new JSONArray().fluentAdd(sender).fluentAdd(msg.getString("target")));
		String mid = nextMid();
		msg.put("mid", mid);
		msg.put("time", String.valueOf(Long.parseLong(mid) / 1000000));
		server.store("chat", msg);
		// Nobody else has read the new message yet.
		String chat = group ? msg.getString("rid") : msg.getString("target");
		server.removeIf("read_state", receipt -> chat.equals(receipt.getString("group_id"))
				&& (group ? !sender.equals(receipt.getString("user_id")) : receipt.getJSONArray("to").contains(sender)));
		JSONObject push = new JSONObject(true).fluentPut("route", "onChat").fluentPut("body", msg);
		for (Connection connection : connected())
		{
			if (receivers.contains(connection.userId))
				connection.send(push);
		}
		return mid;
	}

	/**
	 * A group's receipt is kept under the group for its members; a one-to-one receipt under the
	 * reader for the other user, who asks with the reader's id. A reader's newer receipt replaces
	 * the older.
	 */
	private void readReceipt(JSONObject msg)
	{
		boolean group = msg.containsKey("rid");
		String chat = group ? msg.getString("rid") : msg.getString("from");
		JSONArray to = new JSONArray();
		to.addAll(group ? members(chat) : List.of(msg.getString("target")));
		server.removeIf("read_state", receipt -> chat.equals(receipt.getString("group_id")) && msg.getString("from").equals(receipt.getString("user_id")));
		server.store("read_state", new JSONObject(true).fluentPut("group_id", chat).fluentPut("user_id", msg.getString("from"))
				.fluentPut("nickname", msg.getString("nickname")).fluentPut("to", to));
	}

	private List<String> members(String groupId)
	{
		List<String> members = new ArrayList<String>();
		for (JSONObject group : server.records("group"))
		{
			if (String.valueOf(groupId).equals(group.getString("group_id")) && group.getJSONArray("group_users") != null)
			{
				for (Object user : group.getJSONArray("group_users"))
					members.add(((JSONObject) user).getString("user_id"));
			}
		}
		return members;
	}

	private synchronized String nextMid()
	{
		lastMid = Math.max(lastMid + 1, System.currentTimeMillis() * 1000);
		return String.valueOf(lastMid);
	}

	/**
	 * One client's connection: requests are answered in turn on its own thread.
	 */
	private class Connection extends Thread
	{
		private final Socket client;
		private final DataOutputStream output;
		private volatile String userId;

		Connection(Socket client) throws IOException
		{
			this.client = client;
			output = new DataOutputStream(client.getOutputStream());
			setDaemon(true);
		}

		@Override
		public void run()
		{
			synchronized (ChatGate.this)
			{
				connections.add(this);
			}
			try
			{
				DataInputStream input = new DataInputStream(client.getInputStream());
				while (true)
				{
					byte[] frame = new byte[input.readInt()];
					input.readFully(frame);
					String text = new String(frame, StandardCharsets.UTF_8);
					int id = text.charAt(0) << 24 | text.charAt(1) << 16 | text.charAt(2) << 8 | text.charAt(3);
					int end = 5 + text.charAt(4);
					JSONObject body;
					synchronized (ChatGate.this)
					{
						body = answer(this, text.substring(5, end), JSON.parseObject(text.substring(end)));
					}
					send(new JSONObject(true).fluentPut("id", id).fluentPut("body", body));
				}
			}
			catch (IOException e)
			{
				// the client went away
			}
			synchronized (ChatGate.this)
			{
				connections.remove(this);
			}
			close();
		}

		synchronized void send(JSONObject message)
		{
			byte[] data = message.toJSONString().getBytes(StandardCharsets.UTF_8);
			try
			{
				output.writeInt(data.length);
				output.write(data);
				output.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}
}
