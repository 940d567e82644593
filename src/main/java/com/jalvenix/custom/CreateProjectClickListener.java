/*
 * Validates the project name typed into the new-project dialog and starts creation, either
 * directly or after a scope choice when scopeType is "1".
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.ProjectSelectDialog.CreateProjectTask;
import com.jalvenix.custom.ProjectSelectDialog.ProjectCallback;
import com.jalvenix.task.NetTask;

/**
 * Fields are package-visible so that CreateProjectGroupListener can read them when it builds the
 * creation task.
 */
class CreateProjectClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final ProjectCallback callback;
	final EditText nameInput;
	final String parentProjectId;
	final String groupId;
	final String scopeType;

	CreateProjectClickListener(EditText editText, String scopeType, Activity activity, String parentProjectId, String groupId, ProjectCallback projectCallback) {
		this.nameInput = editText;
		this.scopeType = scopeType;
		this.activity = activity;
		this.parentProjectId = parentProjectId;
		this.groupId = groupId;
		this.callback = projectCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// The name is trimmed first, so input of only spaces counts as empty; both failing checks
		// show a toast and start no task.
		final String name = this.nameInput.getText().toString().trim();
		if (name.equals("")) {
			GroupsHelper.showToast("项目名称不能为空", 10);
		} else if (GroupsHelper.getStringDisplayWidth(name) > 20) {
			GroupsHelper.showToast("项目名称过长,请不要超过20个汉字或40个英文字符", 10);
		} else {
			dialog.dismiss();
			// Scope "1" defers creation: the scope dialog's listener later supplies the chosen
			// index as the scope type instead of this one.
			if (this.scopeType.equals("1")) {
				 TaskEditScopeDialog.create(this.activity, false, false, new CreateProjectGroupListener(this, name)).show();
				return;
			}
			 new CreateProjectTask(this.activity, this.parentProjectId, this.scopeType, name, this.groupId, this.callback).executeOnExecutor(NetTask.executor);
		}
	}
}
