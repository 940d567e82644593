package com.zalnolio.cloudcc.thread;

import android.content.Context;

import com.zalnolio.cloudcc.DeviceInfo;

/**
 * <p>
 * 文件描述：设备信息登记线程
 * <p>
 * Gathers the device record off the main thread, ready for the server to ask for it.
 */
public class AutoRegisterThread extends Thread {

	private final Context context;

	public AutoRegisterThread(Context context) {
		this.context = context;
		setName("auto_register_thread");
	}

	@Override
	public void run() {
		DeviceInfo.getInstance().collect(context);
	}
}
