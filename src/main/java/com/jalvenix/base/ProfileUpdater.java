/*
 * Changes one profile field of the given user on the server and reports the outcome through
 * ProfileUpdateCallback. startUpload runs UploadTask on NetTask.executor: onPreExecute shows a
 * non-cancelable dialog, doInBackground sends the change, and onPostExecute closes the dialog,
 * updates local caches and calls the callback. For AVATAR, fieldValue starts as a local file path
 * that is uploaded first, and the returned URL is what gets sent.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;

public class ProfileUpdater 
{
	/**
	 * These keys are the field names passed to changeUserInfo; only AVATAR and NICKNAME get extra
	 * local cache handling after success.
	 */
	public static final String NICKNAME = "nickname";
	public static final String AVATAR = "avatar";
	public static final String TITLE = "title";
	public static final String EMAIL = "email";
	public static final String PHONENO = "phoneno";
	public static final String QQ = "QQ";
	public static final String WEIXIN = "weixin";
	
	private Activity activity = null;
	private ProfileUpdateCallback callback = null;
	
	private String fieldKey = null;
	private String fieldValue = null;
	private String userId = null;
	
	public ProfileUpdater(Activity activity, String fieldKey, String fieldValue, String userId,
	        ProfileUpdateCallback callback)
	{
		this.activity = activity;
		this.fieldKey = fieldKey;
		this.fieldValue = fieldValue;
		this.userId = userId;
		this.callback = callback;
	}
	
	public void startUpload()
	{
		UploadTask task = new UploadTask();
		task.executeOnExecutor(NetTask.executor);
	}

	public class UploadTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent result;
		private UploadFileResultContent uploadResult;
		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// With no logged-in user no request is made and result stays null.
			UserProfile profile = SessionManager.getCurrentUser();
			if (profile != null)
			{
				// fieldKey must be non-null here. The avatar file is uploaded as "pic" first; if
				// that upload fails or returns no data, changeUserInfo is not called and result
				// stays unset.
				if (fieldKey.equals(AVATAR))
				{
					uploadResult = GroupApi.uploadFile("pic", fieldValue,null);
					if (!GroupsHelper.checkResponse(uploadResult,null,false) || uploadResult.getData() == null)
						return null;
					result = GroupApi.changeUserInfo(profile.getId(), profile.getToken(), profile.getCom_info().getId(),
							fieldKey, uploadResult.getData().getUrl(),userId);
				}
				else 
				{
					result = GroupApi.changeUserInfo(profile.getId(), profile.getToken(), profile.getCom_info().getId(),
							fieldKey, fieldValue,userId);
				}			
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) 
		{
			super.onPostExecute(v);
			// The dialog is cancelled before branching so it closes on both success and failure.
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(result, activity,false))
			{
				if (fieldKey.equals(AVATAR))
				{
					// The local avatar file is moved to the cache path derived from the returned
					// URL, and fieldValue is replaced with that URL so the callback receives the
					// remote address rather than the file path.
					String path = GroupsHelper.getCachePathTruncated(uploadResult.getData()
						.getUrl());
					GroupsHelper.renameFile(fieldValue, path);
					GroupDataService.getInstance().updateCachedAvatar(userId, uploadResult.getData().getUrl());
					fieldValue = uploadResult.getData().getUrl();
				}
				else if (fieldKey.equals(NICKNAME))
				{
					GroupDataService.getInstance().updateCachedNickname(userId, fieldValue);
				}
				if (callback != null)
					callback.onSuccess(fieldKey, fieldValue);
			}
			else 
			{
				GroupsHelper.showToast("操作失败", 10);
				if (callback != null)
					callback.onFailure(fieldKey, fieldValue);
			}

		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialogs.createTitledProgressDialog(activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	public ProfileUpdateCallback getCallback()
	{
		return callback;
	}


	public void setCallback(ProfileUpdateCallback callback)
	{
		this.callback = callback;
	}


	public interface ProfileUpdateCallback{
		void onSuccess(String fieldKey, String fieldValue);
		void onFailure(String fieldKey, String fieldValue);
	}	
}
