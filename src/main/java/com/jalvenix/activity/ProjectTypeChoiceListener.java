/*
 * Handles a choice in the task-edit scope dialog by starting project creation. It takes the
 * activity, job, group and callback from the CreateProjectListener that opened the dialog.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;

import com.jalvenix.custom.ProjectSelectDialog;
import com.jalvenix.task.NetTask;

class ProjectTypeChoiceListener implements DialogInterface.OnClickListener {

		final CreateProjectListener creator;

		final String projectName;

		ProjectTypeChoiceListener(CreateProjectListener creator, String projectName) {
			this.creator = creator;
			this.projectName = projectName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The chosen index takes the place of jobCycleEnable as the scope argument; for
			// example, which = 1 sends "1".
			new ProjectSelectDialog.CreateProjectTask(this.creator.activity, this.creator.jobId, which + "", this.projectName, this.creator.groupId, this.creator.callback).executeOnExecutor(NetTask.executor, new Void[0]);
		}
	}
