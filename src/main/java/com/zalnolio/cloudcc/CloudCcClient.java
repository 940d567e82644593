package com.zalnolio.cloudcc;

import android.content.Context;

/**
 * <p>文件描述：CloudCC客户端SDK
 *
 */

public class CloudCcClient {
	/**
	 * Single shared client. The core comes from Providers.getConfigProvider() when the client is
	 * first built.
	 */
	private static CloudCcClient instance;

	private ConnectionController core;
	
	/**
	 * 初始化
	 */
	private void initCore(){
		if (core == null) {
			ControllerFactory screenShareFactory = resolveCore();
			core = screenShareFactory.create();
		}
	}

	private CloudCcClient() {
		initCore();
	}

	public static CloudCcClient getInstance() {
		synchronized (CloudCcClient.class) {
			if (null == instance) {
				instance = new CloudCcClient();
			}
			return instance;
		}
	}

	/**
	 * 配置实现类
	 */
	private static synchronized ControllerFactory resolveCore(){
		return Providers.getConfigProvider();
	}


	/**
	 * 客户端初始化
	 * @param context
	 */
	void init(Context context) {
		core.attach(context);
	}
	/**
	 * 释放客户端资源
	 */
	void release(){
		core.detach();
	}
	
	/**
	 * 设置日志开关
	 * @param enabled
	 */
	public void setLogEnabled(boolean enabled){
		// The log switch is passed to the core's setSoftInputStatus.
		core.setSoftInputStatus(enabled);
	}


	/**
	 * 设置客户端处理接口
	 * @param listener 客户端处理接口
	 */
	public void setListener(ClientCallback listener) {
		core.setCallback(listener);
	}
	
	/**
	 * 设置服务器地址
	 * @param address 服务器地址
	 */
	public void setServer(String address) {
		// Setting the address immediately calls startConnect with it.
		core.startConnect(address);
	}
	

	/**
	 * 客户端连接
	 * @param address 服务器IP
	 * @param port 服务器端口
	 */
	public void connect(String address, int port, String enterpriseId) {
		// The enterprise id is passed through along with address and port.
		core.connectWithPort(address, port, enterpriseId);
	}


	/**
	 * 客户端登录
	 * @param name 验证用户名
	 * @param password 验证密码
	 */
	public void login(String name, String password){
		// Name and password go to connectDefaultPort.
		core.connectDefaultPort(name, password);
	}

	/**
	 * 释放客户端资源
	 */
	public void stop() {
		core.stop();
	}
}
