/*
 * Coordinates one shared UdpClient for the app and turns its events into package-scoped
 * broadcasts. After init and connectServer, a successful connect starts a receive thread, sends a
 * hello at once and then once a second for three in all, and opens a 5-second window. The
 * handshake succeeds when both a server respond and the provider's NAT address arrive inside that
 * window, in either order. Otherwise the timeout, a failed provider detection or a connect failure
 * is broadcast, and message 1 still pending on timeoutHandler is what marks the window as open.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.thread.ServerUdpReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;

public class UdpManager implements UdpClient.UdpCallback{
    private static UdpManager instance;
    private Logger2 logger = Logger2.getInstance();
    private UdpClient udpClient;
    private FrameListener dataListener;
    private int helloCount = 0;
    private Context context;
    private ServerUdpReceiveThread receiveThread = null;
    private boolean connected = false;
    private boolean natPending = false;
    private UdpManager(){

    }

    public static UdpManager getInstance(){
        synchronized(UdpManager.class) {
            if(instance == null){
                instance = new UdpManager();
            }
            return instance;
        }
    }
    /**
     * Bound to the Looper of the thread that first calls getInstance. Message 0 sends the next
     * hello, and message 1 is the 5-second window; whether message 1 is still queued decides if a
     * respond, a NAT address or a detect result still counts.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    sendHello();
                    break;
                case 1:
                    onTimeout();
                    break;
            }
        }
    };
    private void onTimeout(){
        broadcastRespondTimeout();
    }
    private void broadcastRespondTimeout(){

        if(context != null){
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_respond_timeout");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
    private void broadcastConnectFailed(){
        if(context != null){
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_connect_failed");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
    private void broadcastSuccess(){
        if(context != null){
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_success");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void broadcastDisconnect(){
        if(context != null){
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_disconnect");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
    /**
     * Stops rescheduling once three hellos are counted: starting from helloCount 0, they go out at
     * 0, 1 and 2 seconds, and the message at 3 seconds does nothing. The count rises even when
     * there is no client.
     */
    private void sendHello(){
        logger.debug("sendServerHello--->" + helloCount);
        if(helloCount < 3){
            if(udpClient != null){
                udpClient.sendServerHello();
            }
            helloCount ++;
            timeoutHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }
    /**
     * Asks the thread to stop and drops the reference without waiting for the thread to end.
     */
    private void stopReceiveThread() {
        logger.debug("stop udp receive thread");
        if (receiveThread != null) {
            if (receiveThread.isAlive() && !receiveThread.isStopRequested()) {
                receiveThread.requestStop();
            }
            receiveThread = null;
        }
    }
    private void startReceiveThread(){
        logger.debug("stat udp receive thread");
        stopReceiveThread();
        if (udpClient != null) {
            receiveThread = new ServerUdpReceiveThread(udpClient);
            receiveThread.start();
        }
    }
    @Override
    public void onServerConnected(){
        logger.debug("Udp server connected");
        helloCount = 0;
        connected = false;
        natPending = false;
        startReceiveThread();
        timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendEmptyMessage(0);
        timeoutHandler.sendEmptyMessageDelayed(1,5000);
    }
    @Override
    public void onConnectFailed(){
        logger.debug("Udp server connect failed");
        broadcastConnectFailed();
    }
    @Override
    public void onData(byte[] data){
        if(dataListener != null){
            dataListener.onFrame(data);
        }
    }
    @Override
    public void onSocketException(){
        logger.debug("Udp socket exception");
        broadcastDisconnect();
    }
    public void setDataListener(FrameListener listener){
        dataListener = listener;
    }

    public void sendData(byte[] data){
        //data为协议格式的数据
        if(udpClient != null){
            udpClient.sendData(data);
        }
    }
    @Override
    public void onRespond(){
        if(!connected){
            if(timeoutHandler.hasMessages(1)){
                timeoutHandler.removeMessages(0);
                connected = true;
                if(natPending){
                    timeoutHandler.removeMessages(1);
                    broadcastSuccess();
                }
            }
        }
    }
    /**
     * The cast keeps the low 16 bits, so port 50000 becomes -15536 but is still sent as the same
     * two bytes. Success is broadcast here only if the respond came first; otherwise natPending
     * lets onRespond finish the handshake.
     */
    public void setProviderNatAddress(String ip, int port) {
        logger.debug("setProviderNatAddress--->" + ip + " -->"+port);
        if(udpClient != null){
            udpClient.setNatAddress(ip, (short)port);
        }
        if(connected){
            if(timeoutHandler.hasMessages(1)){
                timeoutHandler.removeMessages(1);
                broadcastSuccess();
            }
        }else{
            if(timeoutHandler.hasMessages(1)){
                natPending = true;
            }
        }
    }
    public void init(Context context){
        this.context = context;
        udpClient = new UdpClient();
        udpClient.setCallback(this);
    }
    public void connectServer(String serverIp) {
        if (TextUtils.isEmpty(serverIp)) {
            logger.error("Udp connectServer serverIp is empty");
            broadcastConnectFailed();
            return;
        }
        // Does nothing when init has not run. The id comes from DeviceIdUtils for the current user
        // held in CCHelperService.
        if (udpClient != null && context != null) {
            DeviceIdUtils utils = new DeviceIdUtils();
            String id = utils.generateDeviceId(context, CCHelperService.currentUserId);
            udpClient.connectServer(serverIp, id);
        }
    }
    /**
     * A failed provider check ends an open window with a connect_failed broadcast, while a success
     * changes nothing.
     */
    public void onProviderDetectResult(boolean success){
        logger.debug("provider udp detect result:"+success);
        if(!success){
            if(timeoutHandler.hasMessages(1)){
                timeoutHandler.removeMessages(1);
                broadcastConnectFailed();
            }
        }
    }
    /**
     * Unlike reset, this also detaches the callback and drops the client and context, so init must
     * run again before the next connectServer.
     */
    public void release(){
        if(udpClient != null){
            udpClient.setCallback(null);
        }
        reset();
        context = null;
        udpClient = null;
    }
    /**
     * Cancels pending hellos and the timeout, stops receiving and closes the socket, but keeps the
     * client and its callback for a later connectServer.
     */
    public void reset(){
        dataListener = null;
        timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
        stopReceiveThread();
        if(udpClient != null){
            udpClient.disconnect();
        }
    }
}
