package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

/**
 * <p>
 * 文件描述：坐席端消息接收线程
 * <p>
 */
public class ProviderReceiveThread extends ReceiveThread {

	public ProviderReceiveThread(SocketClient client) {
		super(client);
		setName("provider_receive_thread");
	}
}
