/*
 * Wraps the platform AutomaticGainControl for one AudioRecord's session, giving AudioPreProcessor
 * a create, enable and release cycle that reports failure as false rather than throwing.
 */
package com.yuntongxun.ecsdk.core.audiopreprocess;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;

import com.yuntongxun.ecsdk.core.log.Logger;

public class AutoGainControl {

    private static final String TAG = Logger.getTag(AutoGainControl.class);

    private AutomaticGainControl gainControl = null;

    /**
     * Needs a non-null record, which AudioPreProcessor checks first; on a device without the
     * effect the field stays null and enable returns false.
     */
    public AutoGainControl(AudioRecord audioRecord) {
        if (AutomaticGainControl.isAvailable()) {
            gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
        }
    }

    /**
     * Frees the platform gain control; enable() then returns false.
     */
    public final void release() {
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }
    }

    public static boolean isAvailable() {
        return AutomaticGainControl.isAvailable();
    }

    /**
     * True only when setEnabled reports AudioEffect.SUCCESS; an error code is logged at info
     * level, and any exception is caught and logged, both giving false.
     */
    public final boolean enable() {
        try {
            if (gainControl != null) {
                int ret = gainControl.setEnabled(true);
                if (ret == AudioEffect.SUCCESS) {
                    return true;
                } else {
                    Logger.info(TAG, "[setEnable] CCPAutomaticGainControl setEnable failed " + ret);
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
