/*
 * Connection callbacks plus send, emit and event-registration calls, each given an Ack.
 */
package com.jalvenix.io;

import org.json.JSONObject;

public interface SocketEventListener {
	public void onConnect();
	public void onDisconnect();
	public void onError(SocketIOException socketIOException);
	public void send(JSONObject data, Ack ack);
	public void emit(String event, Ack ack, Object... args);
	public void on(String event, Ack ack);
}
