package com.zalnolio.cloudcc;

/**
 * <p>
 * 文件描述：客户端处理接口
 * <p>
 * How a connection started through CloudCcClient goes. ConnectionManager reports to it on the
 * thread that built the client.
 */
public interface ClientCallback {

	/**
	 * The broker was found and the connection to it has started.
	 */
	void onSocketLinked();

	/**
	 * The user chose to wait for a provider.
	 */
	void onLocalAddressObtained();

	/**
	 * The connection was stopped, by the user or because the provider left.
	 */
	void onP2pConnected();

	/**
	 * Finding or reaching the broker failed: 3 invalid address, 4 invalid port, 5 broker query
	 * failed, 0 refused by the broker, 1 broker connection lost, 2 broker not reachable.
	 */
	void onRemoteCallStatus(int error);

	/**
	 * The server connection failed: 0 not reachable, 2 lost, 3 invalid address.
	 */
	void onMonitorStatus(int error);

	/**
	 * The login to the server: 0 refused, 1 logged in, 2 server busy, 3 provider connected, 4 a
	 * connection is already running, 5 authentication failed, 6 other error.
	 */
	void onPeerCallStatus(int status);
}
