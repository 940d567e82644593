/*
 * Speaks a binary framed protocol with a broker server on top of SocketClient. sendLogin builds
 * one login frame and sends it through the inherited socket. readMessage decodes reply frames on
 * the reading thread and turns them into handler messages. The Handler then calls BrokerListener
 * on its own thread, so listener callbacks never run on the socket thread. State changes from the
 * base class travel the same route: the state number becomes the message code.
 */
package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;
import com.zalnolio.cloudcc.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BrokerClient extends SocketClient {

	/**
	 * Receives every callback; it may be null, and then events are dropped.
	 */
	private BrokerListener listener;

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this client. Codes 0 to 4 map to connected, reconnect, timeout, failure and result; a result
	 * message carries the server address as a String in obj.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					listener.onConnected();
				}
				break;
			case 1:
				// Reconnect events are suppressed once the inherited stopped flag is set.
				if (listener != null && !stopped) {
					listener.onReconnect();
				}
				break;
			case 2:
				if (listener != null) {
					listener.onTimeout();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onFailure();
				}
				break;
			case 4:
				if (listener != null) {
					listener.onResult((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onStateChanged(int state) {
		// The state number is used directly as the message code, so it picks the listener callback
		// in handleMessage.
		handler.obtainMessage(state).sendToTarget();
	}

	@Override
	protected boolean readMessage(InputStream stream) throws IOException {
		// Locking on the stream keeps two readers from interleaving the fields of one frame.
		synchronized (stream) {
			logger.debug("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
			boolean ok = true;
			byte[] buffer = new byte[2];
			// Any short read returns false right away and leaves the rest of the frame unread.
			ok = readFully(stream, buffer, 2);
			if (!ok) {
				return false;
			}
			// get response type
			DeviceIdUtils utils = new DeviceIdUtils();
			short type = utils.bytesToShort(buffer, 0);
			logger.debug("Broker return Type is:" + type);
			// Only type 5 is decoded here; any other type goes to handleUnknownType, and true
			// keeps the reader going.
			if (type != 5) {
				logger.error("Receive broker return invalid type:" + type);
				handleUnknownType(stream);
				return true;
			}
			logger.debug("TYPE_BROKER_RERURN_RESULT");
			buffer = new byte[4];
			ok = readFully(stream, buffer, 4);
			if (!ok) {
				return false;
			}
			int size = utils.bytesToInt(buffer, 0);
			buffer = new byte[2];
			ok = readFully(stream, buffer, 2);
			if (!ok) {
				return false;
			}
			short reason = utils.bytesToShort(buffer, 0);
			// The size field counts the 2-byte reason, so that much is already consumed; e.g. size
			// 52 leaves 50.
			int remaining = size - 2;
			if (reason == 1) {
				// A success body is 50 bytes: one code byte, then 49 bytes of UTF-8 address text.
				buffer = new byte[50];
				ok = readFully(stream, buffer, 50);
				if (!ok) {
					return false;
				}
				remaining -= 50;
				byte errorCode = buffer[0];
				String serverIP = new String(buffer, 1, 49, "UTF-8");
				// String.trim strips every char up to U+0020, which includes NUL padding, so a
				// short address loses its zero fill.
				serverIP = serverIP.trim();
				if (serverIP != null && serverIP.endsWith("%")) {
					serverIP = serverIP.split("%")[0];
				}
				Message msg = handler.obtainMessage(4);
				msg.obj = serverIP;
				msg.sendToTarget();
			} else {
				// Any reason other than 1 reports failure, and the body is drained below.
				handler.obtainMessage(3).sendToTarget();
			}
			// Drains bytes beyond the parsed fields in chunks of up to 4096 so the next frame
			// starts aligned; with size 52 and reason 1 nothing is left, and with a smaller size
			// remaining goes negative and the loop is skipped.
			if (remaining > 0) {
				buffer = new byte[Math.min(remaining, 4096)];
				while (remaining > 0) {
					int chunk = Math.min(remaining, buffer.length);
					ok = readFully(stream, buffer, chunk);
					if (!ok) {
						return false;
					}
					remaining -= chunk;
				}
			}
			return true;
		}
	}

	public void setListener(BrokerListener listener) {
		if (this.listener != listener)
			this.listener = listener;
	}

	public void connect2(String host, int port) {
		connect(host, port);
	}

	public void sendLogin(String uuid, String model, String pkgName,
			String appName) {
		logger.debug("Login Broker:" + pkgName);

		// Package name and model are required; appName is not checked here.
		if (TextUtils.isEmpty(pkgName)) {
			logger.error("PackageName is empty!");
			return;
		}

		if (TextUtils.isEmpty(model)) {
			logger.error("model is empty!");
			return;
		}

		byte[] temPkgName = null;
		try {
			temPkgName = pkgName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			temPkgName = pkgName.getBytes();
		}

		byte[] agentName = null;
		try {
			agentName = appName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			agentName = appName.getBytes();
		}

		byte[] agentId = null;
		// The agent id is optional; when the shared user id is empty, a zero length is still
		// written below.
		String aid = CCHelperService.currentUserId;
		if (!StringUtils.isEmpty(aid)) {
			try {
				agentId = aid.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				agentId = aid.getBytes();
			}
		}

		byte[] uuidBuffer = new DeviceIdUtils().getPaddedBytes(uuid, 32);

		byte[] devModelBuffer = null;
		try {
			devModelBuffer = model.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			devModelBuffer = model.getBytes();
		}

		// 22 is the fixed overhead: 2 type bytes, 4 frame-length bytes and four 4-byte field
		// lengths; 32 is the padded uuid. E.g. package "com.a" (5), model "X1" (2), app "App" (3)
		// and no agent id give 5+22+32+2+3 = 64 bytes.
		int length = temPkgName.length + 22 + 32 + devModelBuffer.length + agentName.length;
		if (agentId != null) {
			length += agentId.length;
		}

		byte[] data = new byte[length];

		int position = 0;
		data[position] = 2;
		position++;
		data[position] = 0;
		position++;

		// The frame length excludes the 6-byte header and is written most significant byte first;
		// the 64-byte example stores 58.
		data[position] = (byte) (((data.length - 6) >> 24) & 0xff);
		position++;
		data[position] = (byte) (((data.length - 6) >> 16) & 0xff);
		position++;
		data[position] = (byte) (((data.length - 6) >> 8) & 0xff);
		position++;
		data[position] = (byte) ((data.length - 6) & 0xff);
		position++;

		// uuid || 32
		System.arraycopy(uuidBuffer, 0, data, position, 32);
		position += 32;

		// dev model || +
		int n = devModelBuffer.length;
		data[position] = (byte) ((n >> 24) & 0xff);
		position++;
		data[position] = (byte) ((n >> 16) & 0xff);
		position++;
		data[position] = (byte) ((n >> 8) & 0xff);
		position++;
		data[position] = (byte) (n & 0xff);
		position++;
		System.arraycopy(devModelBuffer, 0, data, position, n);
		position += n;

		// package name || +
		n = temPkgName.length;
		data[position] = (byte) ((n >> 24) & 0xff);
		position++;
		data[position] = (byte) ((n >> 16) & 0xff);
		position++;
		data[position] = (byte) ((n >> 8) & 0xff);
		position++;
		data[position] = (byte) (n & 0xff);
		position++;
		System.arraycopy(temPkgName, 0, data, position, n);
		position += n;

		//agent name||+
		n = agentName.length;
		data[position] = (byte) ((n >> 24) & 0xff);
		position++;
		data[position] = (byte) ((n >> 16) & 0xff);
		position++;
		data[position] = (byte) ((n >> 8) & 0xff);
		position++;
		data[position] = (byte) (n & 0xff);
		position++;
		System.arraycopy(agentName, 0, data, position, n);
		position += n;

		//agent id||+
		int aidLength = agentId != null ? agentId.length : 0;
		data[position] = (byte) ((aidLength >> 24) & 0xff);
		position++;
		data[position] = (byte) ((aidLength >> 16) & 0xff);
		position++;
		data[position] = (byte) ((aidLength >> 8) & 0xff);
		position++;
		data[position] = (byte) (aidLength & 0xff);
		position++;
		if (aidLength > 0) {
			System.arraycopy(agentId, 0, data, position, aidLength);
			position += aidLength;
		}

		// The buffer is filled exactly: position ends equal to length.
		sendMessageBySocket(data);
	}

	/**
	 * Each method is called on the client's handler thread.
	 */
	public interface BrokerListener {
		void onConnected();

		void onTimeout();

		void onFailure();

		void onResult(String data);

		void onReconnect();

	}

}
