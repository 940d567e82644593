/*
 * Maps the SDK's audio-processing enums onto the integer arguments of the native voice engine, and
 * maps them back. setAudioConfig turns an AudioType and AudioMode into a type ordinal plus a mode
 * offset. getAudioMode reverses that offset on the value the native layer reports. enableDefaults
 * applies echo cancellation in EC_Aecm mode and turns codec NACK on.
 */
package com.yuntongxun.ecsdk.core.audioconfig;

import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.core.jni.IVoIPNative;
import com.yuntongxun.ecsdk.core.log.Logger;

public class AudioConfig {
    private static final String TAG = Logger.getTag(AudioConfig.class);

    public static void enableDefaults() {
        setAudioConfig(ECVoIPSetupManager.AudioType.AUDIO_EC, true, ECVoIPSetupManager.AudioMode.EC_Aecm);
        IVoIPNative.setCodecNack(true, true);
    }

    public static boolean isSupported() {
        return (false);
    }

    //设置音频配置
    public static int setAudioConfig(ECVoIPSetupManager.AudioType audioType, boolean enabled, ECVoIPSetupManager.AudioMode mode) {
        if (audioType == null || mode == null) {
            Logger.errorFormat(TAG, "set audio config error AudioType %s , mode %s ", audioType, mode);
            return -1;
        }
        // The native layer expects EC modes relative to 5 and NS modes relative to 10
        int modeValue = mode.ordinal();
        // An EC request whose mode ordinal is below 5 falls back to EC_Aecm; for example, a mode
        // of ordinal 7 is sent as 7 - 5 = 2.
        if (audioType == ECVoIPSetupManager.AudioType.AUDIO_EC) {
            if (modeValue < 5) {
                modeValue = ECVoIPSetupManager.AudioMode.EC_Aecm.ordinal();
            } else {
                modeValue = mode.ordinal();
            }

            modeValue -= 5;
        } else if (audioType == ECVoIPSetupManager.AudioType.AUDIO_NS) {
            // An NS request whose ordinal is below 10 falls back to NS_VeryHighSuppression, and
            // ordinal 12 is sent as 2; any other type sends the raw ordinal.
            if (modeValue < 10) {
                modeValue = ECVoIPSetupManager.AudioMode.NS_VeryHighSuppression.ordinal();
            } else {
                modeValue = mode.ordinal();
            }

            modeValue -= 10;
        }
        int ret = IVoIPNative.setAudioConfigEnabled(audioType.ordinal(), enabled, modeValue);
        Logger.debug(TAG, "set audio config type %s , enable %b , mode %s , ret %d ", audioType, enabled, mode, ret);
        return ret;
    }

    //获取音频配置模式
    public static ECVoIPSetupManager.AudioMode getAudioMode(ECVoIPSetupManager.AudioType audioType) {
        int value = IVoIPNative.getAudioConfigMode(audioType.ordinal());
        ECVoIPSetupManager.AudioMode [] modes = ECVoIPSetupManager.AudioMode.values();
        // Adds back the offset removed in setAudioConfig, so a native EC value of 2 becomes
        // ordinal 7; the clamps below turn an out-of-range native value into the first or last
        // mode instead of throwing.
        if (audioType == ECVoIPSetupManager.AudioType.AUDIO_EC) {
            value += 5;
        } else if (audioType == ECVoIPSetupManager.AudioType.AUDIO_NS) {
            value += 10;
        }
        if (value < 0) {
            value = 0;
        }
        if (value >= modes.length) {
            value = modes.length - 1;
        }
        ECVoIPSetupManager.AudioMode mode = modes[value];
        Logger.debug(TAG, "form audio mode value %s ", mode);
        Logger.debug(TAG, "get audio config %s , mode %s ", audioType, mode);
        return mode;
    }
}
