/*
 * Wraps the platform AcousticEchoCanceler for one AudioRecord's session, letting AudioPreProcessor
 * create, enable and release it with failures reported as false instead of exceptions.
 */
package com.yuntongxun.ecsdk.core.audiopreprocess;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

import com.yuntongxun.ecsdk.core.log.Logger;

public class EchoCanceler {

    private static final String TAG = Logger.getTag(EchoCanceler.class);

    private AcousticEchoCanceler canceler = null;


    /**
     * The record must be non-null, since its session id is read; when the device lacks echo
     * cancellation nothing is created and enable later returns false.
     */
    public EchoCanceler(AudioRecord audioRecord) {
        if (AcousticEchoCanceler.isAvailable()) {
            canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        }
    }

    /**
     * Frees the platform echo canceller; enable() then returns false.
     */
    public final void release() {
        if (canceler != null) {
            canceler.release();
            canceler = null;
        }
    }

    public static boolean isAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * Returns true only for AudioEffect.SUCCESS from setEnabled; other codes are logged, and any
     * thrown exception is caught, so callers never see an error.
     */
    public final boolean enable() {
        try {
            if (canceler != null) {
                int ret = canceler.setEnabled(true);
                if (ret == AudioEffect.SUCCESS) {
                    return true;
                } else {
                    Logger.info(TAG, "[setEnable] CCPAcousticEchoCanceler setEnable failed " + ret);
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "[setEnable] Enable Error " + e.getLocalizedMessage());
        }
        return false;
    }
}
