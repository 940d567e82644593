// Stand-in for the call SDK's native VoIP engine (com.yuntongxun.ecsdk.core.jni, a JNI library that no
// registry serves). There is no engine: the audio settings it is given are kept and read back; codec
// NACK, which only a media stream would use, is not kept.
package com.yuntongxun.ecsdk.core.jni;

import java.util.HashMap;
import java.util.Map;

public class IVoIPNative {
    private static final Map<Integer, Integer> audioModes = new HashMap<Integer, Integer>();
    public static void setCodecNack(boolean audio, boolean video) {
    }

    public static synchronized int setAudioConfigEnabled(int type, boolean enabled, int mode) {
        if (enabled) {
            audioModes.put(type, mode);
        } else {
            audioModes.remove(type);
        }
        return 0;
    }

    public static synchronized int getAudioConfigMode(int type) {
        Integer mode = audioModes.get(type);
        return mode == null ? 0 : mode;
    }
}
