package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;

import com.zalnolio.cloudcc.thread.ReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;

/**
 * <p>
 * 文件描述：Broker连接管理
 * <p>
 * Logs in to the broker and broadcasts the server address it hands out, or why it failed:
 * broker_failed 0 when the broker refuses, 1 when the connection breaks, 2 when the broker cannot
 * be reached.
 */
public class BrokerManager extends MediaTaskBase implements BrokerClient.BrokerListener {

    private static BrokerManager instance;

    private BrokerManager() {
    }

    public static BrokerManager getInstance() {
        synchronized (BrokerManager.class) {
            if (instance == null) {
                instance = new BrokerManager();
            }
            return instance;
        }
    }

    public void init(Context context) {
        this.context = context;
        task = new BrokerClient();
        ((BrokerClient) task).setListener(this);
    }

    public void startConnect(String ip, int port) {
        logger.debug("connect broker " + ip + ":" + port);
        if (task != null) {
            ((BrokerClient) task).connect2(ip, port);
        }
    }

    public void release() {
        if (task != null) {
            ((BrokerClient) task).setListener(null);
        }
        stop();
        task = null;
        context = null;
    }

    private void broadcastFailed(int reason) {
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_broker_failed");
            i.setPackage(context.getPackageName());
            i.putExtra("broker_failed", reason);
            context.sendBroadcast(i);
        }
    }

    @Override
    public void onConnected() {
        if (task == null || context == null) {
            return;
        }
        DeviceIdUtils ids = new DeviceIdUtils();
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        ((BrokerClient) task).sendLogin(ids.generateDeviceId(context, CCHelperService.currentUserId),
                DisplayDeviceUtils.getModel(), ids.getPackageName(context), appName);
        stopThread();
        thread = new ReceiveThread(task);
        thread.start();
    }

    @Override
    public void onResult(String serverIp) {
        logger.debug("broker gave server " + serverIp);
        if (context != null) {
            Intent i = new Intent("com.zalnolio.cloudcc.action_server_ip");
            i.setPackage(context.getPackageName());
            i.putExtra("server_ip", serverIp);
            context.sendBroadcast(i);
        }
        // the broker's part is done
        stop();
    }

    @Override
    public void onFailure() {
        broadcastFailed(0);
        stop();
    }

    @Override
    public void onReconnect() {
        broadcastFailed(1);
    }

    @Override
    public void onTimeout() {
        broadcastFailed(2);
    }
}
