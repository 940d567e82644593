// Not part of the call SDK (com.yuntongxun.ecsdk, which no registry serves): the stand-in's other
// side. It calls the account logged in on this device, the way the SDK hands an incoming call to the
// app: through the PendingIntent set with ECDevice.setPendingIntent.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Intent;

public class StandInPeer {
    /** Returns the incoming call's id, or null when nobody is logged in here to take it. */
    public static String call(String caller, String nickname) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = ECDevice.getPendingIntent();
        ECVoIPCallManager callManager = ECDevice.getECVoIPCallManager();
        if (ECDevice.getUserId() == null || pendingIntent == null || callManager == null) {
            return null;
        }
        String callId = callManager.newCall(caller);
        Intent extras = new Intent();
        extras.putExtra("com.ccp.phone.callId", callId);
        extras.putExtra("com.ccp.phone.remote", new String[] {"nickname=" + nickname});
        pendingIntent.send(ECDevice.getContext(), 0, extras);
        return callId;
    }
}
