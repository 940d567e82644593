package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

import java.io.IOException;

/**
 * <p>
 * 文件描述：数据接收线程
 * <p>
 * Reads one message after another from a connected client until a stop is asked or the connection
 * breaks. A read error has already been reported by the client when the loop ends.
 */
public class ReceiveThread extends Thread {

	private final SocketClient client;

	private volatile boolean stopRequested = false;

	public ReceiveThread(SocketClient client) {
		this.client = client;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				client.receiveCommand();
			} catch (IOException e) {
				return;
			}
		}
	}
}
