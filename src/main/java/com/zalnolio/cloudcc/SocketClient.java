/*
 * Provides a TCP client base whose subclasses parse incoming messages and react to connection
 * state. connect validates an IPv4 address and opens the socket on an AsyncTask, then creates a
 * HandlerThread whose WriteHandler serializes outgoing byte arrays. Reading is pulled by callers
 * through receiveCommand, which hands the input stream to the subclass's readMessage.
 * onStateChanged reports 0 after a successful connect, 1 after a read or write failure and 2 when
 * connecting fails, and close shares the instance lock with the write path.
 */
package com.zalnolio.cloudcc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceIdUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public abstract class SocketClient {
    protected Socket socket;
    protected DataOutputStream outputStream;
    protected DataInputStream inputStream;
    protected Logger2 logger = Logger2.getInstance();
    protected boolean stopped = false;

    protected HandlerThread sendThread;
    protected WriteHandler writeHandler;

    /**
     * This may be called on the connect task's thread, on the send thread or on whichever thread
     * calls receiveCommand, so implementations must handle calls from several threads.
     */
    protected abstract void onStateChanged(int state);
    protected abstract boolean readMessage(InputStream is) throws IOException;
    /**
     * Loops until exactly length bytes sit in buffer from index 0, because a single read may
     * return fewer; a length of 10 read as 4 and then 6 ends with offset 10. End of stream throws
     * instead of returning false, so the method only ever returns true. Locking on the stream
     * keeps two readers from interleaving the parts of one message.
     */
    protected boolean readFully(InputStream is, byte[] buffer, int length) throws IOException {
        synchronized(is) {
            int offset = 0;
            while (length > 0) {
                int read = is.read(buffer, offset, length);
                logger.debug(Thread.currentThread().getName() + ":read byte count->" + read);
                if (read == -1) {
                    throw new IOException("Socket connection is disconnected, return -1.");
                }
                length -= read;
                offset += read;
            }
            return true;
        }
    }
    /**
     * Reads one message per call through readMessage. A failure is reported as state 1 and then
     * rethrown, so the caller also sees it.
     */
    public void receiveCommand() throws IOException {
        logger.debug("Thread " + Thread.currentThread().getName() + " receiveCommand!");
        if (inputStream != null) {
            try {
                readMessage(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                onStateChanged(1);
                throw e;
            }
        }
    }
    /**
     * Skips a payload of unknown type: it reads a 4-byte length decoded by
     * DeviceIdUtils.bytesToInt, then discards that many bytes in 1024-byte chunks. A length of
     * 2500 gives two full chunks and a 452-byte remainder, and a zero or negative length skips
     * nothing.
     */
    protected void handleUnknownType(InputStream is) throws IOException {
        logger.debug(toString() + ": handle unknown type");
        if (is == null) {
            return;
        }
        byte[] header = new byte[4];
        if (!readFully(is, header, 4)) {
            return;
        }
        DeviceIdUtils utils = new DeviceIdUtils();
        int len = utils.bytesToInt(header, 0);
        if (len > 0) {
            int count = len / 1024;
            int remainder = len % 1024;
            byte[] temp = null;
            for (int i = 0; i < count; i++) {
                // The same scratch buffer is reused for every full chunk.
                if (temp == null) {
                    temp = new byte[1024];
                }
                if (!readFully(is, temp, temp.length)) {
                    return;
                }
            }
            if (remainder > 0) {
                byte[] data = new byte[remainder];
                readFully(is, data, data.length);
            }
        }
    }

    /**
     * Runs off the main thread because Socket.connect blocks. The params are the host and the
     * port, the port passed as a string.
     */
    private class ConnectTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... params) {
            String host = params[0];
            int port = Integer.valueOf(params[1]);
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            try {
                socket.setTcpNoDelay(true);
            } catch (SocketException e) {
                e.printStackTrace();
                logger.error("" + e.getMessage());
            }
            //创建连接
            try {
                // Gives up after 5000 ms. The failure is reported as state 2, and both streams
                // stay unset.
                socket.connect(socketAddress, 5000);
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                onStateChanged(2);
                return null;
            }
            stopped = false;
            // The send thread is created once and kept across reconnects. Only close clears it,
            // and then the next connect builds a new one.
            if(sendThread == null){
                sendThread = new HandlerThread("udp_send_thread");
                sendThread.start();
                writeHandler = new WriteHandler(sendThread.getLooper());
            }
            onStateChanged(0);
            logger.debug(SocketClient.this.toString() + ":connect Success!");
            return null;
        }

    }


    public void connect(final String serverIp, final int port) {
        DeviceIdUtils utils = new DeviceIdUtils();
        if (TextUtils.isEmpty(serverIp) || !utils.isValidIpv4(serverIp)) {
            logger.error("Ip address is invalid!");
            return;
        }
        logger.debug("start connect task");
        stopped = false;
        ConnectTask task = new ConnectTask();
        task.execute(serverIp, String.valueOf(port));
    }
    /**
     * Queues data for the send thread. Before a connect, or after close, there is no handler and
     * the data is dropped.
     */
    protected void sendMessageBySocket(byte[] data){
        logger.debug("sendMessageBySocket func");
        if(writeHandler != null){
            Message message = writeHandler.obtainMessage();
            message.obj = data;
            message.sendToTarget();
        }
    }
    /**
     * Quitting the send thread discards queued writes that have not yet been handled. The socket
     * and both streams are then closed and cleared, so receiveCommand and the write handler find
     * null and do nothing.
     */
    public void close() {
        synchronized(this) {
            stopped = true;
            if (sendThread != null) {
                sendThread.quit();
                sendThread = null;
            }
            writeHandler = null;
            try {
                if (socket != null) {
                    socket.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            outputStream = null;
            inputStream = null;
        }
    }
    protected class WriteHandler extends Handler{
        public WriteHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Uses the same lock as close, so the stream cannot be closed between the null check
            // and the write.
            synchronized (SocketClient.this) {
                byte[] data = (byte[]) msg.obj;
                if (outputStream == null || data == null || data.length == 0) {
                    return;
                }
                try {
                    logger.debug(getClass().getName() + ":sendMessageBySocket");
                    if (outputStream != null) {
                        outputStream.write(data);
                        outputStream.flush();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("send message exception.");
                    // A failed write reports state 1 from the send thread.
                    onStateChanged(1);
                }
            }
        }
    }
}
