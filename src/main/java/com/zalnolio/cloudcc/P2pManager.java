/*
 * Keeps one process-wide peer-to-peer voice link to a provider through a ProviderConnection and
 * reports the outcome as broadcasts limited to this app. init creates the connection and registers
 * this object as its listener. connectProvider then dials the provider, and the connection's
 * callbacks drive the rest: onConnecting starts the receive thread and arms a five-second timeout,
 * and onConnected turns a still-pending timeout into a success broadcast. A failure or the timeout
 * broadcasts failure and stops. Received voice goes to the inherited listener, sendVoice forwards
 * outgoing audio, and disconnect tears everything down, so init must run again before
 * reconnecting.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.thread.ProviderReceiveThread;

public class P2pManager extends MediaTaskBase implements ProviderConnection.ProviderListener {

    private static P2pManager instance;

    // 0: connect timeout, 1: connected
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both messages are handled one at a time on the looper of the thread that created
            // this object, so the timeout and the success broadcast never overlap.
            switch (msg.what) {
                case 0:
                    handleTimeout();
                    break;
                case 1:
                    broadcastSuccess();
                    break;
            }
        }
    };

    private void handleTimeout() {
        broadcastFailed();
        stop();
    }

    private void broadcastSuccess() {
        // context is null after disconnect, so a timeout message still queued then broadcasts
        // nothing.
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_success");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void broadcastFailed() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_failed");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void broadcastDisconnected() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_disconnected");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private P2pManager() {
    }

    public static P2pManager getInstance() {
        synchronized (P2pManager.class) {
            if (instance == null) {
                instance = new P2pManager();
            }
            return instance;
        }
    }

    public void sendVoice(byte[] voice){
        if (task != null) {
            ((ProviderConnection) task).sendVoiceData(voice);
        }
    }

    public void init(Context context) {
        this.context = context;
        task = new ProviderConnection();
        ((ProviderConnection) task).setListener(this);
    }

    public void connectProvider(String proIp) {
        logger.d("connectProvider:" + proIp);
        if (TextUtils.isEmpty(proIp)) {
            logger.f("connectProvider providerIp is null");
            broadcastFailed();
            return;
        }
        if (task != null) {
            // The port is fixed, and the result arrives later through the ProviderListener
            // callbacks below.
            task.connect(proIp, 8080);
        }
    }

    protected void startConnectThread() {
        // Any earlier thread is stopped before a new receive thread is created for the current
        // task.
        stopThread();
        if (task != null) {
            thread = new ProviderReceiveThread(task);
            thread.start();
        }
    }

    public void disconnect() {
        // Clearing the listener first keeps connection callbacks from reaching this object during
        // and after stop.
        if (task != null) {
            ((ProviderConnection) task).setListener(null);
        }
        stop();
        task = null;
        context = null;
    }

    @Override
    public void onConnecting() {
        startConnectThread();
        if (handler != null) {
            // Message 0 fires after 5000 ms unless onConnected or onConnectFailed removes it
            // first.
            handler.sendEmptyMessageDelayed(0, 5 * 1000L);
        }
    }

    @Override
    public void onConnectFailed() {
        if (handler != null) {
            handler.removeMessages(0);
        }
        broadcastFailed();
        stop();
    }

    @Override
    public void onDisconnected() {
        broadcastDisconnected();
    }

    @Override
    public void onConnected() {
        // Success is broadcast only while the timeout is still pending, so a response that arrives
        // after the timeout has fired is ignored.
        if (handler != null && handler.hasMessages(0)) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onVoiceData(byte[] data) {
        if (listener != null) {
            listener.onFrame(data);
        }
    }
}
