package com.zalnolio.cloudcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import com.valmedor.www.R;
import com.zalnolio.cloudcc.audio.AudioController;
import com.zalnolio.cloudcc.net.CommandController;
import com.zalnolio.cloudcc.thread.AutoRegisterThread;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;
import com.zalnolio.cloudcc.utils.ToastUtils;
import com.zalnolio.cloudcc.video.VideoManager;

public class CCHelperService extends Service {

	private final Logger2 logger = Logger2.getInstance();

	private static final int MSG_RETRY_CONNECT = 0;
	private static final int MSG_PICTURE_SAVED = 1;

	private static final int NOTIFICATION_ID = 1111;

	private Dialog stopConnectDialog;
	private ProgressDialog progressDialog;
	private Notification foregroundNotification;

	private CommandController commandRequester;

	private String serverIp;
	private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;

	private boolean audioEnabled = true;
	private boolean videoEnabled = false;
	private boolean connecting = false;
	private boolean videoConnected = false;

	public static String currentUserId;

	/**
	 * Created on the service's main thread, so messages posted from camera callbacks on other
	 * threads are handled there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PICTURE_SAVED:
				// arg1 carries the result of saving the picture
				ToastUtils.showToast(getApplicationContext(), msg.arg1 == 1 ? R.string.picture_saved
						: R.string.picture_save_failed);
				break;
			case MSG_RETRY_CONNECT:
				retryConnectServer();
				break;
			}
		}
	};

	private FrameListener audioDataCallback = new FrameListener() {

		@Override
		public void onFrame(byte[] data) {
			AudioController.getInstance().queueAudioData(data);
		}
	};

	private View.OnClickListener stopConnectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (stopConnectDialog != null && stopConnectDialog.isShowing()) {
				stopConnectDialog.dismiss();
			}
			stopConnectDialog = buildStopConnectDialog();
			stopConnectDialog.show();
		}
	};

	private View.OnClickListener voipToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view == null || !(view instanceof ImageButton)) {
				return;
			}
			ImageButton imageButton = (ImageButton) view;
			// The icon is picked from the value before it flips, so it matches the state after the
			// toggle.
			imageButton.setImageResource(audioEnabled ? R.drawable.voice_icon2 : R.drawable.voice_icon3);
			audioEnabled = !audioEnabled;
			AudioController.getInstance().setSendEnabled(audioEnabled);
			ToastUtils.showToast(CCHelperService.this, audioEnabled ? R.string.audio_enabled : R.string.audio_disabled);
		}
	};
	
	private FloatingControlView videoToggleView;

	private View.OnClickListener videoToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			videoToggleView.setVideoToggleButtonState(!videoToggleView.isVideoOn());

			boolean cameraPreviewing = CameraPreviewSender.getInstance().isPreviewing();
			if (!cameraPreviewing) {
				CloudccController.getInstance().setVideoEnabled(videoToggleView.isVideoOn());
			}

			// Turning video on asks for a key frame when the camera is not previewing, so the
			// receiver gets a decodable frame straight away.
			if (videoToggleView.isVideoOn()) {
				if (cameraPreviewing) {
					CameraPreviewSender.getInstance().resume();
				} else {
					VideoManager.getInstance().requestKeyFrame();
				}
			} else {
				if (cameraPreviewing) {
					CameraPreviewSender.getInstance().pause();
				} else {
					VideoManager.getInstance().startEncoder();
				}
			}
			ToastUtils.showToast(CCHelperService.this, videoToggleView.isVideoOn() ? R.string.video_enabled
					: R.string.video_disabled);
		}
	};

	/**
	 * UDP detection failed: release UDP and fall back to mode 2, relaying audio through
	 * CloudccController. Incoming audio reaches the playback queue through audioDataCallback.
	 */
	private void handleUdpDetectFailed() {
		sendMode((byte) 1, (byte) 0);
		UdpManager.getInstance().release();

		AudioController.getInstance().setMode(2);
		CloudccController.getInstance().setListener(audioDataCallback);
		startMediaSession();
	}

	/**
	 * Reconnects to the serverIp saved by startAudioModeDetect. Clearing connecting here lets
	 * stopConnect work again.
	 */
	private void retryConnectServer() {
		connecting = false;
		showProgress(false);
		attachSession();
		startConnectServer(serverIp);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Dialog buildStopConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(R.string.disconnect_hint).setTitle(R.string.app_name).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent stopIntent = new Intent("com.zalnolio.cloudcc.action_stop_service");
						// The package restriction delivers the broadcast only to receivers inside
						// this app.
						stopIntent.setPackage(getApplicationContext().getPackageName());
						sendBroadcast(stopIntent);
					}
				}).setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		// A service has no activity window, so the dialog needs a system alert window type to
		// appear at all.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dialog;
	}

	private ProgressDialog buildProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setMessage(getString(R.string.connect_progress));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Back cancels the dialog but an outside touch does not. Cancelling reports a server
		// failure with code 2.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (connecting) {
					connecting = false;
				}
				Intent intent = new Intent("com.zalnolio.cloudcc.action_server_failed");
				intent.setPackage(getApplicationContext().getPackageName());
				intent.putExtra("server_failed", 2);
				sendBroadcast(intent);
			}
		});
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dialog;
	}

	private void closeCommandRequester() {
		if (commandRequester != null) {
			commandRequester.releaseResources();
			commandRequester = null;
		}
	}

	private void startAutoRegister() {
		logger.e("start auto register");
		new AutoRegisterThread(getApplicationContext()).start();
	}

	private void stopCameraPreview() {
		CameraPreviewSender.getInstance().stopPreview();
		CloudccController.getInstance().setCameraEnabled(false);
	}

	private void setProviderNatAddress(String ip, int port) {
		UdpManager.getInstance().setProviderNatAddress(ip, port);
	}

	private void setProviderUdpDetectResult(boolean ok) {
		UdpManager.getInstance().onProviderDetectResult(ok);
	}

	/**
	 * Each connection starts with fresh session managers, as releaseResources lets them go.
	 */
	private void attachSession() {
		Context appContext = getApplicationContext();
		CloudccController.getInstance().attach(appContext);
		BrokerManager.getInstance().init(appContext);
		P2pManager.getInstance().init(appContext);
		UdpManager.getInstance().init(appContext);
		VideoManager.getInstance().init(appContext);
	}

	private void startConnectServer(String serverIp) {
		logger.e("startConnectServer serverIp=" + serverIp);
		CloudccController.getInstance().startConnectServer(serverIp);
	}

	/**
	 * Dismissing drops the dialog, so the next show builds a fresh one. A hide with no dialog
	 * still builds one just to dismiss it.
	 */
	private void showProgress(boolean show) {
		if (progressDialog == null) {
			progressDialog = buildProgressDialog();
		}
		if (progressDialog != null) {
			if (show) {
				progressDialog.show();
			} else {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	private void setVideoToggleEnabled(boolean enabled) {
		if (videoToggleView != null) {
			videoToggleView.setVideoToggleButtonEnabled(enabled);
		}
	}

	/**
	 * Keeps serverIp for the later UDP detection, video, command and retry steps. The provider
	 * connection runs on its own thread to keep network work off the main thread.
	 */
	private void startAudioModeDetect(final String providerIp, String serverIp) {
		this.serverIp = serverIp;
		new Thread(new Runnable() {

			@Override
			public void run() {
				P2pManager.getInstance().connectProvider(providerIp);
			}
		}).start();
	}

	private AudioController.AudioDataListener audioDataListener = new AudioController.AudioDataListener() {

		@Override
		public void onAudioData(byte[] data) {
			// route recorded audio by the current transport mode
			int mode = AudioController.getInstance().getMode();
			switch (mode) {
			case 2:
				CloudccController.getInstance().sendData(data);
				break;
			case 1:
				UdpManager.getInstance().sendData(data);
				break;
			case 0:
				P2pManager.getInstance().sendVoice(data);
				break;
			}
		}
	};

	private void startAudioRecording() {
		AudioController controller = AudioController.getInstance();
		controller.setListener(audioDataListener);
		controller.start();
	}

	/**
	 * Camera use is reported as enabled only after the preview starts, a preview size fits the
	 * screen and the resolution is sent. Any failure stops the preview and reports it disabled.
	 */
	private void openCamera() {
		boolean opened = CameraPreviewSender.getInstance().openBackCamera();

		logger.e("open camera result is " + opened);
		if (opened) {
			boolean previewEnabled = CameraPreviewSender.getInstance().startPreview(getApplicationContext(),
					cameraCallback);
			if (!previewEnabled) {
				stopCameraPreview();
				return;
			}
			VideoManager.getInstance().requestKeyFrame();
		}

		if (opened) {
			Point screenSize = DisplayDeviceUtils.getScreenSize(getApplicationContext());
			Camera.Size size = CameraPreviewSender.getInstance().getPreviewSize2(screenSize.x, screenSize.y);
			if (size == null) {
				stopCameraPreview();
				return;
			}
			boolean enabled = VideoManager.getInstance().sendResolution(size.width, size.height);
			if (!enabled) {
				stopCameraPreview();
				return;
			}
			CloudccController.getInstance().setCameraEnabled(opened);
		} else {
			CloudccController.getInstance().setCameraEnabled(opened);
		}
	}

	private CameraPreviewSender.SendListener cameraCallback = new CameraPreviewSender.SendListener() {

		@Override
		public void onFrame(byte[] data, int width, int height, int format, int rotation) {
			VideoManager.getInstance().sendFrame(data, width, height, format, rotation);
		}

		@Override
		public void onPictureSaved(boolean result) {
			// Hops to the handler thread before showing the toast; arg1 is 1 on success and 0 on
			// failure.
			Message message = Message.obtain(messageHandler);
			message.what = MSG_PICTURE_SAVED;
			message.arg1 = result ? 1 : 0;
			message.sendToTarget();
		}
	};

	private void respondCameraInfo() {
		logger.e("respond camera information");
	}

	private void closeCamera() {
		logger.e("close camera");
		CameraPreviewSender.getInstance().stopPreview();

		VideoManager.getInstance().enableStreaming();
		if (!videoEnabled || (videoToggleView != null && !videoToggleView.isVideoOn())) {
			VideoManager.getInstance().startEncoder();
		}
	}

	private void takePicture() {
		logger.e("take picture");
		CameraPreviewSender.getInstance().takePicture();
	}

	/**
	 * connecting stays true until the delayed retry runs, so stopConnect ignores stop requests
	 * while providers are switching. Removing pending retries first keeps repeated switches to a
	 * single retry, one second after the last one.
	 */
	private void switchProvider() {
		connecting = true;
		showProgress(true);
		releaseResources();
		messageHandler.removeMessages(MSG_RETRY_CONNECT);
		messageHandler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 1000L);
	}

	private void requestCommand() {
		if (commandRequester == null) {
			commandRequester = new CommandController(getApplicationContext());
		}
		commandRequester.startCommand(serverIp);
	}

	private void sendMode(byte udpMode, byte p2pMode) {
		CloudccController.getInstance().sendControl(udpMode, p2pMode);
	}

	private void startVideo(int videoScale, int videoMaxSize) {
		logger.d("CCHelperService startVideo scale=" + videoScale + " maxSize=" + videoMaxSize);
		VideoManager.getInstance().startVideo(serverIp, videoScale, videoMaxSize);
	}

	private void handleCommand(Intent intent) {
		if (intent == null) {
			logger.d("Intent for handleCommand is null");
			return;
		}
		final String action = intent.getAction();
		if ("com.zalnolio.cloudcc.action_start_connect".equals(action)) {
			String ip = intent.getStringExtra("broker_ip");
			// A missing port falls back to 8080.
			int port = intent.getIntExtra("broker_port", 8080);
			currentUserId = intent.getStringExtra("user_id");
			logger.d("ACTION_START_CONNECT userId is " + currentUserId);
			startConnect(ip, port);
		} else if ("com.zalnolio.cloudcc.action_start_connect_server".equals(action)) {
			String serverIp = intent.getStringExtra("server_ip");
			startConnectServer(serverIp);
		} else if ("com.zalnolio.cloudcc.action_stop_connect".equals(action)) {
			stopConnect();
		} else if ("com.zalnolio.cloudcc.action_audio_mode_detect".equals(action)) {
			String providerIp = intent.getStringExtra("provider_ip");
			String serverIp = intent.getStringExtra("server_ip");
			startAudioModeDetect(providerIp, serverIp);
		} else if ("com.zalnolio.cloudcc.action_audio_tcp_p2p".equals(action)) {
			startTcpP2p();
		} else if ("com.zalnolio.cloudcc.action_audio_udp_detect".equals(action)) {
			startUdpDetect();
		} else if ("com.zalnolio.cloudcc.action_audio_udp_detect_failed".equals(action)) {
			handleUdpDetectFailed();
		} else if ("com.zalnolio.cloudcc.action_audio_udp_detect_success".equals(action)) {
			handleUdpDetectSuccess();
		} else if ("com.zalnolio.cloudcc.action_play_audio".equals(action)) {
			boolean playAudio = intent.getBooleanExtra("audio_play", false);
			setAudioPlay(playAudio);
		} else if ("com.zalnolio.cloudcc.action_provider_nat_address".equals(action)) {
			String ip = intent.getStringExtra("provider_ip");
			// A missing provider port arrives as -1.
			int port = intent.getIntExtra("provider_port", -1);
			setProviderNatAddress(ip, port);
		} else if ("com.zalnolio.cloudcc.action_provider_udp_detect".equals(action)) {
			boolean ok = intent.getBooleanExtra("provider_udp_detect_result", false);
			setProviderUdpDetectResult(ok);
		} else if ("com.zalnolio.cloudcc.action_start_video".equals(action)) {
			// Defaults are scale 1 and max size -1 when the extras are absent.
			int videoScale = intent.getIntExtra("video_scale", 1);
			int videoMaxSize = intent.getIntExtra("video_max_size", -1);
			logger.d("CCHelperService ACTION_START_VIDEO scale=" + videoScale + " maxSize=" + videoMaxSize);
			startVideo(videoScale, videoMaxSize);
		} else if ("com.zalnolio.cloudcc.action_video_connect_result".equals(action)) {
			short code = intent.getShortExtra("video_connect_result", (short) 0);
			videoConnected = code == 1;
			handleVideoConnectResult(code);
		} else if ("com.zalnolio.cloudcc.action_switch_provider".equals(action)) {
			switchProvider();
		} else if ("com.zalnolio.cloudcc.action_command_request".equals(action)) {
			requestCommand();
		} else if ("com.zalnolio.cloudcc.action_open_camera".equals(action)) {
			openCamera();
		} else if ("com.zalnolio.cloudcc.action_camera_info_respond".equals(action)) {
			respondCameraInfo();
		} else if ("com.zalnolio.cloudcc.action_close_camera".equals(action)) {
			closeCamera();
		} else if ("com.zalnolio.cloudcc.action_camera_take_picture".equals(action)) {
			takePicture();
		} else if ("com.zalnolio.cloudcc.action_start_auto_register".equals(action)) {
			// Dismisses any showing stop dialog before building a new one, so only one is on
			// screen.
			startAutoRegister();
		} else if ("com.zalnolio.cloudcc.action_stop_connect_notification".equals(action)) {
			if (stopConnectDialog != null && stopConnectDialog.isShowing()) {
				stopConnectDialog.dismiss();
			}
			stopConnectDialog = buildStopConnectDialog();
			stopConnectDialog.show();
		} else if ("com.zalnolio.cloudcc.action_toggle_video_notification".equals(action)) {
			// Notification toggles are ignored until a video connect result of 1 arrives.
			if (!videoConnected) {
				return;
			}
			boolean cameraPreviewing = CameraPreviewSender.getInstance().isPreviewing();

			videoEnabled = !videoEnabled;
			CloudccController.getInstance().setSuppressDialogs(videoEnabled);

			// foregroundNotification must not be null here. It is set in
			// showForegroundNotification, which also creates the pending intents that send this
			// action.
			if (foregroundNotification.contentView != null) {
				foregroundNotification.contentView.setImageViewResource(R.id.btn_video_notification,
						videoEnabled ? R.drawable.video_icon1 : R.drawable.video_icon0);
			}
			if (notificationManager != null) {
				notificationManager.notify(NOTIFICATION_ID, foregroundNotification);
			}

			CloudccController.getInstance().setVideoEnabled(videoEnabled);
			if (videoEnabled) {
				if (cameraPreviewing) {
					CameraPreviewSender.getInstance().resume();
				} else {
					VideoManager.getInstance().requestKeyFrame();
				}
			} else {
				if (cameraPreviewing) {
					CameraPreviewSender.getInstance().pause();
				} else {
					VideoManager.getInstance().startEncoder();
				}
			}
			ToastUtils.showToast(this, videoEnabled ? R.string.video_enabled : R.string.video_disabled);
		} else if ("com.zalnolio.cloudcc.action_toggle_voip_notification".equals(action)) {
			// As in the click listener, the icon comes from audioEnabled before the flip below.
			if (foregroundNotification.contentView != null) {
				foregroundNotification.contentView.setImageViewResource(R.id.btn_voip_notification,
						audioEnabled ? R.drawable.voice_icon2 : R.drawable.voice_icon3);
			}
			if (notificationManager != null) {
				notificationManager.notify(NOTIFICATION_ID, foregroundNotification);
			}
			audioEnabled = !audioEnabled;
			AudioController.getInstance().setSendEnabled(audioEnabled);
			ToastUtils.showToast(this, audioEnabled ? R.string.audio_enabled : R.string.audio_disabled);
		} else if ("com.zalnolio.cloudcc.action_softinput_status".equals(action)) {
			boolean status = intent.getBooleanExtra("softinput_status", false);
			CloudccController.getInstance().setMicEnabled(status);
		}
	}

	/**
	 * Only code 1 counts as success. A missing extra defaults to 0 and stops video. The code is
	 * passed on to CloudccController in either case.
	 */
	private void handleVideoConnectResult(short code) {
		boolean result = code == 1;
		if (!result) {
			VideoManager.getInstance().stopVideo();
		}
		if (result && foregroundNotification != null) {
			if (foregroundNotification.contentView != null) {
				// Resets the video button to the icon used when video is off, matching
				// videoEnabled being false.
				foregroundNotification.contentView.setImageViewResource(R.id.btn_video_notification,
						R.drawable.video_icon0);
			}
			if (notificationManager != null) {
				notificationManager.notify(NOTIFICATION_ID, foregroundNotification);
			}
		}

		setVideoToggleEnabled(result);
		CloudccController.getInstance().sendCallResponse(code);
	}

	/**
	 * Maps true to audio mode 1 and false to audio mode 0.
	 */
	private void setAudioPlay(boolean play) {
		if (play) {
			AudioController.getInstance().setAudioMode(1);
		} else {
			AudioController.getInstance().setAudioMode(0);
		}
	}

	/**
	 * The P2P path uses mode 0, and incoming voice from P2pManager feeds audioDataCallback.
	 */
	private void startTcpP2p() {
		sendMode((byte) 0, (byte) 1);

		AudioController.getInstance().setMode(0);
		P2pManager.getInstance().setListener(audioDataCallback);
		startMediaSession();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showForegroundNotification() {
		RemoteViews rv = new RemoteViews(getApplication().getPackageName(), R.layout.ccnotification_layout);
		
		Intent stopCallIntent = new Intent(this, CCHelperService.class);
		stopCallIntent.setAction("com.zalnolio.cloudcc.action_stop_connect_notification");
		// All three pending intents use request code 0. Their different actions keep them from
		// matching, so each button keeps its own intent.
		PendingIntent stopCallPendingIntent = PendingIntent.getService(this, 0, stopCallIntent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.btn_stop_notification, stopCallPendingIntent);
		
		rv.setImageViewResource(R.id.btn_video_notification, R.drawable.video_icon);
		Intent toggleVideoIntent = new Intent(this, CCHelperService.class);
		toggleVideoIntent.setAction("com.zalnolio.cloudcc.action_toggle_video_notification");
		PendingIntent toggleVideoPendingIntent = PendingIntent.getService(this, 0, toggleVideoIntent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.btn_video_notification, toggleVideoPendingIntent);

		Intent toggleVoipIntent = new Intent(this, CCHelperService.class);
		toggleVoipIntent.setAction("com.zalnolio.cloudcc.action_toggle_voip_notification");
		PendingIntent toggleVoipPendingIntent = PendingIntent.getService(this, 0, toggleVoipIntent, PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.btn_voip_notification, toggleVoipPendingIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContent(rv).setSmallIcon(R.drawable.app_icon)
				.setOngoing(true).setAutoCancel(true)
				.setTicker(getText(R.string.cc_server_name));

		foregroundNotification = builder.build();
		// The wake lock is acquired only once the session is in the foreground.
		startForeground(NOTIFICATION_ID, foregroundNotification);
		notificationManager.notify(NOTIFICATION_ID, foregroundNotification);

		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	private void noop() {
		
	}
	
	private void startUdpDetect() {
		sendMode((byte) 0, (byte) 0);
		UdpManager.getInstance().connectServer(serverIp);
	}

	/**
	 * The UDP path uses mode 1, and incoming data from UdpManager feeds audioDataCallback.
	 */
	private void handleUdpDetectSuccess() {
		sendMode((byte) 1, (byte) 1);
		AudioController.getInstance().setMode(1);
		UdpManager.getInstance().setDataListener(audioDataCallback);

		startMediaSession();
	}

	/**
	 * Shared final step of every audio path once its transport mode is set. Recording starts first
	 * so the listener is in place before the provider is reported connected and the notification
	 * goes up.
	 */
	private void startMediaSession() {
		noop();

		startAudioRecording();

		CloudccController.getInstance().onProviderConnected();

		showForegroundNotification();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		stopForeground(true);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
		// Not reference counted, so the single release in releaseResources frees the lock however
		// many times showForegroundNotification acquired it.
		wakeLock.setReferenceCounted(false);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		releaseResources();
		super.onDestroy();
	}

	/**
	 * The notification is cancelled and the wake lock released only when notificationManager
	 * exists. Every manager is then released, so this also serves as the teardown before a
	 * provider switch.
	 */
	private void releaseResources() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
		closeCommandRequester();
		CameraPreviewSender.getInstance().stopPreview();
		BrokerManager.getInstance().release();
		CloudccController.getInstance().release();
		P2pManager.getInstance().disconnect();
		UdpManager.getInstance().release();
		VideoManager.getInstance().stopVideo();
		AudioController.getInstance().stop();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_STICKY;
	}

	/**
	 * A stop request while connecting is set leaves the service running.
	 */
	private void stopConnect() {
		logger.e("stopConnect");
		if (connecting) {
			return;
		}
		stopSelf();
	}

	private void startConnect(String brokerIp, int brokerPort) {
		logger.e("startConnect brokerIp=" + brokerIp + " brokerPort=" + brokerPort);
		attachSession();
		CloudccController.getInstance().setProgressVisible(true);
		BrokerManager.getInstance().startConnect(brokerIp, brokerPort);
		startAutoRegister();
	}
}
