package com.zalnolio.cloudcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valmedor.www.R;
import com.zalnolio.cloudcc.thread.ServerReceiveThread;
import com.zalnolio.cloudcc.utils.AppPreferences;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;
import com.zalnolio.cloudcc.utils.ToastUtils;
import com.zalnolio.cloudcc.video.VideoManager;

import java.lang.reflect.Field;

/**
 * 控制器，负责连接服务器并请求连接相应坐席端.
 */
public class CloudccController extends MediaTaskBase implements ServerSession.SessionListener

{
    /** 控制器实例. */
    private static CloudccController instance;
    // 缩放比例
    private int videoScale;
    // 视频最大尺寸
    private int videoMaxSize;
    // 服务器地址
    private String serverIp;
    // 进度条窗口
    private ProgressDialog progressDialog;
    // 坐席端对话框
    private Dialog providerDialog;
    // 连接成功的对话框
    private Dialog infoDialog;
    // 确认对话框
    private AlertDialog confirmDialog;
    // 摄像头对话框
    private AlertDialog cameraDialog;
    private InputConnection inputConnection;
    // 心跳定时器
    private PeriodicTimer countdownTimer;
    // 评价
    private RatingDialog ratingView;
    private String providerName;
    // 不提示窗口
    private boolean suppressDialogs = false;
    // 当前通话状态
    private int callState = 1;
    // 提示消息处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                notifyStatus(message.arg1);
            }
        }
    };

    /**
     * 构造函数.
     */
    private CloudccController() {
        super();
    }

    /**
     * 消息提醒.
     * 
     * @param message
     *            ===> 消息资源ID
     */
    private void notifyStatus(int message) {
        if (context != null) {
            ToastUtils.showToast(context, message);
        }
    }

    /**
     * 发送udp是否检测到.
     * 
     * @param result
     *            ===> 是否可连通
     */
    private void sendUdpDetectResult(boolean result) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_provider_udp_detect");
            i.setPackage(context.getPackageName());
            i.putExtra("provider_udp_detect_result", result);
            context.sendBroadcast(i);
        }
    }

    /**
     * 发送连接服务器失败广播.
     * 
     * @param reason
     *            ===> 原因
     */
    private void sendServerFailed(int reason) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_server_failed");
            i.setPackage(context.getPackageName());
            i.putExtra("server_failed", reason);
            context.sendBroadcast(i);
        }
    }

    /**
     * 登录广播,主要是UI更新.
     * 
     * @param respond
     *            ===> 状态
     */
    private void sendLoginRespond(int respond) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_login_respond");
            i.setPackage(context.getPackageName());
            i.putExtra("login_respond", respond);
            context.sendBroadcast(i);
        }
    }

    /**
     * 消息提醒.
     * 
     * @param sid
     *            ===> 提示消息ID
     */
    private void setProgressMessage(int sid) {
        if (progressDialog != null && context != null) {
            progressDialog.setMessage(context.getString(sid));
        }
    }

    /**
     * 向当前输入框提交文字.
     * 
     * @param text
     *            text内容
     */
    private void commitText(CharSequence text) {
        // Looked up again on every commit because the focused input connection can change between
        // calls. The stored field is only cleared by stop().
        inputConnection = getActiveInputConnection();
        if (inputConnection != null) {
            inputConnection.commitText(text, 0);
        }
    }

    /**
     * 开关摄像头.
     * 
     * @param isOk
     *            ===> 是否打开
     */
    private void handleCameraChoice(final boolean isOk) {
        if (task != null) {
            // Accepting only broadcasts an open-camera action inside the app. Declining tells the
            // server directly. Both are skipped when there is no session.
            if (isOk) {
                sendAction("com.zalnolio.cloudcc.action_open_camera");
            } else {
                setCameraEnabled(false);
            }
        }

    }

    /**
     * 连接服务器后服务端返回.
     * 
     * @param status
     *            ===> 状态
     * @param name
     *            ===> 坐席端名字
     * @param ip
     *            ===> 坐席端IP
     */
    private void dispatchStatus(short status, String name, String ip) {
        // Maps the server's login status codes. Codes 3 and 5 both carry provider info, and any
        // unlisted code is treated as another error. The broadcast login_respond values differ
        // from these codes: 1→0, 6→2, 4→1, 8→5, other→6. onProviderConnected sends 3.
        switch (status) {
            case 1:
                onLoginDenied();
                break;
            case 6:
                onServerBusy();
                break;
            case 3:
                onProviderInfo(name, ip);
                break;
            case 5:
                onProviderInfo(name, ip);
                break;
            case 4:
                onConnectSuccess();
                break;
            case 8:
                onAuthFailed();
                break;
            default:
                onOtherError();
                break;
        }
    }

    /**
     * 发送广播.
     * 
     * @param action
     *            Action
     */
    private void sendAction(String action) {
        if (context != null) {
            // setPackage limits delivery to receivers in this app. Broadcasts are skipped once
            // release() has cleared the context.
            Intent i = new Intent(action);
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        }
    }

    /**
     * 关闭评分框.
     */
    private void dismissRatingView() {
        // The reference is dropped, so the next showRatingDialog builds a new dialog.
        if (ratingView != null && ratingView.isShowing()) {
            ratingView.hide();
        }
        ratingView = null;
    }

    /**
     * 初始化摄像对话框.
     */
    private void showCameraDialog() {
        if (context == null) {
            return;
        }
        // Any previous camera dialog is closed before the suppress check, so while suppression is
        // on an old prompt still goes away and no new one appears.
        if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
        }
        if (suppressDialogs) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.cloudcc_dialog_camera_message);
        builder.setIcon(R.drawable.help_icon);
        builder.setPositiveButton(R.string.cloudcc_dialog_camera_enable, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handleCameraChoice(true);
            }
        });
        builder.setNegativeButton(R.string.cloudcc_dialog_camera_cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handleCameraChoice(false);
            }

        });
        cameraDialog = builder.create();
        // TYPE_PHONE lets the dialog appear from a non-Activity context, above other windows. The
        // platform requires the system alert window permission for this.
        cameraDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        cameraDialog.setCancelable(true);
        // The back key cancels the dialog, but a tap outside does nothing.
        cameraDialog.setCanceledOnTouchOutside(false);

        // Cancelling counts as declining, so every path through this dialog answers the camera
        // request.
        cameraDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleCameraChoice(false);
            }
        });
        cameraDialog.show();
    }

    /**
     * 开始视频对话框.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showStartVideoDialog() {
        // The confirm dialog is built once and reused until hideConfirmDialog clears it. Repeated
        // onSupportInfo calls only show it again.
        if (confirmDialog == null && context != null) {
            View view = View.inflate(context, R.layout.confirm_dialog, null);
            AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.cloudcc_dialog_confirm_title).setView(view == null
                ? new View(context)
                : view).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 点击“好”，开始视频聊天
                    sendStartVideo();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                // 点击“取消”
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 发送拒绝连接
                    sendCallResponse((short) 0);
                }
            }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 关闭对话框，拒绝连接
                    sendCallResponse((short) 0);
                }
            });

            confirmDialog = b.create();
            confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        if (confirmDialog != null && !confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * 关闭视频对话框.
     */
    private void hideConfirmDialog() {
        if (confirmDialog != null) {
            // The reference is dropped, so the next showStartVideoDialog builds a new dialog.
            confirmDialog.hide();
            confirmDialog = null;
        }
    }

    /**
     * 发送等待连接请求给服务端.
     */
    private void startWaitingProvider() {
        // Progress is shown before the wait request, so the user sees waiting straight away.
        setProgressVisible(true);
        if (task != null) {
            ((ServerSession) task).sendWait();
        }
        sendAction("com.zalnolio.cloudcc.action_waiting_provider");
    }

    /**
     * 取消等待坐席端.
     */
    private void stopService() {
        if (task != null) {
            ((ServerSession) task).sendNoWait();
        }
        sendAction("com.zalnolio.cloudcc.action_stop_service");
    }

    /**
     * 获取输入连接.
     * 
     * @return 输入连接
     */
    private InputConnection getActiveInputConnection() {
        if (context == null) {
            return null;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the input method service there is no connection, so commitText does nothing.
        if (imm == null)
            return null;

        Class<? extends InputMethodManager> klass = imm.getClass();
        Field field = null;
        try {
            // Reads the input method manager's private field through reflection. If the field is
            // missing or cannot be read, the exception is logged and null is returned, so
            // commitText drops the text without error.
            field = klass.getDeclaredField("mServedInputConnection");
            if (field != null) {
                field.setAccessible(true);
                return (InputConnection) field.get(imm);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            logger.f("" + e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            logger.f("" + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            logger.f("" + e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * 调整声音大小.
     */
    private void adjustVolume() {
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curr = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The target is 80% of the music stream maximum, using integer arithmetic. For
            // example, a maximum of 15 gives 15 * 4 / 5 = 12. The volume is only ever raised,
            // never lowered, and flag 0 shows no volume UI.
            int index = max * 4 / 5;
            if (curr < index) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            }
        }
    }

    // ======================================================= API ======================================================

    /**
     * 获取当前实例.
     * 
     * @return 当前实例
     */
    public static CloudccController getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        synchronized (CloudccController.class) {
            if (instance == null) {
                instance = new CloudccController();
            }
            return instance;
        }
    }

    /**
     * 启动服务端接收线程.
     */
    protected void startUdpDetect() {
        // Any running receive thread is stopped first, so at most one ServerReceiveThread reads
        // from the session. No thread is started without a session.
        stopThread();
        if (task != null) {
            thread = new ServerReceiveThread(task);
            thread.start();
        }
    }

    /**
     * 切换坐席端.
     */
    private void sendSwitchProvider() {
        sendAction("com.zalnolio.cloudcc.action_switch_provider");
    }

    /**
     * 发送命令请求广播.
     */
    private void sendCommandRequest() {
        sendAction("com.zalnolio.cloudcc.action_command_request");
    }

    /**
     * 坐席端离开.
     */
    private void sendProviderLeave() {
        sendAction("com.zalnolio.cloudcc.action_provider_leave");
    }

    /**
     * 是否屏蔽各种提示.
     * 
     * @param value
     *            ===> 是否屏蔽
     */
    public void setSuppressDialogs(boolean value) {
        suppressDialogs = value;
        // Closing an open camera dialog here also tells the server the camera is off.
        dismissCameraDialog();
    }

    /**
     * 发送连接视频请求.
     */
    private void sendStartVideo() {
        if (context != null) {
            logger.d("send start video broadcast scaled=" + videoScale + " maxSize=" + videoMaxSize);
            Intent i = new Intent("com.zalnolio.cloudcc.action_start_video");
            i.setPackage(context.getPackageName());
            i.putExtra("video_scale", videoScale);
            i.putExtra("video_max_size", videoMaxSize);
            context.sendBroadcast(i);
        }
    }

    /**
     * 释放.
     */
    public void release() {
        // The listener is detached first, so session callbacks arriving during teardown no longer
        // reach this controller. Context and task are cleared only after stop(), which still needs
        // them.
        if (task != null) {
            ((ServerSession) task).setListener(null);
        }
        stop();
        context = null;
        task = null;
    }

    /**
     * 停止连接.
     */
    @Override
    public void stop() {
        // Closes all dialogs, then the heartbeat, then the base class state. The progress call may
        // briefly create and dismiss a dialog if none exists.
        dismissProviderDialog();
        setProgressVisible(false);
        dismissRatingView();
        dismissInfoDialog();
        hideConfirmDialog();
        inputConnection = null;
        stopCountdown();
        super.stop();
    }

    /**
     * 连接服务器.
     * 
     * @param ip
     *            服务器IP地址
     */
    public void startConnectServer(String ip) {
        logger.d("startConnectServer ip=" + ip);

        // The port is fixed at 8080. serverIp is recorded only when a session exists. It is later
        // passed to audio mode detection when provider info arrives.
        if (task != null) {
            ((ServerSession) task).connectTo(ip, 8080);
            serverIp = ip;
        }
    }

    /**
     * 坐席端连接.
     */
    public void onProviderConnected() {
        // Leaves the waiting state: closes the provider prompt and progress, restarts the
        // heartbeat, shows who connected, raises the volume, and broadcasts login_respond 3.
        dismissProviderDialog();
        setProgressVisible(false);
        startCountdown();
        showInfoDialog();
        adjustVolume();

        sendLoginRespond(3);
    }

    /**
     * 开关摄像头.
     * 
     * @param enable
     *            ===> 是否开启
     */
    public void setCameraEnabled(boolean enable) {
        if (task != null) {
            ((ServerSession) task).sendOpenCamera(enable);
        }
    }

    /**
     * 修改麦克风状态.
     * 
     * @param enable
     *            ===> 是否开启
     */
    public void setMicEnabled(boolean enable) {
        if (task != null) {
            ((ServerSession) task).sendImStatus(enable);
        }
    }

    /**
     * 设置进度状态.
     * 
     * @param visible
     *            ===> 是否可见
     */
    public void setProgressVisible(boolean visible) {
        // A dialog is created on demand. Hiding drops the instance, so the next show starts fresh
        // with the default message. Without a context nothing happens.
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        if (progressDialog != null && context != null) {
            if (visible) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
                progressDialog.setMessage(context.getString(R.string.cloudcc_controller_progress_dialog_message));
                progressDialog = null;
            }

        }
    }

    public void setVideoEnabled(boolean enable) {
        if (task != null) {
            ((ServerSession) task).sendToggleVideo(enable);
        }
    }

    /**
     * 设置实时传屏数据.
     * 
     * @param data
     *            数据
     */
    public void sendData(byte[] data) {
        if (task != null) {
            ((ServerSession) task).sendVoiceData(data);
        }
    }

    /**
     * 发送音频模式检测结果.
     * 
     * @param r
     *            audio play
     * @param avgDelay
     *            average delay
     */
    public void sendControl(byte r, byte avgDelay) {
        if (task != null) {
            ((ServerSession) task).sendAudioDetect(r, avgDelay);
        }
    }

    /**
     * 关闭摄像头.
     */
    public void dismissCameraDialog() {
        // The server is told the camera is off only if the prompt was actually showing.
        if (cameraDialog != null && cameraDialog.isShowing()) {
            setCameraEnabled(false);
            cameraDialog.dismiss();
        }
    }

    /**
     * Every attach creates a new ServerSession with this controller as its listener. Before the
     * first attach, the session-based API calls do nothing.
     */
    public void attach(Context ctx) {
        this.context = ctx;
        task = new ServerSession();
        ((ServerSession) task).setListener(this);
    }

    /**
     * 得到摄像头被启用.
     */

    @Override
    public void onStatusUpdate() {
        showCameraDialog();
    }

    /**
     * 服务端操作异常.
     */
    @Override
    public void onStart() {
        // Reported here as a server socket exception and broadcast as server_failed reason 2. A
        // failed connection uses reason 0.
        logger.d("onServerSocketException");
        sendServerFailed(2);
    }

    /**
     * 对应服务器返回的IME输入.
     */
    @Override
    public void onInputMethod(String text) {
        // Server text is typed into the focused field only while callState is 1, which is its
        // starting value until onSupportInfo replaces it. Null or empty text is ignored.
        if (callState == 1 && text != null && text.length() != 0) {
            commitText(text);
        }
    }

    @Override
    public void onVoiceData(byte[] data) {
        if (listener != null) {
            listener.onFrame(data);
        }
    }

    /**
     * 连接服务器失败.
     */
    @Override
    public void onResume() {
        logger.d("onServerConnectedFailed");
        sendServerFailed(0);
    }

    @Override
    public void onProviderReady() {
        // 得到信号后，弹出评分窗口
        showRatingDialog();
    }

    /**
     * 服务端命令请求.
     */
    @Override
    public void onProviderReleased() {
        sendCommandRequest();
    }

    @Override
    public void onSupportInfo(int callState, int videoScale, int videoMaxSize) {
        // Stored before the dialog appears, because its "yes" button sends videoScale and
        // videoMaxSize, and callState gates IME input.
        this.callState = callState;
        this.videoScale = videoScale;
        this.videoMaxSize = videoMaxSize;
        showStartVideoDialog();
    }

    @Override
    public void onVideoState(boolean openVideo) {
        // The video state is forwarded as the UDP detection result.
        sendUdpDetectResult(openVideo);
    }

    @Override
    public void onSessionEnd() {

    }

    /**
     * 发送回复是否允许连接.
     * 
     * @param result
     *            是否允许,0表示拒绝
     */
    public void sendCallResponse(short result) {
        if (task != null) {
            ((ServerSession) task).sendShareScreenReply(result);
        }
    }

    @Override
    public void onLoginResult(short status, String providerName, String providerIp, short screenshotScheme, short  providerOsType) {
        if (context != null) {
            AppPreferences appPreferences = new AppPreferences();
            // -1 means the value was not supplied, so the stored preference is kept. Values are
            // saved before dispatching so that status handlers see them.
            if (screenshotScheme != -1) {
                appPreferences.saveScreenshotScheme(context, screenshotScheme);
            }
            if (providerOsType != -1) {
                appPreferences.saveProviderOsType(context, providerOsType);
            }
        }
        dispatchStatus(status, providerName, providerIp);
    }

    @Override
    public void onWaitAck() {
        logger.d("switch provider");
        sendSwitchProvider();
    }

    @Override
    public void onWaitNotice() {
        // A wait notice broadcasts audio_play false, and a time sync broadcasts true.
        sendAudioPlay(false);
    }

    @Override
    public void onClose() {
        // Logs in with this device's identifiers and then starts the receive thread. Nothing is
        // sent without both a context and a session.
        if (task != null && context != null) {
            DeviceIdUtils ids = new DeviceIdUtils();
            String imei = ids.getImei(context);
            String model = DisplayDeviceUtils.getModel();
            String channelId = ids.getPackageName(context);
            String version = SdkFacade.getInstance().getVersion();
            String appKey = ids.getAppKey(context);
            ((ServerSession) task).sendLogin(channelId, imei, model, null, null, version, appKey);
            startUdpDetect();
        }
    }

    @Override
    public void onCompanyServer(short result, String info) {

    }

    @Override
    public void onReady() {
        if (task != null) {
            ((ServerSession) task).sendData(DeviceInfo.getInstance().getData());
        }
    }

    @Override
    public void onTimeSync() {
        sendAudioPlay(true);
    }

    @Override
    public void onProviderLeave() {
        // 坐席端离开
        CloudccController.getInstance().stop();
        VideoManager.getInstance().stopVideo();
        // 广播通知界面结束
        sendProviderLeave();

    }

    @Override
    public void onProviderAddress(String ip, int port) {
        logger.d("Udp provider Nat address ip=" + ip + " port=" + port);
        sendNatAddress(ip, port);
    }

    /**
     * 关闭坐席端对话框.
     */
    private void dismissProviderDialog() {
        if (providerDialog != null) {
            providerDialog.dismiss();
            providerDialog = null;
        }
    }

    /**
     * 显示坐席端对话框.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showProviderDialog() {
        if (context == null) {
            return;
        }
        // Any open provider prompt is replaced. Unlike the camera prompt, this one ignores
        // suppressDialogs.
        if (providerDialog != null && providerDialog.isShowing()) {
            providerDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.cloudcc_dialog_provider_message);
        builder.setIcon(R.drawable.help_icon);
        builder.setPositiveButton(R.string.cloudcc_dialog_provider_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                startWaitingProvider();
            }
        });
        builder.setNegativeButton(R.string.cloudcc_dialog_provider_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopService();
            }
        });

        providerDialog = builder.create();
        providerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        providerDialog.setCancelable(true);
        providerDialog.setCanceledOnTouchOutside(false);

        providerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopService();
            }
        });
        providerDialog.show();
    }

    /**
     * 显示评分窗口.
     */
    private void showRatingDialog() {
        // A new rating dialog is built only when none is showing. One that is already showing is
        // just shown again.
        if (ratingView == null || !ratingView.isShowing()) {
            ratingView = new RatingDialog(context);
            ratingView.setRatingChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar arg0, float rating, boolean arg2) {
                    logger.d("rating is " + rating);
                    // The rating is rounded half up, so 3.5 becomes 4. The dialog closes on the
                    // first change, so each dialog sends one rating.
                    int ratingValue = Math.round(rating);
                    // 通知服务端评分
                    sendRating(ratingValue);
                    ratingView.dismiss();
                }
            });
            ratingView.show();
        } else {
            ratingView.show();
        }
    }

    /**
     * 发送音频模式检测.
     * 
     * @param providerIp
     *            ===> 坐席端IP
     * @param serverIp
     *            ===> 服务器IP
     */
    private void sendAudioModeDetect(String providerIp, String serverIp) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_audio_mode_detect");
            i.setPackage(context.getPackageName());
            i.putExtra("provider_ip", providerIp);
            i.putExtra("server_ip", serverIp);
            context.sendBroadcast(i);
        }
    }

    /**
     * 收到坐席端信息.
     * 
     * @param name
     *            ===> 坐席端名字
     * @param ip
     *            ===> 坐席端ip
     */
    private void onProviderInfo(String name, String ip) {
        // Stores the name for the connected info dialog and starts audio mode detection with the
        // provider IP and the server IP recorded at connect time.
        dismissProviderDialog();
        setProgressMessage(R.string.cloudcc_controller_toast_connecting_provider);
        providerName = name;
        sendAudioModeDetect(ip, serverIp);
    }

    /**
     * 开始心跳定时器.
     */
    private void startCountdown() {
        if (countdownTimer == null) {
            // Sends a heartbeat every 60 s, with the first after 60 s. The timer is created once
            // and reused when both server success and provider connection start it. Only stop()
            // discards it.
            countdownTimer = new PeriodicTimer(60000L, 60000L);
            countdownTimer.setListener(new PeriodicTimer.TickListener() {
                @Override
                public void onTick() {
                    if (task != null) {
                        ((ServerSession) task).sendHeartbeat();
                    }
                }
            });
        }

        if (countdownTimer != null) {
            countdownTimer.start();
        }
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }
    }

    /**
     * 显示已连接坐席端信息.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showInfoDialog() {
        if (context == null) {
            return;
        }
        dismissInfoDialog();
        View view = View.inflate(context, R.layout.layout_connected_info, null);
        if (view != null) {
            TextView message = (TextView) view.findViewById(R.id.cloudcc_connected_info_message);
            String fmt = context.getString(R.string.cloudcc_connected_info_message);
            // providerName comes from onProviderInfo. If that never ran, String.format prints
            // "null".
            message.setText(String.format(fmt, providerName));
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.cloudcc_connected_info_title).setView(view == null ? new View(context) : view)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        infoDialog = b.create();
        infoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        infoDialog.show();
    }

    /**
     * 关闭坐席端信息显示对话框.
     */
    private void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            // The reference is dropped, so the next showInfoDialog builds a new dialog.
            infoDialog.hide();
        }
        infoDialog = null;
    }

    /**
     * 创建进度条对话框.
     * 
     * @return 进度条对话框
     */
    private ProgressDialog createProgressDialog() {
        if (context == null) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage(context.getString(R.string.cloudcc_controller_progress_dialog_message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling only broadcasts stop-service. Unlike stopService(), it sends nothing to the
        // server.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // 用户关闭窗口时，取消连接坐席端，同时将状态恢复
                sendAction("com.zalnolio.cloudcc.action_stop_service");
            }
        });
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        return dialog;
    }

    /**
     * 连接服务器成功.
     */
    private void onConnectSuccess() {
        // After a successful login, asks whether to wait for a provider, starts the heartbeat, and
        // broadcasts login_respond 1.
        showProviderDialog();
        startCountdown();
        sendLoginRespond(1);
    }

    /**
     * 登录被拒绝.
     */
    private void onLoginDenied() {
        sendLoginRespond(0);
    }

    /**
     * 服务器忙线.
     */
    private void onServerBusy() {
        sendLoginRespond(2);
    }

    /**
     * 认证失败.
     */

    private void onAuthFailed() {
        sendLoginRespond(5);
    }

    /**
     * 其他错误.
     */

    private void onOtherError() {
        sendLoginRespond(6);
    }

    /**
     * 评分.
     * 
     * @param num
     *            分数
     */
    private void sendRating(int num) {
        // The score is sent through sendFrameAck.
        if (task != null) {
            ((ServerSession) task).sendFrameAck(num);
        }
    }

    /**
     * NAT地址发送广播.
     * 
     * @param pIp
     *            ===> 坐席端IP
     * @param pPort
     *            ===> 坐席端port
     */
    private void sendNatAddress(String pIp, int pPort) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_provider_nat_address");
            i.setPackage(context.getPackageName());
            i.putExtra("provider_ip", pIp);
            i.putExtra("provider_port", pPort);
            context.sendBroadcast(i);
        }
    }

    private void sendAudioPlay(boolean ready) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_audio_play");
            i.setPackage(context.getPackageName());
            i.putExtra("audio_play", ready);
            context.sendBroadcast(i);
        }
    }

}
