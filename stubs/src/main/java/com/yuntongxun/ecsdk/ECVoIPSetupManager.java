// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: call settings. Speaker
// and microphone go to the device's AudioManager and audio processing to the SDK core in the tree;
// ring tones, video views and the caller's details are not used, as no media is carried.
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceView;

import com.yuntongxun.ecsdk.core.audioconfig.AudioConfig;
import com.yuntongxun.ecsdk.voip.video.ECCaptureView;

public class ECVoIPSetupManager {
    public enum AudioType {
        AUDIO_AGC, AUDIO_EC, AUDIO_NS
    }

    /** Gain-control modes, then echo-cancelling modes from ordinal 5, then noise suppression from 10. */
    public enum AudioMode {
        AGC_Unchanged, AGC_Default, AGC_AdaptiveAnalog, AGC_AdaptiveDigital, AGC_FixedDigital,
        EC_Unchanged, EC_Default, EC_Conference, EC_Aec, EC_Aecm,
        NS_Unchanged, NS_Default, NS_Conference, NS_LowSuppression, NS_ModerateSuppression,
        NS_HighSuppression, NS_VeryHighSuppression
    }

    ECVoIPSetupManager() {
    }

    private AudioManager audioManager() {
        return (AudioManager) ECDevice.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setInComingRingUrl(boolean enabled, String url) {
    }

    public void setOutGoingRingUrl(boolean enabled, String url) {
    }

    public void setBusyRingTone(boolean enabled, String url) {
    }

    public int setAudioConfigEnabled(AudioType type, boolean enabled, AudioMode mode) {
        return AudioConfig.setAudioConfig(type, enabled, mode);
    }

    public void enableLoudSpeaker(boolean enabled) {
        audioManager().setSpeakerphoneOn(enabled);
    }

    public void setMute(boolean mute) {
        audioManager().setMicrophoneMute(mute);
    }

    public boolean getMuteStatus() {
        return audioManager().isMicrophoneMute();
    }

    public void setVideoView(SurfaceView remote, ECCaptureView local) {
    }

    public void setVideoView(ECCaptureView local) {
    }

    public void setVoIPCallUserInfo(VoIPCallUserInfo info) {
    }

    /** The device's cameras by id; their capture sizes are not read, as no video is captured. */
    public CameraInfo[] getCameraInfos() {
        CameraInfo[] infos = new CameraInfo[Camera.getNumberOfCameras()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new CameraInfo();
            infos[i].index = i;
            infos[i].caps = new CameraCapability[0];
        }
        return infos;
    }
}
