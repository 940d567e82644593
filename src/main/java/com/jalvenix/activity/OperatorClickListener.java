/*
 * Handles a tap on an option row's operator label: it keeps that row's field item, label, range
 * divider and second field, opens the activity's operator picker, and passes an adapter so the
 * chosen operator decides whether the range views show.
 */
package com.jalvenix.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenix.content.ShenpiCustomItemContent;

class OperatorClickListener implements View.OnClickListener {

    final ExcelFilterActivity activity;
    final ShenpiCustomItemContent content;
    final TextView operatorView;
    final ImageView imageView;
    final EditText text;

    OperatorClickListener(ExcelFilterActivity activity, ShenpiCustomItemContent content, TextView containText, ImageView dividerView, EditText timeText) {
        this.activity = activity;
        this.content = content;
        this.operatorView = containText;
        this.imageView = dividerView;
        this.text = timeText;
    }

    @Override
    public void onClick(View view) {
        activity.showOperatorDialog(content, operatorView, new OperatorSelectAdapter(this));
    }
}
