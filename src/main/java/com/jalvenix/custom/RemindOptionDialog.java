/*
 * Lets the user pick one reminder lead time from nine fixed options, or no reminder, in a centered
 * dialog 90% of the screen wide. Each option cell carries its minute value as a string tag. A tap
 * dismisses the dialog and hands that string to the listener, or NO_REMIND_KEY when the root
 * container is tapped. When the dialog is built, only the first entry of the values passed in is
 * highlighted.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * 定时提醒选项对话框
 */
public class RemindOptionDialog extends Dialog {
    public static final String NO_REMIND_KEY = "NO_REMIND"; // 不提醒选项
    private ArrayList<String> selectedValues;
    private OnValueSelectedListener listener;

    private Activity activity;
    private Window window = null;
    private LinearLayout noRemindRoot; // 根容器
    /**
     * Index i holds the cell whose id ends in btn(i+1) and is paired with optionValues[i], so both
     * arrays must keep nine entries in the same order.
     */
    private LinearLayout[] optionViews = new LinearLayout[9]; // 定时提醒选项
    private String titleText = "";
    private String subtitleText = "";

    /**
     * For example, index 6 is "1440" minutes, which is 24 hours.
     */
    private String[] optionValues = new String[]{"5", "15", "30", "60", "120", "240", "1440", "2880", "4320"}; // 文案的真实值（单位：分钟）

    /**
     * 时间选中回调
     */
    public interface OnValueSelectedListener {
        void onValueSelected(String selectedValue);
    }

    public RemindOptionDialog(Activity activity, String title, String subtitle,
                              ArrayList<String> selectedValues, OnValueSelectedListener listener) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.titleText = title;
        this.subtitleText = subtitle;
        this.selectedValues = selectedValues;
        this.listener = listener;
        // init runs last because highlightSelected reads the selectedValues field assigned above.
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        setContentView(R.layout.dialog_set_job_remind);
        window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // For example, a screen width of 1080 gives a dialog width of 972.
        lp.width = (int) (GroupsHelper.getScreenWidth(this.activity, 0) * 0.90f);
        window.setAttributes(lp);

        // Views are bound before highlighting, because highlightSelected indexes into optionViews.
        bindViews();
        highlightSelected(selectedValues);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    private void bindViews() {
        optionViews[0] = (LinearLayout) findViewById(R.id.set_job_time_btn1);
        bindOption(optionViews[0], 0);
        optionViews[1] = (LinearLayout) findViewById(R.id.set_job_time_btn2);
        bindOption(optionViews[1], 1);
        optionViews[2] = (LinearLayout) findViewById(R.id.set_job_time_btn3);
        bindOption(optionViews[2], 2);
        optionViews[3] = (LinearLayout) findViewById(R.id.set_job_time_btn4);
        bindOption(optionViews[3], 3);
        optionViews[4] = (LinearLayout) findViewById(R.id.set_job_time_btn5);
        bindOption(optionViews[4], 4);
        optionViews[5] = (LinearLayout) findViewById(R.id.set_job_time_btn6);
        bindOption(optionViews[5], 5);
        optionViews[6] = (LinearLayout) findViewById(R.id.set_job_time_btn7);
        bindOption(optionViews[6], 6);
        optionViews[7] = (LinearLayout) findViewById(R.id.set_job_time_btn8);
        bindOption(optionViews[7], 7);
        optionViews[8] = (LinearLayout) findViewById(R.id.set_job_time_btn9);
        bindOption(optionViews[8], 8);

        noRemindRoot = (LinearLayout) findViewById(R.id.set_job_time_root);
        noRemindRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectValue(NO_REMIND_KEY); // 不提醒
            }
        });
    }

    private int indexOfValue(String tag) {
        for (int i = 0; i < optionValues.length; ++i) {
            // Exact string match: "60" gives 3, while "45" or "NO_REMIND" gives -1.
            if (optionValues[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    private void highlightSelected(ArrayList<String> selectedValues) {
        if (null != selectedValues && selectedValues.size() != 0) { // 目前只支持1个时间提醒设置
            int index = indexOfValue(selectedValues.get(0));
            // A value outside the options, including NO_REMIND_KEY, leaves every cell
            // unhighlighted.
            if (index != -1) {
                setItemSelected(optionViews[index], true);
            }
        }
    }

    private void setItemSelected(View cell, boolean selected) {
        if (selected) {
            cell.setBackgroundResource(R.drawable.groups_cell_select_bg);
        } else {
            cell.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * 选择时间值，触发回调
     */
    private void selectValue(String key) {
        // The dialog closes before the callback runs; with no listener, a tap only closes it.
        dismiss();
        if (null != listener) {
            listener.onValueSelected(key);
        }
    }

    /**
     * 绑定时间选项点击事件
     */
    private void bindOption(LinearLayout optionView, int i) {
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at click time, so it is the optionValues entry set below.
                String key = (String) v.getTag();
                selectValue(key);
            }
        });
        optionView.setTag(optionValues[i]);
    }
}
