package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

/**
 * Deletes a task; isCycle is the task's is_cycle flag, so a repeating task is deleted with its
 * repetitions. The result callback hears the task id and whether the delete went through.
 */
public class JobSubmitTask extends AsyncTask<Void, Void, Void>
{
	private Activity activity;
	private String taskId;
	private String isCycle;
	private ResultCallback resultCallback;
	private CancelCallback cancelCallback = null;
	private ProgressDialog progressDialog = null;
	private BaseContent result = null;

	public interface ResultCallback
	{
		void onResult(String taskId, boolean success);
	}

	public interface CancelCallback
	{
		void onCancel();
	}

	public JobSubmitTask(Activity activity, String taskId, String isCycle, ResultCallback resultCallback)
	{
		this.activity = activity;
		this.taskId = taskId;
		this.isCycle = isCycle;
		this.resultCallback = resultCallback;
	}

	public void setCancelCallback(CancelCallback cancelCallback)
	{
		this.cancelCallback = cancelCallback;
	}

	/**
	 * Runs the delete behind a progress dialog that the user may cancel; cancelling stops it and
	 * tells the cancel callback, and no result follows.
	 */
	public void startCancellable()
	{
		if (activity != null)
		{
			progressDialog = ProgressDialogs.createTitledProgressDialog(activity, "删除中...");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancel(true);
					if (cancelCallback != null)
						cancelCallback.onCancel();
				}
			});
			progressDialog.show();
		}
		executeOnExecutor(NetTask.executor);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		UserProfile profile = SessionManager.getCurrentUser();
		if (profile != null)
		{
			result = GroupApi.deleteTask(profile.getId(), profile.getToken(), taskId, isCycle);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);
		if (progressDialog != null)
			progressDialog.dismiss();

		boolean success = GroupsHelper.checkResponse(result, activity, false);
		if (success)
			GlobalDefine.jobDataChanged = true;
		if (resultCallback != null)
			resultCallback.onResult(taskId, success);
	}
}
