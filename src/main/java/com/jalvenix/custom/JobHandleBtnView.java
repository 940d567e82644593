/*
 * Composite job-control button bar inflated from job_handle_btn_view, holding a start/stop button,
 * a complete button and a completed group. Clicks on the three clickable roots all go to one
 * OnJobButtonClickListener, which gets the tapped label's trimmed text and its TextView. The
 * caller therefore decides the action from the label shown. The setters change those labels and
 * which group is visible, and that changes what the next click reports.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmedor.www.R;

public class JobHandleBtnView extends RelativeLayout implements View.OnClickListener{
    /**
     * The setters compare against these values with equals, so callers must pass exactly these
     * strings to get the stop background or the completed group.
     */
    public static String START_LABEL = "开始";
    public static String STOP_LABEL = "停止";
    public static String COMPLETE_LABEL = "完成";
    public static String COMPLETED_LABEL = "已完成";

    private RelativeLayout jobDoingRoot;
    private TextView jobDoingText;
    private RelativeLayout jobCompleteRoot;
    private TextView jobCompleteText;

    private RelativeLayout jobUncompleteRoot;
    private RelativeLayout jobHadCompletedRoot;
    private RelativeLayout jobCompletedRoot;
    private TextView jobCompletedText;

    private OnJobButtonClickListener onJobButtonClickListener;

    public JobHandleBtnView(Context context) {
        super(context);
        initViews(context);
    }

    public JobHandleBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public JobHandleBtnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflating with this as the root makes the returned view this layout, so the lookups search
     * its new children. All three click listeners are set here, so every constructor gives working
     * clicks.
     */
    private void initViews(Context mContext) {
        View view = inflate(mContext,
                R.layout.job_handle_btn_view, this);

        jobDoingRoot = (RelativeLayout) view.findViewById(R.id.job_doing_root);
        jobDoingText = (TextView) view.findViewById(R.id.job_doing_text);
        jobCompleteRoot = (RelativeLayout) view.findViewById(R.id.job_complete_root);
        jobCompleteText = (TextView) view.findViewById(R.id.job_complete_text);

        jobUncompleteRoot = (RelativeLayout) view.findViewById(R.id.job_uncompelte_root);
        jobHadCompletedRoot = (RelativeLayout) view.findViewById(R.id.job_hadcompleted_root);
        jobCompletedRoot = (RelativeLayout) view.findViewById(R.id.job_completed_root);
        jobCompletedText = (TextView) view.findViewById(R.id.job_completed_text);

        jobDoingRoot.setOnClickListener(this);
        jobCompletedRoot.setOnClickListener(this);
        jobCompleteRoot.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case passes the tapped group's current label and its TextView, so the listener can
        // both read and change it. With no listener set, clicks are ignored.
        switch (v.getId()) {
            case R.id.job_doing_root:
                if(onJobButtonClickListener != null){
                    onJobButtonClickListener.onButtonClick(jobDoingText.getText().toString().trim(),jobDoingText);
                }
                break;
            case R.id.job_complete_root:
                if(onJobButtonClickListener != null){
                    onJobButtonClickListener.onButtonClick(jobCompleteText.getText().toString().trim(),jobCompleteText);
                }
                break;
            case R.id.job_completed_root:
                if(onJobButtonClickListener != null){
                    onJobButtonClickListener.onButtonClick(jobCompletedText.getText().toString().trim(),jobCompletedText);
                }
                break;
        }
    }

    /**
     * Shows the completed group when status equals COMPLETED_LABEL. Otherwise it shows the
     * uncomplete group and resets the complete button text to COMPLETE_LABEL. A null status throws
     * on equals.
     */
    public void setCompleteBtn(String status){
        if(status.equals(COMPLETED_LABEL)){
            jobUncompleteRoot.setVisibility(View.GONE);
            jobHadCompletedRoot.setVisibility(View.VISIBLE);
            jobCompletedText.setText(COMPLETED_LABEL);
        }else{
            jobUncompleteRoot.setVisibility(View.VISIBLE);
            jobHadCompletedRoot.setVisibility(View.GONE);
            jobCompleteText.setText(COMPLETE_LABEL);
        }
    }

    /**
     * Any text other than STOP_LABEL, START_LABEL included, gets the start background.
     */
    public void setStartBtnOrStopBtnText(String text){
        jobDoingText.setText(text);
        if(text.equals(STOP_LABEL)){
            jobDoingText.setBackgroundResource(R.drawable.mission_stop_btn);
        }else{
            jobDoingText.setBackgroundResource(R.drawable.mission_start_btn);
        }
    }

    public void setOnclickJobBtnListener(OnJobButtonClickListener listener){
        this.onJobButtonClickListener = listener;
    }

    public interface OnJobButtonClickListener{
        void onButtonClick(String currentText,TextView buttonRoot);

    }
}
