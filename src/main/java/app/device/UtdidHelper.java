/*
 * getAid and fetchAid pass the app key, the app name and the getUtdid value for the context to the
 * same context-bound helper; getAid returns its result, while fetchAid hands over a callback
 * instead.
 */
package app.device;

import android.content.Context;

public class UtdidHelper {

    public static String getAid(String appKey, String appName, Context context) {
        return com.ta.utdid2.aid.a_2.b(context)
                .c(appKey, appName, getUtdid(context));
    }

    public static void fetchAid(String appKey, String appName, Context context, AidCallback callback) {
        com.ta.utdid2.aid.a_2.b(context)
                .d(appKey, appName, getUtdid(context), callback);
    }

    public static String getUtdid(Context context) {
        return com.ta.utdid2.device.c_2.a(context);
    }
}
