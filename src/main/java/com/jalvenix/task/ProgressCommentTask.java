/*
 * Changes a task owner's progress or duration, optionally with a comment. executeWithComment sends
 * the change at once unless the current user's company config has tprogress_comment set to "1";
 * then it shows a dialog on the top activity, and only the confirm button stores the trimmed
 * comment and starts the request. Cancelling the dialog sends nothing.
 */
package com.jalvenix.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class ProgressCommentTask extends NetTask {

    private String duration = "";
    private String progress = "";
    /**
     * Stays empty unless set by the dialog; buildContent sends it as is.
     */
    private String comment = "";
    private String taskId = "";
    private String ownerId = "";

    public ProgressCommentTask(String taskId, String progress, String duration, String ownerId) {
        this.taskId = taskId;
        this.progress = progress;
        this.duration = duration;
        this.ownerId = ownerId;
    }

    @Override
    protected BaseContent buildContent() {
        return GroupApi.changeOwnerProgressOrDuration("", "", taskId,
                ownerId, progress, duration, comment);
    }

    public void executeWithComment() {
        // A missing user, company info or ext config, or any value other than "1", skips the
        // dialog.
        if (this.user == null
                || this.user.getCom_info() == null
                || this.user.getCom_info().getExt_config() == null
                || !this.user.getCom_info().getExt_config().getTprogress_comment().equals("1")) {
            // Sent straight away with an empty comment.
            super.executeTask();
            return;
        }
        showProgressDialog();
    }

    private void showProgressDialog() {
        // The title appends progress and a percent sign, so progress "40" ends in "40%".
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity,
                "调整任务进度为 " + progress + "%");
        View view = DialogHelper.createTextEntryView(GroupsBaseActivity.topActivity);
        builder.setView(view);
        final EditText input = (EditText) view.findViewById(R.id.dialog_edit);
        input.setHint("备注(选填)");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comment must be set before the request starts, because buildContent reads
                // it.
                comment = input.getText().toString().trim();
                ProgressCommentTask.super.executeTask();
                GroupsHelper.hideKeyboard(GroupsBaseActivity.topActivity, input);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupsHelper.hideKeyboard(GroupsBaseActivity.topActivity, input);
            }
        });
        builder.show();
        // Focus and keyboard are requested after show so the entry field is ready for typing.
        GroupsHelper.focusAndShowKeyboard(GroupsBaseActivity.topActivity, input);
    }
}
