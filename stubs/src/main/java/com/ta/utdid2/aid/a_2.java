// Stand-in for the UTDID app-id SDK (com.ta.utdid2.aid), which no registry serves: the app id
// is a name-based UUID of the app key, app name and device id, so it is the same on every call.
package com.ta.utdid2.aid;

import android.content.Context;

import app.device.AidCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class a_2 {
    private static a_2 instance;

    public static synchronized a_2 b(Context context) {
        if (instance == null)
            instance = new a_2();
        return instance;
    }

    public String c(String appKey, String appName, String utdid) {
        return UUID.nameUUIDFromBytes((appKey + "|" + appName + "|" + utdid).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void d(String appKey, String appName, String utdid, AidCallback callback) {
        callback.onAid(c(appKey, appName, utdid));
    }
}
