/*
 * Finishes project creation after the scope dialog: the clicked index becomes the scope type
 * string, so choosing index 0 sends "0", while the name and the other arguments come from the
 * parent listener.
 */
package com.jalvenix.custom;

import android.content.DialogInterface;

import com.jalvenix.custom.ProjectSelectDialog.CreateProjectTask;
import com.jalvenix.task.NetTask;

class CreateProjectGroupListener implements DialogInterface.OnClickListener {
	final CreateProjectClickListener parent;
	final String name;

	CreateProjectGroupListener(CreateProjectClickListener createProjectClickListener, String name) {
		this.parent = createProjectClickListener;
		this.name = name;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new CreateProjectTask(this.parent.activity, this.parent.parentProjectId, "" + which, this.name, this.parent.groupId, this.parent.callback)
				.executeOnExecutor(NetTask.executor);
	}
}
