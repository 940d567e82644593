/*
 * Builds progress dialogs and text entry views. On API 11 and above it uses the holo light dialog
 * theme and the dialog_text_entry layout; below that it uses the plain constructor and the
 * alert_dialog_text_entry layout.
 */
package com.jalvenix.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.valmedor.www.R;

public class ProgressDialogs {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ProgressDialog createProgressDialog(Context context) {
        return !isApi11OrAbove() ? new ProgressDialog(context) : new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
    }

    @SuppressLint("InlinedApi")
    private static boolean isApi11OrAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Only sets the title; callers show the dialog and decide whether it can be cancelled.
     */
    public static ProgressDialog createTitledProgressDialog(Context context, String title) {
        ProgressDialog dialog = createProgressDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    @SuppressLint("InflateParams")
    public static View createTextEntryView(Activity activity) {
        return isApi11OrAbove()? activity.getLayoutInflater().inflate(R.layout.dialog_text_entry, null) :
            activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
    }

}
