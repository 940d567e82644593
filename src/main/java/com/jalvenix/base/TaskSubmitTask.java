package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends a new status of one owner of a task, e.g. "5-complete" or "6-not_complete". With an
 * activity a progress dialog shows while it runs. On success the owner object takes the new
 * status; the listener hears the outcome either way.
 */
public class TaskSubmitTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Ids of the tasks whose status is being sent now.
	 */
	private static Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

	private Activity activity;
	private String statu;
	private GroupUser owner;
	private String remark;
	private String taskId;
	private String extra;
	private String workId;
	private TaskSubmitListener listener;
	private BaseContent result = null;
	private ProgressDialog progressDialog = null;

	public interface TaskSubmitListener
	{
		void onStart();

		void onFinished(GroupUser owner, boolean success);
	}

	public TaskSubmitTask(Activity activity, String statu, GroupUser owner, String remark, String taskId, String extra, TaskSubmitListener listener)
	{
		this(activity, statu, owner, remark, taskId, extra, null, listener);
	}

	/**
	 * workId names the running work-board entry of this task, which ends with it.
	 */
	public TaskSubmitTask(Activity activity, String statu, GroupUser owner, String remark, String taskId, String extra, String workId, TaskSubmitListener listener)
	{
		this.activity = activity;
		this.statu = statu;
		this.owner = owner;
		this.remark = remark;
		this.taskId = taskId;
		this.extra = extra;
		this.workId = workId;
		this.listener = listener;
	}

	/**
	 * Whether a status of the task is being sent now.
	 */
	public static boolean isPending(String taskId)
	{
		return pending.contains(taskId);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		pending.add(taskId);
		if (activity != null)
		{
			progressDialog = ProgressDialogs.createTitledProgressDialog(activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		if (listener != null)
			listener.onStart();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		UserProfile profile = SessionManager.getCurrentUser();
		// With no current user nothing is sent, and the submit counts as failed.
		if (profile != null && owner != null)
		{
			result = GroupApi.changeOwnerStatu(profile.getId(), profile.getToken(), taskId, owner.getUser_id(), workId, statu, remark, extra);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);
		pending.remove(taskId);
		if (progressDialog != null)
			progressDialog.cancel();

		boolean success = GroupsHelper.checkResponse(result, activity, false);
		if (success)
		{
			owner.setStatu(statu);
			GlobalDefine.needRefreshTasks = true;
		}
		if (listener != null)
			listener.onFinished(owner, success);
	}
}
