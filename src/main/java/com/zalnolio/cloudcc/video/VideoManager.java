package com.zalnolio.cloudcc.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zalnolio.cloudcc.CCHelperService;
import com.zalnolio.cloudcc.CameraPreviewSender;
import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.PeriodicTimer;
import com.zalnolio.cloudcc.ScreenShareManager;
import com.zalnolio.cloudcc.SocketClient;
import com.zalnolio.cloudcc.thread.ReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * <p>
 * 文件描述：视频（传屏与摄像头）发送
 * <p>
 * Sends the screen, or the back camera while it is open, to the server over a connection of its
 * own. Messages are a 2-byte type and a 4-byte length, then the payload: first the request for
 * the connection (0x0093: this device's 32-byte id), then a screen frame (0x0094:
 * width, height, JPEG), the camera's resolution (0x0095: width, height) and a camera frame
 * (0x0096: width, height, quality, sequence number, JPEG). The server acknowledges camera frames
 * (0x0097: the sequence number received), which throttles the camera. The connect result goes out
 * as the broadcast action_video_connect_result (1 connected, 0 not), a broken connection as
 * action_video_disconnect.
 */
public class VideoManager {

	private static final short TYPE_VIDEO_REQUEST = 0x0093;
	private static final short TYPE_SCREEN_FRAME = 0x0094;
	private static final short TYPE_CAMERA_RESOLUTION = 0x0095;
	private static final short TYPE_CAMERA_FRAME = 0x0096;
	private static final short TYPE_FRAME_ACK = 0x0097;

	/** Time between two looks at the screen. */
	private static final long FRAME_PERIOD = 500L;

	private static VideoManager instance;

	private final Logger2 logger = Logger2.getInstance();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Context context;

	private VideoClient client;

	private ReceiveThread receiveThread;

	private PeriodicTimer encoder;

	private int scale = 1;

	private int maxSize = -1;

	/** The screen is sent while true; the camera takes over after sendResolution. */
	private volatile boolean streaming = true;

	private volatile boolean keyFrame = true;

	private int lastFrameHash;

	private VideoManager() {
	}

	public static VideoManager getInstance() {
		synchronized (VideoManager.class) {
			if (instance == null) {
				instance = new VideoManager();
			}
			return instance;
		}
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * scale divides the screen's size; maxSize, when positive, caps the longer side of a frame.
	 */
	public void startVideo(String serverIp, int scale, int maxSize) {
		stopVideo();
		this.scale = Math.max(1, scale);
		this.maxSize = maxSize;
		client = new VideoClient();
		client.connect(serverIp, 8080);
	}

	public void stopVideo() {
		stopEncoder();
		if (receiveThread != null) {
			receiveThread.requestStop();
			receiveThread = null;
		}
		if (client != null) {
			client.close();
			client = null;
		}
		streaming = true;
	}

	/**
	 * (Re)starts looking at the screen, beginning with a whole frame.
	 */
	public void startEncoder() {
		stopEncoder();
		keyFrame = true;
		encoder = new PeriodicTimer(0L, FRAME_PERIOD);
		encoder.setListener(new PeriodicTimer.TickListener() {
			@Override
			public void onTick() {
				sendScreen();
			}
		});
		encoder.start();
	}

	private void stopEncoder() {
		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}
	}

	/**
	 * The next look at the screen is sent even when nothing changed.
	 */
	public void requestKeyFrame() {
		keyFrame = true;
	}

	/**
	 * The screen is the source again, as when the camera is closed.
	 */
	public void enableStreaming() {
		streaming = true;
		keyFrame = true;
	}

	/**
	 * The camera becomes the source. False when there is no video connection to send it on.
	 */
	public boolean sendResolution(int width, int height) {
		VideoClient c = client;
		if (c == null || !c.connected) {
			return false;
		}
		streaming = false;
		DeviceIdUtils utils = new DeviceIdUtils();
		byte[] payload = new byte[8];
		System.arraycopy(utils.intToBytes(width), 0, payload, 0, 4);
		System.arraycopy(utils.intToBytes(height), 0, payload, 4, 4);
		c.send(TYPE_CAMERA_RESOLUTION, payload, null);
		return true;
	}

	public void sendFrame(byte[] jpeg, int width, int height, int quality, int sequence) {
		VideoClient c = client;
		if (c == null || !c.connected || jpeg == null) {
			return;
		}
		DeviceIdUtils utils = new DeviceIdUtils();
		byte[] header = new byte[16];
		System.arraycopy(utils.intToBytes(width), 0, header, 0, 4);
		System.arraycopy(utils.intToBytes(height), 0, header, 4, 4);
		System.arraycopy(utils.intToBytes(quality), 0, header, 8, 4);
		System.arraycopy(utils.intToBytes(sequence), 0, header, 12, 4);
		c.send(TYPE_CAMERA_FRAME, header, jpeg);
	}

	/**
	 * Runs on the encoder's timer thread. A frame equal to the last one sent is skipped unless a
	 * whole frame was asked for.
	 */
	private void sendScreen() {
		VideoClient c = client;
		if (c == null || !c.connected || !streaming) {
			return;
		}
		Bitmap shot = ScreenShareManager.getInstance().getScreenshot();
		if (shot == null || shot.isRecycled() || shot.getWidth() == 0 || shot.getHeight() == 0) {
			return;
		}
		int width = shot.getWidth() / scale;
		int height = shot.getHeight() / scale;
		int longer = Math.max(width, height);
		if (maxSize > 0 && longer > maxSize) {
			width = width * maxSize / longer;
			height = height * maxSize / longer;
		}
		Bitmap frame = Bitmap.createScaledBitmap(shot, Math.max(1, width), Math.max(1, height), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 60, out);
		byte[] jpeg = out.toByteArray();
		int hash = Arrays.hashCode(jpeg);
		if (!keyFrame && hash == lastFrameHash) {
			return;
		}
		keyFrame = false;
		lastFrameHash = hash;
		DeviceIdUtils utils = new DeviceIdUtils();
		byte[] header = new byte[8];
		System.arraycopy(utils.intToBytes(frame.getWidth()), 0, header, 0, 4);
		System.arraycopy(utils.intToBytes(frame.getHeight()), 0, header, 4, 4);
		c.send(TYPE_SCREEN_FRAME, header, jpeg);
	}

	private void broadcast(Intent intent) {
		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	private void onConnectState(VideoClient c, int state) {
		if (c != client) {
			return;
		}
		switch (state) {
		case 0:
			c.connected = true;
			receiveThread = new ReceiveThread(c);
			receiveThread.start();
			broadcast(new Intent("com.zalnolio.cloudcc.action_video_connect_result")
					.putExtra("video_connect_result", (short) 1));
			startEncoder();
			break;
		case 2:
			broadcast(new Intent("com.zalnolio.cloudcc.action_video_connect_result")
					.putExtra("video_connect_result", (short) 0));
			break;
		case 1:
			logger.debug("video connection lost");
			broadcast(new Intent("com.zalnolio.cloudcc.action_video_disconnect"));
			break;
		}
	}

	private class VideoClient extends SocketClient {

		private volatile boolean connected = false;

		void send(short type, byte[] header, byte[] data) {
			int dataLength = data == null ? 0 : data.length;
			int length = header.length + dataLength;
			byte[] message = new byte[6 + length];
			DeviceIdUtils utils = new DeviceIdUtils();
			System.arraycopy(utils.shortToBytes(type), 0, message, 0, 2);
			System.arraycopy(utils.intToBytes(length), 0, message, 2, 4);
			System.arraycopy(header, 0, message, 6, header.length);
			if (data != null) {
				System.arraycopy(data, 0, message, 6 + header.length, dataLength);
			}
			sendMessageBySocket(message);
		}

		@Override
		protected void onStateChanged(final int state) {
			// a break after close() is no news
			if (state == 1 && stopped) {
				return;
			}
			if (state == 0) {
				DeviceIdUtils utils = new DeviceIdUtils();
				send(TYPE_VIDEO_REQUEST, utils.getPaddedBytes(utils.generateDeviceId(context,
						CCHelperService.currentUserId), 32), null);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onConnectState(VideoClient.this, state);
				}
			});
		}

		@Override
		protected boolean readMessage(InputStream is) throws IOException {
			byte[] type = new byte[2];
			readFully(is, type, 2);
			DeviceIdUtils utils = new DeviceIdUtils();
			if (utils.bytesToShort(type, 0) != TYPE_FRAME_ACK) {
				handleUnknownType(is);
				return true;
			}
			byte[] field = new byte[4];
			readFully(is, field, 4);
			readFully(is, field, 4);
			CameraPreviewSender.getInstance().setReceiverCount(utils.bytesToInt(field, 0));
			return true;
		}
	}
}
