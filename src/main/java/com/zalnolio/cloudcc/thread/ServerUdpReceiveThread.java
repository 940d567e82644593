package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.UdpClient;

/**
 * <p>
 * 文件描述：服务端UDP接收线程
 * <p>
 * Receives one datagram after another until a stop is asked; closing the client's socket ends a
 * receive that waits.
 */
public class ServerUdpReceiveThread extends Thread {

	private final UdpClient client;

	private volatile boolean stopRequested = false;

	public ServerUdpReceiveThread(UdpClient client) {
		this.client = client;
		setName("server_udp_receive_thread");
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
			client.receiveData();
		}
	}
}
