/*
 * Shows one long, centered toast at a time. A static field keeps the last toast, so each new call
 * cancels it before showing the next. The toast is built on the application context, so the static
 * field holds no reference to the caller's context.
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;

    public static void showToast(Context context, int resStr) {
        if (context == null) {
            return;
        }

        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), resStr,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
