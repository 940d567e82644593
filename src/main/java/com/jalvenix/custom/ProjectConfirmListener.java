/*
 * Changes an existing task's project after the scope dialog, turning the clicked index into the
 * scope type string, for example 1 becomes "1", and reusing the group and callback of the
 * ProjectItemClickListener that opened it.
 */
package com.jalvenix.custom;

import android.content.DialogInterface;

import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.ProjectSelectDialog.ChangeProjectTask;
import com.jalvenix.task.NetTask;

class ProjectConfirmListener implements DialogInterface.OnClickListener {
	final ProjectItemClickListener parent;
	final ProjectItemContent project;

	ProjectConfirmListener(ProjectItemClickListener projectItemClickListener, ProjectItemContent projectItemContent) {
		this.parent = projectItemClickListener;
		this.project = projectItemContent;
	}

	@Override
	public void onClick(DialogInterface dialog, int scopeType) {
		new ChangeProjectTask(this.parent.activity, this.parent.groupId, this.project.getId(), "" + scopeType, this.parent.callback)
				.executeOnExecutor(NetTask.executor);
	}
}
