/*
 * Attaches the platform echo canceller, automatic gain control and noise suppressor to an
 * AudioRecord's audio session, and switches on each one the device reports as available. init
 * returns false when the support check fails or the record is null, and true otherwise, even if no
 * effect could be enabled.
 */
package com.yuntongxun.ecsdk.core.audiopreprocess;

import android.media.AudioRecord;
import android.os.Build;

import com.yuntongxun.ecsdk.core.log.Logger;
import com.yuntongxun.ecsdk.core.util.SupportUtil;

public class AudioPreProcessor {

    private static final String TAG = Logger.getTag(AudioPreProcessor.class);

    // The last init's effects, held while its recording runs (an effect that is collected is
    // finalized and stops); the next init releases them.
    private static EchoCanceler canceler;
    private static AutoGainControl agc;
    private static NoiseSuppressorHelper noiseSuppressor;

    public static boolean init(AudioRecord audioRecord) {
        Logger.info(TAG, "[AudioPreProcess - init] The current SDK version number " + Build.VERSION.SDK_INT);
        if (SupportUtil.isAudioPreProcessSupported()) {

            if (audioRecord == null) {
                Logger.info(TAG, "[AudioPreProcess - init] AudioRecord is null");
                return false;
            }

            // Only canceler is tested because all three fields are assigned together, so a
            // previous init's effects are released before new ones replace them.
            if (canceler != null) {
                canceler.release();
                agc.release();
                noiseSuppressor.release();
            }
            canceler = new EchoCanceler(audioRecord);
            if (EchoCanceler.isAvailable()) {
                canceler.enable();
            }

            agc = new AutoGainControl(audioRecord);
            if (AutoGainControl.isAvailable()) {
                agc.enable();
            }

            noiseSuppressor = new NoiseSuppressorHelper(audioRecord);
            if (NoiseSuppressorHelper.isAvailable()) {
                noiseSuppressor.enable();
            }
            return true;
        } else {
            return false;
        }
    }
}
