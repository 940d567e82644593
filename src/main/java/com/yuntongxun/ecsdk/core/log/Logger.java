package com.yuntongxun.ecsdk.core.log;

import android.util.Log;

/**
 * Log lines of the SDK core, tagged per class. The format methods take String.format patterns.
 */
public class Logger {

    public static String getTag(Class<?> cls) {
        return "ECSDK." + cls.getSimpleName();
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorFormat(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
