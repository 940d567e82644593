// Stand-in for philer.helpers.LogUtils (a logging helper that no registry serves): writes to the
// platform log.
package philer.helpers;

import android.util.Log;

public class LogUtils {
    public static void log(String message) {
        Log.d("LogUtils", message);
    }
}
