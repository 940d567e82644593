package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

/**
 * <p>
 * 文件描述：服务端消息接收线程
 * <p>
 */
public class ServerReceiveThread extends ReceiveThread {

	public ServerReceiveThread(SocketClient client) {
		super(client);
		setName("server_receive_thread");
	}
}
