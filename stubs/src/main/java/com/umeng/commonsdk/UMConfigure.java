// Stand-in for the Umeng analytics SDK set-up (com.umeng.commonsdk), which no registry serves.
// No analytics service is bundled: init only notes the app key and channel in the log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + appKey + " channel " + channel);
    }
}
