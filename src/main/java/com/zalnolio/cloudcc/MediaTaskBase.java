/*
 * Shared base for media tasks that hold a socket client, a receive thread and a frame listener.
 * stop clears the listener first, then asks the thread to stop and drops it, then closes the
 * socket.
 */
package com.zalnolio.cloudcc;

import android.content.Context;

import com.zalnolio.cloudcc.thread.ReceiveThread;

/**
 * <p>
 * 文件描述：任务基类
 * <p>
 */
public abstract class MediaTaskBase {

	/**
	 * 数据发送与接收控制
	 */
	protected SocketClient task;

	/**
	 * 数据接收线程
	 */
	protected ReceiveThread thread;

	/**
	 * 数据监听器
	 */
	protected FrameListener listener;

	/**
	 * Client运行上下文
	 */
	protected Context context;

	/**
	 * 记录器
	 */
	protected Logger2 logger = Logger2.getInstance();

	/**
	 * 停止接收线程
	 */
	protected void stopThread() {
		// Asks for a stop only when the thread is still running and has not been asked already;
		// the reference is dropped either way.
		if (thread != null && thread.isAlive() && !thread.isStopRequested()) {
			thread.requestStop();
		}
		thread = null;
	}

	/**
	 * 停止处理数据
	 */
	public void stop() {
		this.listener = null;
		stopThread();
		if (task != null) {
			task.close();
		}
	}

	/**
	 * 设置数据监听
	 * 
	 * @param listener
	 *            数据监听实体
	 */
	public void setListener(FrameListener listener) {
		this.listener = listener;
	}
}
