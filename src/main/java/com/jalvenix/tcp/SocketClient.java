package com.jalvenix.tcp;

import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One connection to the chat gate or a chat connector. Each frame is a 4-byte big-endian length
 * and that many UTF-8 bytes. A request is RoutePacketEncoder's packet (id, route, JSON); the
 * server answers with {"id": id, "body": {...}} and pushes {"route": route, "body": {...}}.
 * Connecting and reading run on a thread of their own, which also sends the requests made
 * before the connection stood; each later request is written on a new thread. Callbacks come
 * from the reading thread.
 */
public class SocketClient {
	private static final String TAG = "SocketClient";
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	private final String host;
	private final int port;
	private final Handler handler;
	private final boolean gate;

	private Socket socket;
	private DataOutputStream output;
	private volatile boolean closed = false;
	private int lastId = 0;
	private final ArrayList<byte[]> queued = new ArrayList<byte[]>();
	private final Map<Integer, JsonResponseListener> callbacks = new HashMap<Integer, JsonResponseListener>();
	private final Map<String, DataEventListener> listeners = new HashMap<String, DataEventListener>();

	/**
	 * gate marks the connection that only asks for a connector: a failed write to it is not
	 * reported, and a failed or dropped connection reports MSG_QUERY_FAILED instead of
	 * MSG_CONNECT_FAILED.
	 */
	public SocketClient(String host, int port, Handler handler, boolean gate) {
		this.host = host;
		this.port = port;
		this.handler = handler;
		this.gate = gate;
	}

	/**
	 * Starts connecting; requests made before the connection stands are sent once it does.
	 */
	public void connect() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					DataInputStream input = new DataInputStream(s.getInputStream());
					synchronized (SocketClient.this) {
						socket = s;
						output = new DataOutputStream(s.getOutputStream());
						if (closed) {
							s.close();
							return;
						}
						for (byte[] frame : queued)
							write(frame);
						queued.clear();
					}
					readLoop(input);
				} catch (IOException e) {
					Log.i(TAG, "connection to " + host + ":" + port + " ended: " + e.getMessage());
					if (!closed)
						handler.sendEmptyMessage(gate ? TcpClient.MSG_QUERY_FAILED : TcpClient.MSG_CONNECT_FAILED);
				}
				closed = true;
			}
		}, "SocketClient " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void readLoop(DataInputStream input) throws IOException {
		while (!closed) {
			int length = input.readInt();
			byte[] data = new byte[length];
			input.readFully(data);
			dispatch(new String(data, StandardCharsets.UTF_8));
		}
	}

	private void dispatch(String text) {
		JSONObject message;
		try {
			message = new JSONObject(text);
		} catch (Exception e) {
			Log.w(TAG, "unreadable frame " + text);
			return;
		}
		if (message.has("id")) {
			JsonResponseListener callback;
			synchronized (this) {
				callback = callbacks.remove(message.optInt("id"));
			}
			JSONObject body = message.optJSONObject("body");
			if (callback != null)
				callback.onResponse(body == null ? new JSONObject() : body);
		} else {
			DataEventListener listener;
			synchronized (this) {
				listener = listeners.get(message.optString("route"));
			}
			if (listener != null)
				listener.onEvent(new DataEvent(this, message));
		}
	}

	private void write(byte[] frame) throws IOException {
		output.writeInt(frame.length);
		output.write(frame);
		output.flush();
	}

	/**
	 * params holds the route, the JSON message and a JsonResponseListener for the answer.
	 */
	public void request(Object... params) {
		String route = (String) params[0];
		JSONObject msg = (JSONObject) params[1];
		JsonResponseListener callback = (JsonResponseListener) params[2];
		final byte[] frame;
		synchronized (this) {
			lastId++;
			callbacks.put(lastId, callback);
			frame = RoutePacketEncoder.encode(lastId, route, msg).getBytes(StandardCharsets.UTF_8);
			if (output == null) {
				queued.add(frame);
				return;
			}
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (SocketClient.this) {
						write(frame);
					}
				} catch (IOException e) {
					Log.i(TAG, "write failed: " + e.getMessage());
					disconnect();
					if (!gate)
						handler.sendEmptyMessage(TcpClient.MSG_CONNECT_FAILED);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void on(String route, DataEventListener listener) {
		listeners.put(route, listener);
	}

	public synchronized boolean isConnected() {
		return !closed && socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void disconnect() {
		closed = true;
		synchronized (this) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.i(TAG, "close failed: " + e.getMessage());
				}
			}
		}
	}
}
