/*
 * Wraps the platform NoiseSuppressor bound to one AudioRecord's session, so AudioPreProcessor can
 * create it, enable it and later release it, with enable failures folded into a false result.
 */
package com.yuntongxun.ecsdk.core.audiopreprocess;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

import com.yuntongxun.ecsdk.core.log.Logger;

public class NoiseSuppressorHelper {

    private static final String TAG = Logger.getTag(NoiseSuppressorHelper.class);

    private NoiseSuppressor suppressor = null;

    /**
     * Reads the session id, so the record must not be null; without a device noise suppressor the
     * field stays null and enable answers false.
     */
    public NoiseSuppressorHelper(AudioRecord audioRecord) {

        if (NoiseSuppressor.isAvailable()) {
            suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        }

    }

    /**
     * Frees the platform noise suppressor; enable() then returns false.
     */
    public final void release() {
        if (suppressor != null) {
            suppressor.release();
            suppressor = null;
        }
    }

    public static boolean isAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    /**
     * Succeeds only when setEnabled returns AudioEffect.SUCCESS; a failing code is logged at info
     * level, and an exception is caught and logged as an error, both ending in false.
     */
    public final boolean enable() {
        try {
            if (suppressor != null) {
                int ret = suppressor.setEnabled(true);
                if (ret == AudioEffect.SUCCESS) {
                    return true;
                } else {
                    Logger.info(TAG, "[CCPNoiseSuppressor - setEnable] CCPNoiseSuppressor setEnable failed " + ret);
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "[CCPNoiseSuppressor - setEnable] Enable Error " + e.getLocalizedMessage());
        }
        return false;
    }
}
