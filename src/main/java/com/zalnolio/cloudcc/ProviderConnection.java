/*
 * Speaks a framed binary protocol to a provider over the SocketClient base class and relays events
 * to a single ProviderListener. Each frame starts with a 2-byte type, and voice frames then carry
 * a 4-byte length followed by that many audio bytes. readMessage decodes incoming frames. Every
 * state change and every voice chunk is posted as a Handler message whose what value picks the
 * callback, so callbacks run on the handler's looper thread rather than the reading thread.
 * sendVoiceData builds outgoing voice frames with the same layout.
 */
package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;

import java.io.IOException;
import java.io.InputStream;

public class ProviderConnection extends SocketClient {

    private ProviderListener listener;
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // State codes: 0 connecting, 1 disconnected, 2 connect failed, 3 connected, 4 voice
            // data.
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onConnecting();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                    break;
                case 1:
                    if (listener != null) {
                        // A disconnect is reported only while stopped is false.
                        if (!stopped) {
                            listener.onDisconnected();
                        }
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onConnected();
                    }
                    break;
                case 4:
                    if (listener != null) {
                        listener.onVoiceData((byte[]) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStateChanged(int state) {
        // Posting instead of calling the listener directly moves the callback off the calling
        // thread.
        handler.obtainMessage(state).sendToTarget();
    }

    @Override
    protected boolean readMessage(InputStream inputStream) throws IOException {
        // Locking the stream keeps a frame's header and body from interleaving with another reader
        // of the same stream.
        synchronized (inputStream) {
            logger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            byte[] type = new byte[2];
            byte[] datalen = new byte[4];
            if (!readFully(inputStream, type, 2))
                return false;
            DeviceIdUtils getByts = new DeviceIdUtils();
            short fType = getByts.bytesToShort(type, 0);
            logger.d("Incoming ProviderMessage Type is:" + fType);
            switch (fType) {
                case 128:
                    logger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
                    if (!readFully(inputStream, datalen, 4))
                        return false;
                    int dataLength = getByts.bytesToInt(datalen, 0);
                    // A negative length is rejected before allocation; a zero length passes and
                    // delivers an empty array.
                    if (dataLength < 0) {
                        logger.f("Receive Provider Message Length Error:" + dataLength);
                        return false;
                    }
                    byte[] data = new byte[dataLength];
                    if (!readFully(inputStream, data, dataLength))
                        return false;
                    notifyVoiceData(data);
                    break;
                case 171:
                    logger.d("TYPE_TCP_P2P_PROVIDER_RESPOND");
                    // The respond frame has no body and becomes state 3, which reaches the
                    // listener as onConnected.
                    onStateChanged(3);
                    break;
                default:
                    logger.f("Receive Provider Message Type Error:" + fType);
                    handleUnknownType(inputStream);
            }
            // Unknown types still return true, so reading continues; only short reads and bad
            // lengths return false.
            return true;
        }
    }

    private void notifyVoiceData(byte[] data) {
        Message message = handler.obtainMessage(4);
        // The array read from the stream is handed over as it is, without a copy.
        message.obj = data;
        message.sendToTarget();
    }

    public void setListener(ProviderListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public void sendVoiceData(byte[] data) {
        // Null or empty audio sends nothing.
        if (data == null || data.length == 0) {
            return;
        }
        int length = data.length;
        // header: 2-byte type followed by 4-byte big-endian length
        byte[] data2 = new byte[6 + length];
        // Bytes 0 and 1 hold the frame type and bytes 2 to 5 the length, most significant byte
        // first, so a 300-byte chunk gives 0, 0, 1, 44, and the audio starts at offset 6.
        data2[0] = 0;
        data2[1] = -128;
        data2[2] = (byte) (length >> 24);
        data2[3] = (byte) (length >> 16);
        data2[4] = (byte) (length >> 8);
        data2[5] = (byte) length;
        System.arraycopy(data, 0, data2, 6, length);
        sendMessageBySocket(data2);
    }

    public interface ProviderListener {

        void onConnecting();

        void onConnectFailed();

        void onDisconnected();

        void onConnected();

        void onVoiceData(byte[] data);
    }
}
