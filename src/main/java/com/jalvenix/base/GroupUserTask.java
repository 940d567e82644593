/*
 * Removes one member from a group through GroupApi.deleteOwner on the shared network executor,
 * behind a progress dialog that cannot be cancelled, and reports the outcome to a ResultListener.
 * Callers start it with executeWithConfirm. When confirmFlag is "1", a scope dialog comes first
 * and the picked item decides choice; otherwise the request goes out with choice "0". On success
 * it raises GlobalDefine.groupUserChanged, and if the removed member is the signed-in user it also
 * drops the group from GroupDataService.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.TaskEditScopeDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

public class GroupUserTask extends AsyncTask<Void, Void, Void>
{

	private ProgressDialog progressDialog = null;
	private BaseContent result = null;
	private GroupInfoContent.GroupUser groupUser = null;
	private String groupId = null;

	private Activity activity = null;
	private ResultListener listener = null;
	/**
	 * Sent to deleteOwner as a string: "0" unless the scope dialog sets it.
	 */
	private String choice = "0";
	private boolean isSelf = false;
	
	private String confirmFlag = null;
	
	public GroupUserTask(Activity activity, GroupInfoContent.GroupUser groupUser, String groupId, String confirmFlag, ResultListener listener)
	{
		this.groupUser = groupUser;
		this.listener = listener;
		this.groupId = groupId;
		this.confirmFlag = confirmFlag;
		this.activity = activity;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		UserProfile currentUser = UserSession.getCurrentUser();
		if (currentUser != null)
		{
			if (currentUser.getId().equals(groupUser.getUser_id()))
			{
				isSelf = true;
			}
			
			result = GroupApi.deleteOwner(currentUser.getId(), currentUser.getToken(), groupId, groupUser.getUser_id(), choice);
		}
		
		return null;
	}
	
	/**
	 * An AsyncTask can be executed only once, so each instance serves a single removal request.
	 */
	public void executeWithConfirm()
	{
		if (confirmFlag.equals("1"))
		{
			TaskEditScopeDialog.create(activity, false, false, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The clicked item's index becomes choice, for example which 2 gives "2",
					// before the task starts.
					choice = "" + which;
					GroupUserTask.this.executeOnExecutor(NetTask.executor);
				}
			}).show();
		}
		else
		{
			super.executeOnExecutor(NetTask.executor);
		}
	}
	
	@Override
	protected void onPostExecute(Void e)
	{
		super.onPostExecute(e);
		
		progressDialog.cancel();
		
		boolean success = false;
		if (GroupsHelper.checkResponse(result, activity, false))
		{
			GlobalDefine.groupUserChanged = true;
			
			if (isSelf)
			{
				
				GroupDataService.getInstance().removeJobById(groupId);
			}
			success = true;
		}
		
		// The listener is told about failures too. success stays false when there is no session or
		// checkResponse rejects the result.
		if (listener != null)
		{
			listener.onResult(groupUser, success);
		}
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = ProgressDialogs.createTitledProgressDialog(activity, "\u63d0\u4ea4\u4e2d...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		super.onPreExecute();
	}

	public static interface ResultListener
	{
		public void onResult(GroupInfoContent.GroupUser result, boolean success);
	}

}
