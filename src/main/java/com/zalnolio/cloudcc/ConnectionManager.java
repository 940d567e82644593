package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;

public class ConnectionManager implements ConnectionController {
    private Logger2 logger = Logger2.getInstance();
    private Context context;
    private ClientCallback callback;
    private BrokerQueryThread queryThread;

    /**
     * 默认的Broker IP，连接Broker时会被更新; the setting cloudcc.broker names it (this machine when unset)
     */
    private String brokerIp = System.getProperty("cloudcc.broker", "127.0.0.1");
    private int brokerPort = 8080;
    // 是否正在连接
    private boolean connecting;

    private String serverIp;

    private DefaultHttpClient httpClient = new DefaultHttpClient();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_BROKER_FAILED:
                    onBrokerFailed(msg.arg1);
                    break;
                case MSG_SERVER_FAILED:
                    onServerFailed(msg.arg1);
                    break;
                case MSG_LOGIN_RESPOND:
                    onConnectState(msg.arg1);
                    break;
                case MSG_INVALID_IP:
                    if (callback != null) {
                        callback.onPeerCallStatus(4);
                    }
                    break;
                case MSG_INVALID_PORT:
                    if (callback != null) {
                        connecting = false;
                        callback.onRemoteCallStatus(5);
                    }
                    break;
                case MSG_CONNECT_SUCCESS:
                    if (callback != null) {
                        callback.onP2pConnected();
                    }
                    break;
                case MSG_CONNECTED:
                    if (callback!=null) {
                        callback.onSocketLinked();
                    }
                    break;
                case MSG_WAITING_PROVIDER:
                    if (callback != null) {
                        callback.onLocalAddressObtained();
                    }
                   break;
                default:
                    break;
            }
        }
    };

    public static class ConnectionManagerFactory implements ControllerFactory {
        @Override
        public ConnectionController create() {
            return new ConnectionManager();
        }
    }
    private void connectToBroker(String ip,int port,String userId){
        if (TextUtils.isEmpty(ip)){
            logger.error("serverIp is empty!");
            postBrokerFailed(3);
            return;
        }
        if (!new DeviceIdUtils().isValidIpv4(ip)){
            logger.error("serverIp is invalid!");
            postBrokerFailed(3);
            return;
        }
        if (port < 0 || port >65535){
            logger.error(port+" is invalid!");
            postBrokerFailed(4);
            return;
        }
        brokerIp=ip;
        brokerPort = port;
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_connect");
        intent.setClass(context, CCHelperService.class);
        intent.putExtra("broker_ip", brokerIp);
        intent.putExtra("broker_port", brokerPort);
        intent.putExtra("user_id", userId);
        context.startService(intent);
        connecting = true;
        postConnected();
    }

    private boolean isAlreadyRunning(){
        if (connecting || (queryThread != null && queryThread.isAlive())) {
            logger.debug("Already start");
            postInvalidIp();
            return true;
        }
        return false;
    }

    @Override
    public void attach(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalnolio.cloudcc.action_broker_failed");
        filter.addAction("com.zalnolio.cloudcc.action_login_respond");
        filter.addAction("com.zalnolio.cloudcc.action_server_failed");
        filter.addAction("com.zalnolio.cloudcc.action_server_ip");
        filter.addAction("com.zalnolio.cloudcc.action_audio_mode_detect");
        filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_success");
        filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_failed");
        filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_disconnected");
        filter.addAction("com.zalnolio.cloudcc.action_server_udp_respond_timeout");
        filter.addAction("com.zalnolio.cloudcc.action_server_udp_connect_failed");
        filter.addAction("com.zalnolio.cloudcc.action_server_udp_success");
        filter.addAction("com.zalnolio.cloudcc.action_server_udp_disconnect");
        filter.addAction("com.zalnolio.cloudcc.action_audio_play");
        filter.addAction("com.zalnolio.cloudcc.action_provider_nat_address");
        filter.addAction("com.zalnolio.cloudcc.action_provider_udp_detect");
        filter.addAction("com.zalnolio.cloudcc.action_provider_leave");
        filter.addAction("com.zalnolio.cloudcc.action_start_video");
        filter.addAction("com.zalnolio.cloudcc.action_video_connect_result");
        filter.addAction("com.zalnolio.cloudcc.action_video_disconnect");
        filter.addAction("com.zalnolio.cloudcc.action_stop_service");
        filter.addAction("com.zalnolio.cloudcc.action_switch_provider");
        filter.addAction("com.zalnolio.cloudcc.action_command_request");
        filter.addAction("com.zalnolio.cloudcc.action_waiting_provider");
        filter.addAction("com.zalnolio.cloudcc.action_open_camera");
        filter.addAction("com.zalnolio.cloudcc.action_camera_info_respond");
        filter.addAction("com.zalnolio.cloudcc.action_close_camera");
        filter.addAction("com.zalnolio.cloudcc.action_camera_take_picture");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void detach() {
        stopConnection(false);
        this.context.unregisterReceiver(receiver);
        this.context = null;
    }

    @Override
    public void setCallback(ClientCallback callback) {
        this.callback = callback;
    }

    /**
     * 该连接过程分为两个步骤：
     *
     * 1、向服务器查询Broker地址，
     *
     * 2、查询到成功后，就连接到Broker服务器。
     *
     *
     * 查询时向服务器发送HTTP Post请求，请求的POST数据为"project_name="+projectName,其中
     * projectName是项目名称。
     */
    @Override
    public void startConnect(String userId) {
        // 判断连接进程是否存在
        if (isAlreadyRunning()){
            return;
        }
        logger.debug("startConnect-->" + userId);
        connecting = true;
        queryThread = new BrokerQueryThread(userId);
        queryThread.start();
    }

    /**
     * 连接Broker服务器。
     *
     * 该连接过程直接使用指定的地址和端口。
     */
    @Override
    public void connectWithPort(String ip, int port, String userId) {
        // 判断连接进程是否存在
        if (isAlreadyRunning()){
            return;
        }
        connectToBroker(ip, port, userId);
    }

    /**
     *
     * 使用默认端口8080连接指定地址的Broker服务器。
     */
    @Override
    public void connectDefaultPort(String ip, String userId) {
        // 判断连接进程是否存在
        if (isAlreadyRunning()){
            return;
        }
        connectToBroker(ip, 8080, userId);
    }

    @Override
    public void setSoftInputStatus(boolean shown) {

        // 判断连接进程是否存在
        if (!(connecting || (queryThread != null && queryThread.isAlive()))) {
            return;
        }
        Intent intent = new Intent("com.zalnolio.cloudcc.action_softinput_status");
        intent.setClass(context, CCHelperService.class);
        intent.putExtra("softinput_status", shown);
        if (null != context) {
            context.startService(intent);
        }
    }

    @Override
    public void stop() {
        stopConnection(true);
    }

    private class BrokerQueryThread extends Thread {
        // the setting cloudcc.query points the broker query at another service, such as a stand-in
        private String queryUrl = System.getProperty("cloudcc.query", "http://www.query-service.example/index.php/Home/App/query_broker");
        private String projectName = "AppSdk";
        private HttpPost httpPost;
        private boolean aborted = false;
        private String userId;

        public BrokerQueryThread(String userId) {
            this.userId = userId;
        }

        public void abort() {
            aborted = true;
            if (null != httpPost && !httpPost.isAborted()) {
                httpPost.abort();
            }
        }

        @Override
        public void run() {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("project_name", projectName));
            UrlEncodedFormEntity postEntity = null;
            try {
                // 设置编码格式
                postEntity = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                logger.error("" + e1.getMessage());
            }

            httpPost = new HttpPost(queryUrl);
            // 将请求实体放到POST请求中
            httpPost.setEntity(postEntity);
            if (aborted) {
                return;
            }
            HttpResponse response = null;
            logger.debug(getName() + "start post");
            try {
                httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("" + e.getMessage());
                if (!aborted) {
                    postInvalidPort();
                }
                logger.debug(getName() + "post exception :" + e.getMessage());
                return;
            }
            logger.debug(getName() + "finish post");
            if (response.getStatusLine().getStatusCode() == 200
                    && !aborted) {
                String strResult = null;
                try {
                    strResult = EntityUtils.toString(response.getEntity());
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    if (!aborted) {
                        postInvalidPort();
                    }
                    return;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    if (!aborted) {
                        postInvalidPort();
                    }
                    return;
                }
                if (aborted) {
                    return;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(strResult);
                    logger.debug("json is " + jsonObject.toString());
                    if (jsonObject.has("broker_ip")
                            && jsonObject.has("broker_port")) {
                        String ip = jsonObject.getString("broker_ip");
                        int port = Integer.valueOf(jsonObject.getString("broker_port"));
                        // broker返回的数据结果解析完成

                        if (aborted) {
                            return;
                        }
                        if (!connecting) {
                            return;
                        }
                        connectToBroker(ip, port, userId);
                    } else {
                        if (!aborted) {
                            postInvalidPort();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!aborted) {
                        postInvalidPort();
                    }
                    return;
                }

            } else {
                if (!aborted) {
                    postInvalidPort();
                }
            }
        }

    }

    private void sendAudioModeDetect(String providerIp, String serverIp) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_mode_detect");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("provider_ip", providerIp);
        intent.putExtra("server_ip", serverIp);
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendVideoConnectResult(short result) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_video_connect_result");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("video_connect_result", result);
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendAudioPlay(boolean play) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_play_audio");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("audio_play", play);
        if (null != context) {
            context.startService(intent);
        }
    }

    private void onBrokerFailed(int failed) {

        if (null != callback) {
            callback.onRemoteCallStatus(failed);
        }
        stopConnection(false);
    }

    private void stopConnection(boolean isPostConnect) {
        if (null != queryThread && queryThread.isAlive()) {
            // 将之前的查询线程取消
            queryThread.abort();
            try {
                queryThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        queryThread = null;
        logger.debug("stop query broker thread!");

        Intent intent = new Intent("com.zalnolio.cloudcc.action_stop_connect");
        intent.setClass(context, CCHelperService.class);
        context.startService(intent);

        if (isPostConnect) {
            postConnectSuccess();
        }
        connecting = false;
    };

    private void sendProviderNatAddress(String ip, int port) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_provider_nat_address");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("provider_ip", ip);
        intent.putExtra("provider_port", port);
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendProviderUdpDetect(boolean result) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_provider_udp_detect");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("provider_udp_detect_result", result);
        if (null != context) {
            context.startService(intent);
        }
    }

    private void onServerFailed(int failed) {

        if (null != callback) {
            callback.onMonitorStatus(failed);
        }
        stopConnection(false);
    }

    private void onConnectState(int errCode) {
        if (null != callback) {
            callback.onPeerCallStatus(errCode);
        }
        if (0 == errCode
                || 2 == errCode
                || 5 == errCode
                || 6 == errCode) {
            stopConnection(false);
        }
    }


    private static final int MSG_BROKER_FAILED = 0;
    private static final int MSG_SERVER_FAILED = 1;
    private static final int MSG_LOGIN_RESPOND = 2;
    private static final int MSG_INVALID_IP = 3;
    private static final int MSG_INVALID_PORT = MSG_INVALID_IP + 1;
    private static final int MSG_CONNECT_SUCCESS = MSG_INVALID_PORT + 1;
    private static final int MSG_CONNECTED = MSG_CONNECT_SUCCESS + 1;
    private static final int MSG_WAITING_PROVIDER = MSG_CONNECTED + 1;

    private void postBrokerFailed(int failed) {
        Message msg = handler.obtainMessage(MSG_BROKER_FAILED);
        msg.arg1 = failed;
        msg.sendToTarget();
    }

    private void postServerFailed(int failed) {
        Message msg = handler.obtainMessage(MSG_SERVER_FAILED);
        msg.arg1 = failed;
        msg.sendToTarget();
    }

    private void postLoginRespond(int failed) {
        Message msg = handler.obtainMessage(MSG_LOGIN_RESPOND);
        msg.arg1 = failed;
        msg.sendToTarget();
    }

    private void handleServerIp(String serverIp) {
        if (TextUtils.isEmpty(serverIp)){
            logger.error("serverIp is empty!");
            postServerFailed(3);
            return;
        }
        if (!new DeviceIdUtils().isValidIpv4(serverIp)){
            logger.error("serverIp is invalid!");
            postServerFailed(3);
            return;
        }
        this.serverIp = serverIp;
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_connect_server");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("server_ip", this.serverIp);
        context.startService(intent);
    }

    private void sendCommandRequest() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_command_request");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendStartVideo(int videoAspect, int videoMaxSize) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_video");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        intent.putExtra("video_scale", videoAspect);
        intent.putExtra("video_max_size", videoMaxSize);
        if (null != context) {
            context.startService(intent);
        }
    }
    private void sendTcpP2pSuccess() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_tcp_p2p");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendAudioUdpDetect() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendAudioUdpDetectSuccess() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect_success");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }

    private void sendAudioUdpDetectFailed() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect_failed");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }
    private void postMessage(int msgid){
        handler.obtainMessage(msgid).sendToTarget();
    }
    private void postInvalidIp(){
        postMessage(MSG_INVALID_IP);
    }
    private void postInvalidPort(){
        postMessage(MSG_INVALID_PORT);
    }
    private void postConnectSuccess(){
        postMessage(MSG_CONNECT_SUCCESS);
    }
    private void postConnected(){
        postMessage(MSG_CONNECTED);
    }
    private void postWaitingProvider(){
        postMessage(MSG_WAITING_PROVIDER);
    }
    private void sendSwitchProvider() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_switch_provider");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }
    private void sendTakePicture() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_camera_take_picture");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }
    private void sendOpenCamera() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_open_camera");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }
    private void sendCloseCamera() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_close_camera");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }
    private void sendCameraInfoRespond() {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_camera_info_respond");
        intent.setComponent(new ComponentName(context, CCHelperService.class));
        if (null != context) {
            context.startService(intent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnolio.cloudcc.action_broker_failed".equals(action)) {
                int failed = intent.getIntExtra("broker_failed", -1);
                postBrokerFailed(failed);
            } else if ("com.zalnolio.cloudcc.action_server_ip".equals(action)) {
                String severIp = intent.getStringExtra("server_ip");
                handleServerIp(severIp);
            } else if ("com.zalnolio.cloudcc.action_server_failed".equals(action)) {
                int failed = intent.getIntExtra("server_failed", -1);
                logger.debug(" ACTION_SERVER_FAILED failed "+failed);
                postServerFailed(failed);
            } else if ("com.zalnolio.cloudcc.action_login_respond".equals(action)) {
                int respond = intent.getIntExtra("login_respond", 0);
                postLoginRespond(respond);
            } else if ("com.zalnolio.cloudcc.action_audio_mode_detect".equals(action)) {
                String providerIp = intent.getStringExtra("provider_ip");
                String serverIp = intent.getStringExtra("server_ip");

                sendAudioModeDetect(providerIp, serverIp);
            } else if ("com.zalnolio.cloudcc.action_tcp_p2p_success".equals(action)) {

                sendTcpP2pSuccess();
            }else if ("com.zalnolio.cloudcc.action_tcp_p2p_failed".equals(action)) {

                sendAudioUdpDetect();
            }else if ("com.zalnolio.cloudcc.action_tcp_p2p_disconnected".equals(action)) {
                logger.debug(" ACTION_TCP_P2P_DISCONNECTED");
                postServerFailed(2);
            }else if ("com.zalnolio.cloudcc.action_server_udp_respond_timeout".equals(action)) {

                sendAudioUdpDetectFailed();
            }else if ("com.zalnolio.cloudcc.action_server_udp_connect_failed".equals(action)) {

                sendAudioUdpDetectFailed();
            }else if ("com.zalnolio.cloudcc.action_server_udp_success".equals(action)) {

                sendAudioUdpDetectSuccess();
            }else if ("com.zalnolio.cloudcc.action_server_udp_disconnect".equals(action)) {
                logger.debug("ACTION_SERVER_UDP_DISCONNECT");
                postServerFailed(2);
            }else if ("com.zalnolio.cloudcc.action_audio_play".equals(action)) {
                boolean play = intent
                        .getBooleanExtra("audio_play", false);
                sendAudioPlay(play);
            } else if ("com.zalnolio.cloudcc.action_provider_nat_address".equals(action)) {
                String ip = intent.getStringExtra("provider_ip");
                int port = intent.getIntExtra("provider_port", -1);
                sendProviderNatAddress(ip, port);
            } else if ("com.zalnolio.cloudcc.action_provider_udp_detect".equals(action)) {
                boolean result = intent.getBooleanExtra("provider_udp_detect_result", false);
                sendProviderUdpDetect(result);
            } else if ("com.zalnolio.cloudcc.action_provider_leave".equals(action)) {
                stop();
            } else if ("com.zalnolio.cloudcc.action_start_video".equals(action)) {
                int videoAspect = intent.getIntExtra("video_scale", 1);
                int videoMaxSize = intent.getIntExtra("video_max_size", -1);
                logger.debug("CCHelperManager ACTION_START_VIDEO scale="+videoAspect+" maxSize="+videoMaxSize);
                sendStartVideo(videoAspect, videoMaxSize);
            } else if ("com.zalnolio.cloudcc.action_video_connect_result".equals(action)) {
                short result = intent.getShortExtra("video_connect_result", (short)0);
                sendVideoConnectResult(result);
            } else if ("com.zalnolio.cloudcc.action_video_disconnect".equals(action)) {
                postServerFailed(2);
            } else if ("com.zalnolio.cloudcc.action_stop_service".equals(action)) {
                stop();
            } else if ("com.zalnolio.cloudcc.action_switch_provider".equals(action)) {
                sendSwitchProvider();
            } else if ("com.zalnolio.cloudcc.action_command_request".equals(action)) {
                sendCommandRequest();
            } else if ("com.zalnolio.cloudcc.action_waiting_provider".equals(action)) {
                postWaitingProvider();
            } else if ("com.zalnolio.cloudcc.action_open_camera".equals(action)) {
                sendOpenCamera();
            } else if ("com.zalnolio.cloudcc.action_camera_info_respond".equals(action)) {
                sendCameraInfoRespond();
            } else if ("com.zalnolio.cloudcc.action_close_camera".equals(action)) {
                sendCloseCamera();
            } else if ("com.zalnolio.cloudcc.action_camera_take_picture".equals(action)) {
                sendTakePicture();
            }
        }
    };
}
