/*
 * Handles the confirm button of the new-project name dialog. It checks the typed name, then starts
 * project creation. When the task has cycles, a scope choice comes first and is handled by
 * ProjectTypeChoiceListener. The fields are package-visible so that listener can reuse the same
 * activity, job, group and callback.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.ProjectSelectDialog;
import com.jalvenix.custom.ProjectSelectDialog.ProjectCallback;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.task.NetTask;

class CreateProjectListener implements DialogInterface.OnClickListener {
    final EditText editText;

    final String jobCycleEnable;

    final Activity activity;

    final String jobId;

    final String groupId;

    final ProjectCallback callback;

    CreateProjectListener(final EditText editText, final String jobCycleEnable, final Activity activity, final String jobId, final String groupId, final ProjectCallback callback) {
        this.editText = editText;
        this.jobCycleEnable = jobCycleEnable;
        this.activity = activity;
        this.jobId = jobId;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is trimmed, so input made only of spaces counts as empty.
        String projectName = this.editText.getText().toString().trim();
        // Empty names and names wider than 20 display-width units, as measured by GroupsHelper,
        // are refused with a toast. The dialog is dismissed explicitly only after the name passes
        // these checks.
        if (projectName.equals("")) {
            GroupsHelper.showToast("项目名称不能为空", 10);
            return;
        }else if (GroupsHelper.getStringDisplayWidth(projectName) > 20){
            GroupsHelper.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
            return;
        } else {
            dialog.dismiss();
        }
        
        // With cycle flag "1" the scope dialog decides which scope value is sent. Otherwise
        // jobCycleEnable itself is passed as that value to CreateProjectTask.
        if(this.jobCycleEnable.equals("1")) {//先选择范围,再新建项目
    		TaskEditScopeDialog createTaskEditScopeDialog = TaskEditScopeDialog
					.create(this.activity, false, false, new ProjectTypeChoiceListener(this, projectName));
    		createTaskEditScopeDialog.show();
    	}else{
    		new ProjectSelectDialog.CreateProjectTask(this.activity, this.jobId, this.jobCycleEnable, projectName, this.groupId, this.callback).executeOnExecutor(NetTask.executor, new Void[0]);
    	}
    }
}
