/*
 * Routes a tap in the project chooser by the type of the tapped entry: string entries are the
 * cancel and new-project commands, ProjectItemContent entries are projects to switch to. An empty
 * groupId means no network change here: a project is just reported to the callback, and
 * new-project goes to the scope dialog.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.DialogInterface;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.custom.ProjectSelectDialog.ChangeProjectTask;
import com.jalvenix.custom.ProjectSelectDialog.ProjectCallback;
import com.jalvenix.custom.ProjectSelectDialog.ProjectChooserAdapter;
import com.jalvenix.task.NetTask;

class ProjectItemClickListener implements DialogInterface.OnClickListener {
	final ProjectChooserAdapter adapter;
	final Activity activity;
	final ProjectCallback callback;
	final String currentProjectId;
	final String groupId;
	final String parentProjectId;
	final String scopeType;

	ProjectItemClickListener(ProjectChooserAdapter projectChooserAdapter, Activity activity, String groupId, String scopeType, String parentProjectId,
			ProjectCallback projectCallback, String currentProjectId) {
		this.adapter = projectChooserAdapter;
		this.activity = activity;
		this.groupId = groupId;
		this.scopeType = scopeType;
		this.parentProjectId = parentProjectId;
		this.callback = projectCallback;
		this.currentProjectId = currentProjectId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Object o = this.adapter.getItem(which);
		if (o instanceof String) {
			String value = (String) o;
			// The cancel entry returns at once; the new-project entry proceeds only when
			// showProfessionalUpgradeDialog returns true, and otherwise the tap has no further
			// effect.
			if (value.equals("取消")) {
				return;
			} else if (value.equals("+新建项目") && GroupsHelper.showProfessionalUpgradeDialog(this.activity, null)) {
				if (this.groupId.equals("")) {
					ProjectSelectDialog.showProjectScopeDialog();
				} else {
					ProjectSelectDialog.showNewProjectDialog(this.activity, this.groupId, this.scopeType, this.parentProjectId, this.callback);
				}
			}
		} else if (o instanceof ProjectItemContent) {
			ProjectItemContent project = (ProjectItemContent) o;
			// Tapping the current project does nothing; the "无项目" placeholder has only a title
			// set, so it takes this branch like any other project.
			if (!this.currentProjectId.equals(project.getId())) {
				if (this.groupId.equals("")) {
					if (this.callback != null) {
						this.callback.onProjectSelected(project.getId());
						return;
					}
					return;
				} else if (this.scopeType.equals("1")) {
					TaskEditScopeDialog.create(this.activity, false, false, new ProjectConfirmListener(this, project)).show();
					return;
				} else {
					new ChangeProjectTask(this.activity, this.groupId, project.getId(), this.scopeType, this.callback).executeOnExecutor(NetTask.executor);
					return;
				}
			}
			return;
		} else {
			return;
		}
	}
}
