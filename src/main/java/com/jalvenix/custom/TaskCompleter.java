/*
 * Completes one task for a given user with a remark, without any UI. With no network, or for an id
 * starting with "offline", it marks the user complete at 100% progress, queues the completion with
 * OfflineTaskSyncTask and reports success at once. Otherwise it submits through TaskSubmitTask,
 * which reports to the caller's listener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.base.TaskSubmitTask.TaskSubmitListener;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.task.NetTask;

/**任务完成类 */
public class TaskCompleter {

	private GroupUser groupUser;
	private String taskId;
	private TaskSubmitListener callback;
	private AlertDialog dialog;
	private EditText editText;
	private Activity activity;
	private DialogInterface.OnDismissListener dismissListener;
	private String remark;
	
	/**
	 * 构造函数
	 */
	public TaskCompleter(Activity activity, String tid, GroupUser user, String remark, TaskSubmitListener callback) {
		this.activity = activity;
		this.callback = callback;
		this.taskId = tid;
		this.groupUser = user;
		this.remark = remark;
	}
	
	/**完成任务 */
	public void complete() {
		if (!GroupsHelper.isNetworkConnected(activity) || taskId.startsWith("offline")) {
			if (groupUser != null) {
				groupUser.setStatu("5-complete");
				groupUser.setProgress("100");
			}
			OfflineTaskSyncTask.completeJob(activity, taskId, "", remark);
			if (callback != null) {
				callback.onFinished(groupUser, true);
			}
			return;
		}
		// Online with a null user, nothing is submitted and the callback is never called.
		if (groupUser != null) {
			new TaskSubmitTask(null,
					"5-complete", groupUser, "", taskId, remark, callback)
					.executeOnExecutor(NetTask.executor);
		}
	}
}
