/*
 * Builds alert-dialog builders and inflates one-, two- and three-field text-entry views. Each
 * method checks the platform level with isHoneycombOrLater: on API 11 (Honeycomb) and later it
 * uses the Holo light theme and the dialog_* layouts, and below that the default theme and the
 * alert_dialog_* layouts.
 */
package com.jalvenix.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.valmedor.www.R;

public class DialogHelper {
    
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * TargetApi quiets the lint check on THEME_HOLO_LIGHT, which only runs after the runtime check
     * below passes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static AlertDialog.Builder createBuilder(Context context) {   
        if (DialogHelper.isHoneycombOrLater()) {
            return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    /**
     * Returns the themed builder with only the title set, so the caller still adds the body,
     * buttons and show call.
     */
    public static AlertDialog.Builder createTitledDialog(Context context, CharSequence title) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(context);
        builder.setTitle(title);
        return builder;
    }

    /**
     * Inflated with no parent, so the returned view can be handed to a dialog; the two- and
     * three-field methods below follow the same split.
     */
    public static View createTextEntryView(Activity activity) {
        if (DialogHelper.isHoneycombOrLater()) {
            return activity.getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
        } else {
            return activity.getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
        }
    }
    
    public static View createThreeTextEntryView(Activity activity) {
        if (DialogHelper.isHoneycombOrLater()) {
            return activity.getLayoutInflater().inflate(R.layout.dialog_three_text_entry, null);
        } else {
            return activity.getLayoutInflater().inflate(R.layout.alert_dialog_three_text_entry, null);
        }
    }
    
    public static View createTwoTextEntryView(Activity activity) {
        if (DialogHelper.isHoneycombOrLater()) {
            return activity.getLayoutInflater().inflate(R.layout.dialog_two_text_entry, null);
        } else {
            return activity.getLayoutInflater().inflate(R.layout.alert_dialog_two_text_entry, null);
        }
    }
}
