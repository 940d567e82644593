package com.zalnolio.cloudcc;

import android.util.Log;

/**
 * <p>
 * 文件描述：SDK日志
 * <p>
 * One log for the whole SDK under the tag CloudCC. SdkFacade.setLogEnabled switches the debug,
 * info and verbose lines; errors are always written. d, e and f are the short forms of debug and
 * error.
 */
public class Logger2 {

	private static final String TAG = "CloudCC";

	private static Logger2 instance;

	private boolean enabled = true;

	private Logger2() {
	}

	public static Logger2 getInstance() {
		synchronized (Logger2.class) {
			if (instance == null) {
				instance = new Logger2();
			}
			return instance;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void verbose(String msg) {
		if (enabled) {
			Log.v(TAG, msg);
		}
	}

	public void debug(String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

	public void info(String msg) {
		if (enabled) {
			Log.i(TAG, msg);
		}
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}

	public void d(String msg) {
		debug(msg);
	}

	public void e(String msg) {
		error(msg);
	}

	public void f(String msg) {
		error(msg);
	}
}
