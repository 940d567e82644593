/*
 * Exchanges datagrams with a server on UDP port 21228 and reports the results through UdpCallback.
 * connectServer resolves the server, opens a DatagramSocket and starts a HandlerThread whose
 * SendHandler performs every send; sendServerHello and sendData only build packets and queue them.
 * Each receiveData call takes in one datagram, which is parsed by its 2-byte type and turned into
 * an event. Callbacks go through eventHandler, so they run on the thread that created this object,
 * while connectServer, disconnect and SendHandler share the instance lock that guards the socket.
 */
package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpClient {
    private DatagramSocket socket;
    private String clientId;
    private HandlerThread sendThread;
    private SendHandler sendHandler;
    private InetAddress serverAddress;
    /**
     * Holds the cached hello packet. connectServer clears it, so a new clientId is picked up on
     * the next send.
     */
    private byte[] serverHello;
    /**
     * Holds the 54-byte header that setNatAddress fills in and that sendData places at the front
     * of every packet.
     */
    private byte[] natPacket;
    private Logger2 logger = Logger2.getInstance();
    private UdpCallback callback;
    /**
     * disconnect sets this and a successful connectServer clears it, which lets event 2 reach
     * onSocketException only once per connection.
     */
    private boolean stopped = false;
    public interface UdpCallback{
        void onServerConnected();
        void onConnectFailed();
        void onData(byte[] data);
        void onSocketException();
        void onRespond();
    }
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the UdpClient, and that thread must have a Looper. Event codes: 0 connected, 1
     * connect failed, 2 socket error, 3 data in msg.obj, 4 server respond.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (callback != null) {
                        callback.onServerConnected();
                    }
                    break;
                case 1:
                    if (callback != null) {
                        callback.onConnectFailed();
                    }
                    break;
                case 2:
                    // Setting stopped here keeps repeated send or receive failures from raising
                    // onSocketException more than once.
                    if (callback != null && !stopped) {
                        stopped = true;
                        callback.onSocketException();
                    }
                    break;
                case 3:
                    if (callback != null) {
                        callback.onData((byte[]) msg.obj);
                    }
                    break;
                case 4:
                    if (callback != null) {
                        callback.onRespond();
                    }
                    break;
            }
        }
    };

    private void postEvent(int what) {
        eventHandler.obtainMessage(what).sendToTarget();
    }

    /**
     * Ignores datagrams shorter than 2 bytes and any type other than 0x80 and 513. Type 0x80
     * carries a 4-byte length and then that many payload bytes, and the length is accepted only if
     * it fits what was received; with 20 bytes received, the payload starts at offset 6 and may be
     * at most 14 bytes long.
     */
    private void handlePacket(DatagramPacket receivedPacket) {
        int recvLen = receivedPacket.getLength();
        if (recvLen > 1) {
            byte[] data = receivedPacket.getData();
            byte[] type = new byte[2];
            System.arraycopy(data, 0, type, 0, 2);
            DeviceIdUtils utils = new DeviceIdUtils();
            short cmd = utils.bytesToShort(type, 0);
            switch (cmd) {
                case 0x80:
                    byte[] typeLen = new byte[4];
                    int pos = 2;
                    if (pos + typeLen.length <= recvLen) {
                        System.arraycopy(data, pos, typeLen, 0, typeLen.length);
                        int len = utils.bytesToInt(typeLen, 0);
                        pos += typeLen.length;
                        if (len >= 0 && len <= recvLen - pos) {
                            byte[] sdp = new byte[len];
                            System.arraycopy(data, pos, sdp, 0, len);
                            postData(sdp);
                        }
                    }
                    break;
                // Type 513 is logged as the server respond and raises event 4; nothing else in the
                // packet is read.
                case 513:
                    logger.debug("TYPE_SERVER_UDP_RESPOND");
                    postEvent(4);
                    break;
            }
        }
    }

    /**
     * The packet is dropped when no send thread exists, that is before connectServer or after
     * disconnect.
     */
    private void sendPacket(DatagramPacket packet) {
        if (sendHandler != null) {
            Message objMessage = sendHandler.obtainMessage();
            objMessage.obj = packet;
            objMessage.sendToTarget();
        }
    }
    private void postData(byte[] data) {
        //byte[] data为协议格式的数据
        Message objMessage = eventHandler.obtainMessage(3);
        objMessage.obj = data;
        objMessage.sendToTarget();
    }
    public void setCallback(UdpCallback callback){
        if(this.callback != callback){
            this.callback = callback;
        }
    }
    // layout: type(2) flag(1) address(49) port(2)
    public void setNatAddress(final String ip,final short port){
        if(natPacket == null){
            natPacket = new byte[2+1+49+2];
        }
        byte[] type;
        byte flag = 0x00;
        int pos = 0;
        short cmd = 176;
        DeviceIdUtils utils = new DeviceIdUtils();
        type = utils.shortToBytes(cmd);
        System.arraycopy(type,0,natPacket,pos,2);
        pos +=2;
        natPacket[pos] = flag;
        pos +=1;
        String sip = ip.trim()+"%";
        byte[] nat = utils.getPaddedBytes(sip, 49);
        System.arraycopy(nat,0,natPacket,pos,49);
        pos += 49;
        byte[] aa = utils.shortToBytes(port);
        System.arraycopy(aa,0,natPacket,pos,2);
    }
    /**
     * Frames data as the 54-byte NAT header, type 128, a 4-byte length and then the data, inside a
     * 1024-byte buffer. The packet length counts only the bytes written, so 100 data bytes give a
     * 160-byte packet. setNatAddress must have run first, and data longer than 964 bytes does not
     * fit.
     */
    public void sendData(byte[] data){
        if(data == null || data.length == 0){
            return;
        }
        int pos = 0;
        byte[] type;
        short cmd = 128;
        DeviceIdUtils utils = new DeviceIdUtils();
        int dataLen = data.length;
        byte[] aa = new byte[1024];
        System.arraycopy(natPacket,0,aa,pos,natPacket.length);
        pos +=natPacket.length;
        type = utils.shortToBytes(cmd);
        System.arraycopy(type,0,aa,pos,2);
        pos +=2;
        byte[] lenByte = utils.intToBytes(dataLen);
        System.arraycopy(lenByte,0,aa,pos,4);
        pos +=4;
        System.arraycopy(data,0,aa,pos,dataLen);
        pos +=dataLen;
        DatagramPacket tmpPacket = new DatagramPacket(aa, pos,serverAddress,21228);
        sendPacket(tmpPacket);
    }
    // receive data
    public void receiveData(){
        logger.debug("receiveCommand");
        DatagramSocket s = socket;
        if (s == null || s.isClosed()) {
            logger.debug(("Socket is null or closed"));
            return;
        }
        byte data[] = new byte[65507];
        DatagramPacket receivedPacket = new DatagramPacket(data, data.length);
        try {
            // Blocks until a datagram arrives. When disconnect closes the socket, the wait ends
            // with an exception, which is not reported because that socket is closed.
            s.receive(receivedPacket);
            handlePacket(receivedPacket);
            receivedPacket.setLength(data.length);
        } catch (IOException e) {
            logger.error(""+e.getMessage());
            if (!s.isClosed()) {
                postEvent(2);
            }
        }
    }
    public void sendServerHello(){
        logger.debug("sendServerHello");
        // Built on the first call after each connect. Later calls resend the same 34 bytes: type 512, then
        // clientId padded to 32.
        if (serverHello == null) {
            serverHello = new byte[2 + 32];
            int pos = 0;

            DeviceIdUtils utils = new DeviceIdUtils();
            short type = 512;
            System.arraycopy(utils.shortToBytes(type), 0, serverHello, pos, 2);
            pos += 2;
            System.arraycopy(utils.getPaddedBytes(clientId, 32), 0, serverHello, pos, 32);
        }
        // The hello goes to port 21228 through the send thread, like every other packet.
        DatagramPacket hello = new DatagramPacket(serverHello, serverHello.length,
                serverAddress, 21228);
        sendPacket(hello);
    }

    /**
     * disconnect sets stopped, which is cleared again only after the address and id pass their
     * checks. An invalid ip or an empty id returns with no event and leaves stopped true. A
     * resolution or socket failure posts event 1, and success posts event 0.
     */
    public void connectServer(final String serverIp, final String id) {
        synchronized (this) {
            logger.debug("connectServer: serverIp=" + serverIp + " id=" + id);
            stopped = false;
            disconnect();
            DeviceIdUtils utils = new DeviceIdUtils();
            if (TextUtils.isEmpty(serverIp) || !utils.isValidIpv4(serverIp)) {
                logger.error("Ip address is invalid!");
                return;
            }
            if (TextUtils.isEmpty(id)) {
                logger.error("id is empty!");
                return;
            }
            stopped = false;
            clientId = id;
            serverHello = null;
            try {
                serverAddress = InetAddress.getByName(serverIp);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                logger.debug("" + e1.getMessage());
                postEvent(1);
                return;
            }
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                logger.debug("" + e.getMessage());
                postEvent(1);
                return;
            }
            // disconnect has just cleared sendThread, so each connect starts a fresh send thread.
            if (sendThread == null) {
                sendThread = new HandlerThread("udp_send_thread");
                sendThread.start();
                sendHandler = new SendHandler(sendThread.getLooper());
            }
            postEvent(0);
        }
    }
    /**
     * Every step checks for null first, so calling this again once everything is released does
     * nothing more.
     */
    public void disconnect() {
        synchronized(this) {
            stopped = true;
            if (sendThread != null) {
                sendThread.quit();
                sendThread = null;
            }
            sendHandler = null;
            if(socket != null){
                socket.disconnect();
                socket.close();
                socket = null;
            }
        }
    }
    private class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Holds the instance lock, so disconnect cannot close the socket during a send. A send
            // failure raises event 2.
            synchronized (UdpClient.this) {
                DatagramPacket output = (DatagramPacket) msg.obj;
                if (output == null) {
                    logger.error("output is null");
                    return;
                }

                if (socket == null) {
                    logger.error("mSocket is null");
                    return;
                }
                try {
                    socket.send(output);
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("" + e.getMessage());
                    postEvent(2);
                }
            }
        }
    }
}
