/*
 * Lets the user build a task duration in minutes, starting from the value passed in. Six shortcut
 * cells add fixed amounts to the running total, and tapping the root area opens an hour and minute
 * wheel picker whose result replaces the total. Each change refreshes the "已用时" text. Only the
 * confirm button hands the final total to the listener, after closing the dialog; cancel, back and
 * outside taps close it without a callback.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.valmedor.www.R;

/**
 * 设置任务耗时对话框
 */
public class SetJobLastTimeDialog extends Dialog {

    /**
     * ownerActivity and activity both hold the Activity passed to the constructor; the picker is
     * built on ownerActivity.
     */
    private Activity ownerActivity;
    /** 设置过的时间（分钟） */
    private int durationMinutes;
    private OnDurationSetListener listener;

    private Activity activity;
    private Window window = null;
    private LinearLayout allRoot;
    private TextView timeText;
    private LinearLayout cancelButton;
    private LinearLayout confirmButton;
    /**
     * Order matters: the switch below maps indices 0 to 5 to 10, 30, 60, 120, 300 and 480 minutes.
     */
    private LinearLayout[] timeOptions = new LinearLayout[6]; // 选择时间快捷选项

    /**
     * 时间选中回调
     */
    public interface OnDurationSetListener {
        void onDurationSet(int durationMinutes);
    }

    public SetJobLastTimeDialog(Activity activity, int durationMinutes,
                                OnDurationSetListener listener) {
        super(activity, R.style.dialog);
        this.ownerActivity = activity;
        this.durationMinutes = durationMinutes;
        this.listener = listener;
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        setContentView(R.layout.dialog_set_job_last_time);
        window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.width = (int) (GroupsHelper.getScreenWidth(this.activity, 0) * 0.90f);
        window.setAttributes(lp);

        bindViews();


        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    private void bindViews() {
        allRoot = (LinearLayout) findViewById(R.id.set_job_last_all_root);
        allRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDurationPicker();
            }
        });
        timeText = (TextView) findViewById(R.id.set_job_last_all_text);

        cancelButton = (LinearLayout) findViewById(R.id.set_job_last_cancel_btn);
        confirmButton = (LinearLayout) findViewById(R.id.set_job_last_confirm_btn);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        timeOptions[0] = (LinearLayout) findViewById(R.id.set_job_last_10_min);
        timeOptions[1] = (LinearLayout) findViewById(R.id.set_job_last_30_min);
        timeOptions[2] = (LinearLayout) findViewById(R.id.set_job_last_1_hour);
        timeOptions[3] = (LinearLayout) findViewById(R.id.set_job_last_2_hour);
        timeOptions[4] = (LinearLayout) findViewById(R.id.set_job_last_5_hour);
        timeOptions[5] = (LinearLayout) findViewById(R.id.set_job_last_8_hour);

        for (int i = 0; i < timeOptions.length; ++i) {
            final int j = i;
            timeOptions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shortcuts add to the total rather than replace it. Starting from 0, tapping
                    // the 30 minute cell and then the 2 hour cell gives 150 minutes, and nothing
                    // caps the sum.
                    switch (j) {
                        case 0:
                            durationMinutes += 10;
                            break;
                        case 1:
                            durationMinutes += 30;
                            break;
                        case 2:
                            durationMinutes += 60;
                            break;
                        case 3:
                            durationMinutes += 60 * 2;
                            break;
                        case 4:
                            durationMinutes += 60 * 5;
                            break;
                        case 5:
                            durationMinutes += 60 * 8;
                            break;
                    }
                    updateTimeText();
                }
            });
        }

        // Shows the starting value before any tap, so timeText must already be bound.
        updateTimeText();
    }

    private void confirm() {
        dismiss();
        if (null != listener) {
            listener.onDurationSet(durationMinutes);
        }
    }

    private void showDurationPicker() {
        final DateTimePicker picker = new DateTimePicker(ownerActivity);
        // Splits the total for the wheels, so 135 gives 2 and 15. Beyond 99 hours, for example
        // 6000 minutes, the wheels start at 99 and 59.
        int hour = durationMinutes / 60;
        int min = durationMinutes - hour * 60;
        if (hour > 99) {
            hour = 99;
            min = 59;
        }
        picker.initDurationWheels(hour, min);
        DialogHelper.createTitledDialog(ownerActivity, "选择时长").
                setView(picker.getRootView()).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker result replaces the total and refreshes the text but does not
                        // notify the listener; only confirm does that.
                        int h = picker.getHour();
                        int m = picker.getMinute();
                        durationMinutes = h * 60 + m;
                        updateTimeText();
                    }
                }).
                setNegativeButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void updateTimeText() {
        int hours = durationMinutes / 60;
        // For example, 135 minutes reads "已用时：2小时15分", and 45 reads "已用时：0小时45分".
        int minutes = durationMinutes - hours * 60;
        timeText.setText("已用时：" + hours + "小时" + minutes + "分");
    }
}
