// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: voice and video calls.
// The other side of a call is played by the stand-in: an outgoing call rings and is answered, and
// StandInPeer places incoming calls. No media is carried.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ECVoIPCallManager {
    public enum CallType {
        VOICE, VIDEO
    }

    public enum ECCallState {
        ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_FAILED, ECCALL_RELEASED
    }

    public static class VoIPCall {
        public String callId;
        public ECCallState callState;
        public int reason;
    }

    public interface OnVoIPListener {
        void onCallEvents(VoIPCall call);

        void onVideoRatioChanged(VideoRatio ratio);

        void onSwitchCallMediaTypeRequest(String callId, CallType type);

        void onSwitchCallMediaTypeResponse(String callId, CallType type);

        void onDtmfReceived(String callId, char dtmf);
    }

    /** How long the other side rings before it answers. */
    static final long RING_MILLIS = 1500;

    private OnVoIPListener listener;
    /** Calls in progress: call id to the other side's account. */
    private final Map<String, String> calls = new HashMap<String, String>();
    private int lastCallId;

    ECVoIPCallManager() {
    }

    public void setOnVoIPCallListener(OnVoIPListener listener) {
        this.listener = listener;
    }

    /** Returns the new call's id, or null when nobody is logged in or there is no one to call. */
    public String makeCall(CallType type, String callee) {
        if (ECDevice.getUserId() == null || TextUtils.isEmpty(callee)) {
            return null;
        }
        String callId = newCall(callee);
        event(callId, ECCallState.ECCALL_PROCEEDING, 0);
        event(callId, ECCallState.ECCALL_ALERTING, 0);
        eventLater(callId, ECCallState.ECCALL_ANSWERED, RING_MILLIS);
        return callId;
    }

    public void acceptCall(String callId) {
    }

    public void releaseCall(String callId) {
        calls.remove(callId);
    }

    public void rejectCall(String callId, int reason) {
        calls.remove(callId);
    }

    String newCall(String other) {
        String callId = "call" + (++lastCallId);
        calls.put(callId, other);
        return callId;
    }

    private void event(final String callId, final ECCallState state, final int reason) {
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                deliver(callId, state, reason);
            }
        });
    }

    private void eventLater(final String callId, final ECCallState state, long delayMillis) {
        ECDevice.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(callId, state, 0);
            }
        }, delayMillis);
    }

    private void deliver(String callId, ECCallState state, int reason) {
        // a call ended on this side hears nothing more from the other
        if (!calls.containsKey(callId) || listener == null) {
            return;
        }
        VoIPCall call = new VoIPCall();
        call.callId = callId;
        call.callState = state;
        call.reason = reason;
        listener.onCallEvents(call);
    }
}
