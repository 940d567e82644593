package com.zalnolio.cloudcc;

import android.content.Context;

public interface ConnectionController {
	void attach(Context context);
	void detach();
	
	
	void setCallback(ClientCallback callback);
	
	/**
	 * 该连接过程分为两个步骤：
	 * 
	 * 1、向服务器查询Broker地址，
	 * 
	 * 2、查询到成功后，就连接到Broker服务器。
	 * 
	 * @param userId
	 *            用户ID
	 */
	void startConnect(String userId);

	/**
	 * 连接Broker服务器。
	 * 
	 * 该连接过程直接使用用户指定的ip地址和端口号，不需要从服务器上查询地址和端口号。
	 * 
	 * @param ip
	 *            服务器地址，字符串
	 * @param port
	 *            服务器端口
	 * @param userId
	 *            用户登录信息字符串
	 */
	void connectWithPort(String ip, int port, String userId);
	
	/**
	 * 使用默认端口8080连接指定地址的Broker服务器。
	 * 
	 * @param ip
	 *            服务器地址，字符串
	 * @param userId
	 *            用户登录信息字符串
	 */
	void connectDefaultPort(String ip, String userId);
	
	void setSoftInputStatus(boolean shown);
	
	void stop();

}
