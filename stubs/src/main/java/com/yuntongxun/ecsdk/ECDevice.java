// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves. The SDK's call service
// can't be had, so its part is played here, in the process: initialising, logging an account in and
// out, and the managers for calls and meetings. Every answer comes back on the main thread, as the
// SDK's callbacks do. No media is carried.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ECDevice {
    public enum ECConnectState {
        CONNECT_SUCCESS, CONNECT_FAILED
    }

    public enum NotifyMode {
        NOT_NOTIFY
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    public interface OnGetUserStateListener {
        void onGetUserState(ECError error, ECUserState state);
    }

    /** Error code of a request made before the SDK was initialised. */
    static final int ERROR_NOT_INITIALIZED = 170001;

    private static Handler mainHandler;
    private static Context context;
    private static String userId;
    private static OnECDeviceConnectListener connectListener;
    private static PendingIntent pendingIntent;
    private static ECVoIPSetupManager voipSetupManager;
    private static ECVoIPCallManager voipCallManager;
    private static ECMeetingManager meetingManager;

    private static Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    static void post(Runnable r) {
        handler().post(r);
    }

    static void postDelayed(Runnable r, long delayMillis) {
        handler().postDelayed(r, delayMillis);
    }

    static Context getContext() {
        return context;
    }

    /** The account logged in on this device, or null. */
    static String getUserId() {
        return userId;
    }

    static PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static void initial(Context ctx, final InitListener listener) {
        context = ctx.getApplicationContext();
        voipSetupManager = new ECVoIPSetupManager();
        voipCallManager = new ECVoIPCallManager();
        meetingManager = new ECMeetingManager();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void unInitial() {
        userId = null;
        context = null;
        voipSetupManager = null;
        voipCallManager = null;
        meetingManager = null;
    }

    public static void login(ECInitParams params) {
        final ECConnectState state;
        final ECError error;
        if (!isInitialized()) {
            state = ECConnectState.CONNECT_FAILED;
            error = new ECError(ERROR_NOT_INITIALIZED);
        } else {
            // FORCE_LOGIN: the account replaces whatever was logged in here
            userId = params.getUserid();
            state = ECConnectState.CONNECT_SUCCESS;
            error = new ECError(200);
        }
        final OnECDeviceConnectListener listener = connectListener;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectState(state, error);
                }
            });
        }
    }

    public static void logout(NotifyMode mode, final OnLogoutListener listener) {
        userId = null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    /**
     * The service answers for every account while this device is logged in: the other side of a
     * call or meeting is played by the stand-in.
     */
    public static void getUserState(String user, final OnGetUserStateListener listener) {
        final ECError error = new ECError(userId != null ? 200 : ERROR_NOT_INITIALIZED);
        final ECUserState state = new ECUserState(userId != null && user != null && user.length() > 0);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetUserState(error, state);
            }
        });
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    /** No instant messages are carried, so the listener is never told anything. */
    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
    }

    public static void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    public static void setNotifyOptions(ECNotifyOptions options) {
    }

    public static ECVoIPSetupManager getECVoIPSetupManager() {
        return voipSetupManager;
    }

    public static ECVoIPCallManager getECVoIPCallManager() {
        return voipCallManager;
    }

    public static ECMeetingManager getECMeetingManager() {
        return meetingManager;
    }
}
