package com.yuntongxun.ecsdk.core.util;

import android.os.Build;

/**
 * What the device's platform offers the SDK core.
 */
public class SupportUtil {

    /**
     * The platform's echo canceller, gain control and noise suppressor (android.media.audiofx)
     * came with API 16.
     */
    public static boolean isAudioPreProcessSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
