package com.yuntongxun.ecsdk.core.audiopreprocess;

import android.media.AudioRecord;
import android.os.Build;

import com.yuntongxun.ecsdk.core.log.Logger;
import com.yuntongxun.ecsdk.core.util.SupportUtil;

public class AudioPreProcessor {

    private static final String TAG = Logger.getTag(AudioPreProcessor.class);

    /**
     * Returns false when preprocessing is unsupported or audioRecord is null. Otherwise returns
     * true, even if no effect could be enabled, because the enable() results are ignored.
     */
    public static boolean init(AudioRecord audioRecord) {
        Logger.info(TAG, "[AudioPreProcess - init] The current SDK version number " + Build.VERSION.SDK_INT);
        if (SupportUtil.isAudioPreProcessSupported()) {

            if (audioRecord == null) {
                Logger.info(TAG, "[AudioPreProcess - init] AudioRecord is null");
                return false;
            }

            // Each wrapper is built before its availability check. Its constructor checks
            // availability itself and leaves the effect unset when it is absent.
            EchoCanceler canceler = new EchoCanceler(audioRecord);
            if (EchoCanceler.isAvailable()) {
                canceler.enable();
            }

            AutoGainControl agc = new AutoGainControl(audioRecord);
            if (AutoGainControl.isAvailable()) {
                agc.enable();
            }

            NoiseSuppressorHelper noiseSuppressor = new NoiseSuppressorHelper(audioRecord);
            if (NoiseSuppressorHelper.isAvailable()) {
                noiseSuppressor.enable();
            }
            return true;
        } else {
            return false;
        }
    }
}
