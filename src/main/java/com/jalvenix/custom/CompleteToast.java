/*
 * Shows a task-completion toast for one group task and marks the task complete when the toast is
 * dismissed or a remark is confirmed. It completes offline through OfflineTaskSyncTask or online
 * through TaskSubmitTask. A static map records which group ids have a toast in progress: the
 * constructor adds an entry, and the cancel button or onFinished removes it. onFinished is both
 * the online submit's listener callback and the direct call on the offline path, and it forwards
 * the result to the caller's listener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.OfflineTaskSyncTask;
import com.jalvenix.base.TaskSubmitTask;
import com.jalvenix.base.TaskSubmitTask.TaskSubmitListener;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 任务完成弹窗
 */
public class CompleteToast extends SuperToast implements TaskSubmitListener {

	/**
	 * Wraps the parameters for a pending task
	 */
	public static class PendingTask {
		String groupId;
		GroupUser user;

		PendingTask(String groupId, GroupUser user) {
			this.groupId = groupId;
			this.user = user;
		}
	}

	/**
	 * Shared by all instances and keyed by group id, so a second toast for the same id replaces
	 * the first entry; the synchronized wrapper makes each put, remove, containsKey and size call
	 * atomic.
	 */
	private static Map<String, PendingTask> pending = Collections
			.synchronizedMap(new HashMap<String, CompleteToast.PendingTask>());
	private PendingTask task;
	private TaskSubmitListener callback;
	private LinearLayout cancelButton2;
	private LinearLayout descButton;
	private TextView messageView2;

	public CompleteToast(Context context, String groupId, GroupUser user,
			TaskSubmitListener callback) {
		super(context, 1);
		this.task = new PendingTask(groupId, user);
		pending.put(groupId, this.task);
		this.callback = callback;

		this.setDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(View view) {
				// A dismissal with no remark still completes the task, with an empty remark.
				complete("");
			}
		});
	}

	/**完成任务 */
	private void complete(String remark) {
		// With no network, or an id beginning with "offline", the status is set in memory, the
		// completion is queued for later sync and success is reported at once, with no server
		// round trip.
		if (!GroupsHelper.isNetworkConnected(this.context)
				|| task.groupId.startsWith("offline")) {
			task.user.setStatu("5-complete");
			OfflineTaskSyncTask.completeJob(context, task.groupId, remark, "");
			this.onFinished(task.user, true);
			return;
		}

		// This object is passed as the listener, so the online result arrives later through
		// onFinished.
		TaskSubmitTask ts = new TaskSubmitTask(null, "5-complete",
				this.task.user, remark, this.task.groupId, "", this);
		ts.executeOnExecutor(NetTask.executor);
	}

	/**判断groupid是否正在等待 */
	public static boolean isPending(String groupId) {
		return pending.containsKey(groupId);
	}

	public static void show(Context context, String groupId, GroupUser user,
			TaskSubmitListener callback) {
		SuperToast toast = new CompleteToast(context, groupId, user, callback);

		toast.setDuration(3000);
		toast.show();
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.completetoast, null);
		messageView2 = (TextView) view.findViewById(R.id.message_textview);
		cancelButton2 = (LinearLayout) view
				.findViewById(R.id.complete_toast_cancel_btn);
		// Removes the pending entry, dismisses and reports false, so the caller learns the task
		// was not completed.
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pending.remove(task.groupId);
				dismiss();
				onFinished(task.user, false);
			}
		});
		descButton = (LinearLayout) view
				.findViewById(R.id.complete_toast_desc_btn);
		// Completed count plus pending toasts plus one; for example 4 completed and 2 pending
		// gives task 7. The value is fixed when the view is built and reused by the dialog below.
		int pendingSize = pending.size();
		int countOrder = GroupDataService.getInstance().getCompletedTaskCount()
				+ pendingSize + 1;
		messageView2.setText("太棒了!你将完成第" + countOrder + "个任务");
		descButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				display();
				View view = DialogHelper
						.createTextEntryView((Activity) context);
				final EditText editView = (EditText) view
						.findViewById(R.id.dialog_edit);
				editView.setHint("简要描述任务的完成情况");
				Spanned message;
				if (DialogHelper.isHoneycombOrLater()) {
					message = Html
							.fromHtml("<font color=#000000>太棒了!你将完成第</font><font color=#33B5E4>"
									+ countOrder
									+ "</font><font color=#000000>个任务</font>");
				} else {
					message = Html
							.fromHtml("太棒了!你将完成第<font color=#33B5E4>"
									+ countOrder + "</font>个任务");
				}
				AlertDialog dialog = DialogHelper.createTitledDialog(context,
						message).setView(view)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								GroupsHelper.hideKeyboard((Activity) context,
										editView);
								// The trimmed text becomes the remark; an empty field gives an
								// empty remark.
								String content = editView.getText().toString()
										.trim();
								complete(content);
								dismiss();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								GroupsHelper.hideKeyboard((Activity) context,
										editView);
								// Cancelling the remark dialog calls remove() instead of complete.
								remove();
							}
						}).create();
				dialog.show();
				GroupsHelper.focusAndShowKeyboard((Activity) context, editView);
			}
		});

		return view;
	}

	@Override
	public void onFinished(GroupUser groupUser, boolean ret) {
		// Cleared before notifying, so isPending is already false when the callback runs.
		pending.remove(task.groupId);
		if (this.callback != null) {
			callback.onFinished(groupUser, ret);
		}
	}

	@Override
	public void onStart() {
	}
}
