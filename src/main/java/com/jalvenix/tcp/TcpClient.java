/*
 * Runs a chat session over SocketClient and reports results to an Android Handler as Message
 * codes. login stores the user and company ids and calls queryEntry, which asks the gate server
 * for a connector host and port. After MSG_QUERY_OK, enter opens the connector and sends the ids
 * with device info; a "200" reply posts MSG_CONNECT_OK and registers the push listeners. The send
 * methods all use the shared client field. Each one posts a failure message at once when
 * checkConnected returns false; otherwise it serializes its payload and maps the server's reply
 * code to an OK or failure message.
 */
package com.jalvenix.tcp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.solmevia.utility.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个客户端
 * */
public class TcpClient {
	/**
	 * Handler codes carried in Message.what. MSG_PUSH_ALIAS has the same value, 5, as MSG_PUSH, so
	 * a handler cannot tell the two apart.
	 */
	public static int MSG_QUERY_OK = 1 ;
	public static int MSG_QUERY_FAILED = 2 ;
	
	public static int MSG_CONNECT_OK = 3 ;
	public static int MSG_CONNECT_FAILED = 4 ;

	public static int MSG_PUSH = 5 ;
	public static int MSG_PUSH_ALIAS = MSG_PUSH;

	public static int MSG_SEND_OK = 6 ;
	public static int MSG_SEND_FAILED = 7 ;
	
	public static int MSG_READ_RECEIPT_OK = 8 ;
	public static int MSG_READ_RECEIPT_FAILED = 9 ;
	
	public static int MSG_RESERVED = 10 ;
	public static int MSG_SEND_ERROR = 11 ;
	public static int MSG_GLOBAL_RECEIPT_FAILED = 12;
	public static int MSG_GLOBAL_RECEIPT_OK = 13;

	private static final String TAG = "TcpClient";

	/**
	 * Read by getServerHost only when the GATE_PROPERTY system property is empty or unset.
	 */
	public static boolean useTestServer = false;
	private static final String PROD_GATE_HOST = "chatgate.example";

	/**
	 * Connector address, filled in from the queryEntry reply and read by enter; until that reply
	 * arrives, the host is null and the port is -1.
	 */
	private String connectHost = null;
	private int connectPort = -1;

	private static final int GATE_PORT = 3014;

	private static final String QUERY_ENTRY_ROUTE = "gate.gateHandler.queryEntry";
	private static final String ENTER_ROUTE = "connector.entryHandler.enter";
	private static final String SEND_ROUTE = "chat.chatHandler.send";
	private static final String SEND_P2P_ROUTE = "chat.chatHandler.sendByP2P";
	private static final String SEND_P2P_SSL_ROUTE = "chat.chatHandler.sendByP2P4Ssl";
	private static final String SEND_READ_RECEIPT_ROUTE = "chat.chatHandler.sendReadReceipt";
	private static final String SEND_GLOBAL_RECEIPT_ROUTE = "chat.chatHandler.sendGlobalNoticeReceipt";
	private static final String ON_CHAT_EVENT = "onChat";
	private static final String SUCCESS_CODE = "200";

	/**
	 * Reassigned by queryEntry to the gate connection and by enter to the connector connection;
	 * the send methods and registerListeners use whichever one is current.
	 */
	private SocketClient client;
	private Handler handler = null;
	private String userId;
	private String companyId;

	public TcpClient(Handler handler) {
		this.handler = handler;
	}

	/**
	 * "host:port" of the chat gate; when set it wins over the built-in hosts, so runs and tests
	 * point the chat at their own server.
	 */
	public static final String GATE_PROPERTY = "jalvenix.chatgate";

	/**
	 * Takes the text before the first colon, so a property of "myhost:4000" yields "myhost"; an
	 * empty or unset property falls back to the test or production host, chosen by useTestServer.
	 */
	public static String getServerHost() {
		String gate = System.getProperty(GATE_PROPERTY, "");
		if (!gate.equals("")) {
			return gate.split(":")[0];
		}
		if (useTestServer == true) {
			return "203.0.113.10";
		} else {
			return PROD_GATE_HOST;
		}
	}

	private static int getServerPort() {
		// The port is used only when the property splits into exactly two parts: "myhost:4000"
		// gives 4000, while "myhost" or an unset property gives GATE_PORT 3014. A non-numeric port
		// makes parseInt throw NumberFormatException to the caller.
		String[] gate = System.getProperty(GATE_PROPERTY, "").split(":");
		return gate.length == 2 ? Integer.parseInt(gate[1]) : GATE_PORT;
	}

	/**
	 * Does nothing until login has set both ids. connectHost and connectPort must already hold the
	 * queryEntry result; otherwise the new SocketClient gets null and -1.
	 */
	public void enter() {
		if (userId == null || companyId == null) {
			return ;
		}
		try {
			client = new SocketClient(connectHost, connectPort, handler, false);
			client.connect();
			JSONObject userInfo = new JSONObject();
			userInfo.put("user_id", userId);
			userInfo.put("company_id", companyId);
			userInfo.put("device", GroupsHelper.getDeviceModel());
			userInfo.put("os", "android");
			userInfo.put("version", GroupsHelper.getVersionCode(IKanApplication.appContext));

			// Each request passes the route, the body and the reply callback to
			// SocketClient.request packed in one Object array.
			Object[] params = {ENTER_ROUTE, userInfo, new JsonResponseListener() {
				@Override
				public void onResponse(JSONObject recv) {
					try {
						// The code is compared as a string with "200". A missing code throws
						// JSONException, which is reported as MSG_CONNECT_FAILED, the same as a
						// refusal.
						if (recv.getString("code").equals(SUCCESS_CODE)) {
							handler.sendEmptyMessage(MSG_CONNECT_OK);
							Log.i(TAG, "TCP_CONNECT_OK " + recv.toString());
							// The listeners are attached only after a successful enter, so they
							// are registered on the connector client and not on the gate client.
							registerListeners();
						} else {
							handler.sendEmptyMessage(MSG_CONNECT_FAILED);
							Log.i(TAG, "TCP_CONNECT_FAIL " + recv.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(MSG_CONNECT_FAILED);
						Log.i(TAG, "TCP_CONNECT_FAIL " + recv.toString());
					}
				}
			}};
			client.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录
	 * */
	public void login(String userId, String companyId) {
		this.userId = userId;
		this.companyId = companyId;
		queryEntry();
	}

	/**
	 * Returns false whenever the socket is down, even after it starts a retry. With reconnect true
	 * and the service in state "SOCKET_CONNECT_OK", it asks GroupDataService to reconnect, but the
	 * caller's current send still fails.
	 */
	public boolean checkConnected(boolean reconnect){
		if(client != null && client.isConnected()){
			return true;
		}else{
			if(GroupDataService.connectState.equals("SOCKET_CONNECT_OK") && reconnect){
				Log.i(TAG, "tcp is diconnect and retry connect");
				GroupDataService.getInstance().retryConnect(true);
			}
			return false;
		}
	}

	/**
	 * Sends the enter request again on the existing client instead of opening a new socket. It
	 * adds needNewEnter, a millisecond timestamp and a hash of userId, that timestamp and a salt.
	 * The reply is ignored, so no MSG_CONNECT_OK follows.
	 */
	public void reconnectEnter() {
		if (userId == null || companyId == null) {
			return ;
		}
		try {
			Log.i(TAG, "reConnectEnter ");
			JSONObject userInfo = new JSONObject();
			userInfo.put("user_id", userId);
			userInfo.put("company_id", companyId);
			userInfo.put("needNewEnter", "true");
			userInfo.put("device", GroupsHelper.getDeviceModel());
			userInfo.put("os", "android");
			userInfo.put("version", GroupsHelper.getVersionCode(IKanApplication.appContext));
			String time = Long.toString(System.currentTimeMillis());
			userInfo.put("time", time);
			userInfo.put("checktoken ", CryptoUtil.hash(userId + "&" + time +"&CHECKTOKEN_SALT"));

			Object[] params = {ENTER_ROUTE, userInfo, new JsonResponseListener() {
				@Override
				public void onResponse(JSONObject recv) {
					
				}
			}};
			client.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a connection failure, arg1 is set to MSG_CONNECT_FAILED so the handler can tell it from a
	 * server refusal, which posts MSG_GLOBAL_RECEIPT_FAILED without that marker; in both cases
	 * data comes back in obj.
	 */
	public void sendGlobalReceipt(final Object data){
		Log.i(TAG, "sendGlobalReceipt begin");
		if (!checkConnected(true)) {
			Message m = handler.obtainMessage();
			m.what = MSG_GLOBAL_RECEIPT_FAILED;
			m.arg1 = MSG_CONNECT_FAILED;
			m.obj = data;
			handler.sendMessage(m);
			return;
		}
		try{
			// Converts data to an org.json object by serializing it with fastjson through
			// EmptyValueFilter. A JSONException here is only printed, and no message is posted.
			Object[] params = {SEND_GLOBAL_RECEIPT_ROUTE, new JSONObject(JSON.toJSONString(data, new GroupsHelper.EmptyValueFilter())), new JsonResponseListener(){
				@Override
				public void onResponse(JSONObject recv) {
					Message m = handler.obtainMessage();
					// optString gives an empty string when the code is absent, so a missing code
					// counts as a failure instead of throwing.
					m.what = SUCCESS_CODE.equals(recv.optString("code")) ? MSG_GLOBAL_RECEIPT_OK : MSG_GLOBAL_RECEIPT_FAILED;
					m.obj = data;
					handler.sendMessage(m);
					Log.i(TAG, "sendGlobalReceipt response " + recv.toString());
				}
			}};
			client.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 聊天发送
	 * */
	public void sendChat(final Object data) {
		// data must be a GroupChatContent, or the cast throws ClassCastException. A mid of "-2"
		// tells the handler the message was not delivered.
		if (!checkConnected(true)) {
			GroupChatContent chatContent = (GroupChatContent)data;
			Message m = handler.obtainMessage();
			chatContent.setMid("-2");
			m.what = MSG_SEND_FAILED;
			m.obj = chatContent;
			handler.sendMessage(m);
			return;
		}

		try {
			Object[] params = { SEND_ROUTE,
								new JSONObject(JSON.toJSONString(data, new GroupsHelper.EmptyValueFilter())),
								new JsonResponseListener() {
									@Override
									public void onResponse(JSONObject recv) {
										try {
											Message m = handler.obtainMessage();
											GroupChatContent chatContent = (GroupChatContent)data;
											// A 200 code replaces mid with the id the server
											// assigned. A missing code or mid throws
											// JSONException, which is printed, and the handler
											// gets no message for this send.
											if (recv.getInt("code") == 200) {
												m.what = MSG_SEND_OK;
												chatContent.setMid(recv.getString("mid"));
												m.obj = chatContent;
											} else {
												m.what = MSG_SEND_ERROR;
												chatContent.setMid("-2");
												m.obj = chatContent;
											}
											handler.sendMessage(m);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} };
			client.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送单聊消息
	 * @param data 聊天消息实体
	 * */
	public void sendP2PChat(final Object data) {
		
		// The cast happens first so the disconnected branch can set mid to "-2" on the message
		// before posting MSG_SEND_FAILED.
		final GroupChatContent chatContent = (GroupChatContent)data;
		if (!checkConnected(true)) {
			
			Message m = handler.obtainMessage();
			chatContent.setMid("-2");
			m.what = MSG_SEND_FAILED;
			m.obj = chatContent;
			handler.sendMessage(m);
			return;
		}

		try {
			Object[] params = { SEND_P2P_ROUTE,
								new JSONObject(JSON.toJSONString(data, new GroupsHelper.EmptyValueFilter())),
								new JsonResponseListener() {
									@Override
									public void onResponse(JSONObject recv) {
										try {
											Message m = handler.obtainMessage();
											GroupChatContent chatContent = (GroupChatContent)data;
											int notifyReceiverCode = recv.getInt("code");
											if (notifyReceiverCode == 200) {
												m.what = MSG_SEND_OK;
												chatContent.setMid(recv.getString("mid"));
												m.obj = chatContent;
												
											} else {
												chatContent.setMid("-2");
												m.what = MSG_SEND_ERROR;
												m.obj = chatContent;
												
												// Code 204 still counts as a send error. It also
												// posts an MSG_PUSH whose body is the whole reply as
												// text, queued ahead of the MSG_SEND_ERROR message.
												if (notifyReceiverCode == 204) {
													JSONObject data = new JSONObject();
													data.put("body", recv.toString());
													Message pushMsg = handler.obtainMessage();
													pushMsg.what = MSG_PUSH;
													pushMsg.obj = data;
													handler.sendMessage(pushMsg);
												}
												
											}
											handler.sendMessage(m);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} };
			client.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送读取回执
	 * */
	public void sendReadReceipt(final Object data) {
		// The same arg1 marker as in sendGlobalReceipt separates a dropped connection from a
		// server refusal.
		if(!checkConnected(true)){
			Message m = handler.obtainMessage();
			m.what = MSG_READ_RECEIPT_FAILED;
			m.arg1 = MSG_CONNECT_FAILED;
			m.obj = data;
			handler.sendMessage(m);
			return ;
		}
		
		try {
			Object[] params = { SEND_READ_RECEIPT_ROUTE,
								new JSONObject(JSON.toJSONString(data, new GroupsHelper.EmptyValueFilter())),
								new JsonResponseListener() {
									@Override
									public void onResponse(JSONObject recv) {
										Message m = handler.obtainMessage();
										m.what = SUCCESS_CODE.equals(recv.optString("code")) ? MSG_READ_RECEIPT_OK : MSG_READ_RECEIPT_FAILED;
										m.obj = data;
										handler.sendMessage(m);
									}
								} };
			client.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendP2PChatSsl(final Object data){
		final GroupChatContent chatContent = (GroupChatContent)data;
		// The ssl flag is set before the connection check and before serialization, so it is part
		// of the payload sent and stays on the object even when sending fails.
		chatContent.setSsl("true");
		if (!checkConnected(true)) {
			Message m = handler.obtainMessage();
			chatContent.setMid("-2");
			m.what = MSG_SEND_FAILED;
			m.obj = chatContent;
			handler.sendMessage(m);
			return;
		}

		try {
			// Reply handling is the same as in sendP2PChat, including the extra MSG_PUSH on code
			// 204; only the route differs.
			Object[] params = { SEND_P2P_SSL_ROUTE,
								new JSONObject(JSON.toJSONString(data, new GroupsHelper.EmptyValueFilter())),
								new JsonResponseListener() {
									@Override
									public void onResponse(JSONObject recv) {
										try {
											Message m = handler.obtainMessage();
											GroupChatContent chatContent = (GroupChatContent)data;
											int notifyReceiverCode = recv.getInt("code");
											if (notifyReceiverCode == 200) {
												m.what = MSG_SEND_OK;
												chatContent.setMid(recv.getString("mid"));
												m.obj = chatContent;
												
											} else {
												chatContent.setMid("-2");
												m.what = MSG_SEND_ERROR;
												m.obj = chatContent;
												
												if (notifyReceiverCode == 204) {
													JSONObject data = new JSONObject();
													data.put("body", recv.toString());
													Message pushMsg = handler.obtainMessage();
													pushMsg.what = MSG_PUSH;
													pushMsg.obj = data;
													handler.sendMessage(pushMsg);
												}
												
											}
											handler.sendMessage(m);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} };
			client.request(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册服务器推送的监听器
	 * */
	public void registerListeners() {
		// Each onChat push is forwarded as MSG_PUSH, with the event's JSONObject as obj, and then
		// logged; a null message gets its own log line.
		client.on(ON_CHAT_EVENT, new DataEventListener() {
			@Override
			public void onEvent(DataEvent data) {
				Message m = handler.obtainMessage();
				m.what = MSG_PUSH;
				m.obj = data.getMessage();
				handler.sendMessage(m);
				
				try {
					if(m.obj != null){
						Log.i(TAG, "TCP_DISPATCH_MSG " + m.obj.toString());
					}else{
						Log.i(TAG, "TCP_DISPATCH_MSG null null null!!!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		/* 接收服务器踢掉本用户的消息 */
		client.on("onKick", new DataEventListener() {
			@Override
			public void onEvent(DataEvent data) {
				// If body or device is missing, device and date stay empty strings, but the
				// relogin settings below are still stored with those empty values.
				JSONObject m = data.getMessage();
				String device = "";
				String date = "";
				try {
					device = m.getJSONObject("body").getString("device");
					GregorianCalendar now = new GregorianCalendar();
					// Records when the kick arrived, as month-day hour:minute in the device's
					// default time zone.
					SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm");
					date = sf.format(now.getTime());
					Log.i(TAG, "TCP_DISPATCH_MSG device=" + device + " date=" + date);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The relogin settings are saved only when no activity is on top or the app is in
				// the background; in any other case this listener stores nothing.
				if (GroupsBaseActivity.topActivity == null || GroupsHelper.isAppInBackground(IKanApplication.appContext)) {
					AppSettingsStore.putConfigString("RELOGIN_NEED_KEY", "1");
					AppSettingsStore.putConfigString("RELOGIN_LASTTIME_KEY", date);
					AppSettingsStore.putConfigString("RELOGIN_DEVICE_KEY", device);
				}	
			}
		});
	}

	/**
	 * Opens the gate connection on a new client. The reply callback closes it, stores the host and
	 * port for enter, and posts MSG_QUERY_OK or MSG_QUERY_FAILED.
	 */
	public void queryEntry() {
		client = new SocketClient(getServerHost(), getServerPort(), handler, true);
		client.connect();
		try {
			JSONObject msg = new JSONObject();
			msg.put("user_id", userId);
			Object[] params = { QUERY_ENTRY_ROUTE, msg, new JsonResponseListener() {
					@Override
					public void onResponse(JSONObject recv) {
						client.disconnect();
						try {
							// getString throws when host is missing, so both a missing host and
							// the null check below end in MSG_QUERY_FAILED.
							connectHost = recv.getString("host");
							connectPort = recv.getInt("port");
							if (connectHost != null) {
								handler.sendEmptyMessage(MSG_QUERY_OK);
								Log.i(TAG, "TCP_QUERY_OK " + recv.toString());
							} else {
								throw new Exception("Query mConnectServer null ");
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(MSG_QUERY_FAILED);
							Log.i(TAG, "TCP_QUERY_FAIL " + recv.toString());
							e.printStackTrace();
						}
					}
				}
			};
			client.request(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes whichever client is current, gate or connector, and does nothing if no client has
	 * been created yet.
	 */
	public void disconnect() {
		if(client != null){
			client.disconnect();
		}
	}
}
