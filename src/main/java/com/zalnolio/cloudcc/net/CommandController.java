package com.zalnolio.cloudcc.net;

import android.app.Instrumentation;
import android.content.Context;

import com.zalnolio.cloudcc.CCHelperService;
import com.zalnolio.cloudcc.SocketClient;
import com.zalnolio.cloudcc.thread.ReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * 文件描述：远程命令通道
 * <p>
 * Asks the server for the provider's commands over a connection of its own and carries them out.
 * Messages are a 2-byte type and a 4-byte length, then the payload: the request (0x009D: this
 * device's 32-byte id) and a key command (0x009E: an Android key code), which is pressed in the
 * app as if on the device.
 */
public class CommandController {

	private static final short TYPE_COMMAND_REQUEST = 0x009D;
	private static final short TYPE_KEY_COMMAND = 0x009E;

	private final Context context;

	private CommandClient client;

	private ReceiveThread receiveThread;

	public CommandController(Context context) {
		this.context = context;
	}

	public void startCommand(String serverIp) {
		releaseResources();
		client = new CommandClient();
		client.connect(serverIp, 8080);
	}

	public void releaseResources() {
		if (receiveThread != null) {
			receiveThread.requestStop();
			receiveThread = null;
		}
		if (client != null) {
			client.close();
			client = null;
		}
	}

	private class CommandClient extends SocketClient {

		@Override
		protected void onStateChanged(int state) {
			if (state != 0) {
				logger.debug("command connection state " + state);
				return;
			}
			DeviceIdUtils utils = new DeviceIdUtils();
			byte[] message = new byte[6 + 32];
			System.arraycopy(utils.shortToBytes(TYPE_COMMAND_REQUEST), 0, message, 0, 2);
			System.arraycopy(utils.intToBytes(32), 0, message, 2, 4);
			System.arraycopy(utils.getPaddedBytes(utils.generateDeviceId(context, CCHelperService.currentUserId), 32),
					0, message, 6, 32);
			sendMessageBySocket(message);
			receiveThread = new ReceiveThread(this);
			receiveThread.start();
		}

		@Override
		protected boolean readMessage(InputStream is) throws IOException {
			byte[] type = new byte[2];
			readFully(is, type, 2);
			DeviceIdUtils utils = new DeviceIdUtils();
			if (utils.bytesToShort(type, 0) != TYPE_KEY_COMMAND) {
				handleUnknownType(is);
				return true;
			}
			byte[] field = new byte[4];
			readFully(is, field, 4);
			readFully(is, field, 4);
			int keyCode = utils.bytesToInt(field, 0);
			logger.debug("key command " + keyCode);
			// runs on the receive thread, as key presses may not be sent from the main thread
			new Instrumentation().sendKeyDownUpSync(keyCode);
			return true;
		}
	}
}
