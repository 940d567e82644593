/*
 * Sends one submission (target, category, subject, content, joined tags, extra) for the current
 * user through GroupApi.changeDates behind a non-cancelable progress dialog. The outcome goes to
 * SubmitCallback along with the original arguments; success also sets
 * GlobalDefine.needRefreshToday, while failure shows a toast after the callback.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class SubmitTask extends AsyncTask<Void, Void, Void> {
	
	private Activity activity = null;
	private BaseContent result;
	
	private String target = null;
	private String subject = null;
	private String category = null;
	private String content = "";
	private String extra = null;
	private ArrayList<String> tags = null;
	
	private ProgressDialog progressDialog = null;
	private SubmitCallback callback = null;

	public SubmitTask(Activity activity,
			String target,
			String category,
			String subject,
			String content,
			ArrayList<String> tags,
	        String extra,
			SubmitCallback callback)
	{
		this.activity = activity;
		this.target = target;
		this.subject = subject;
		this.category = category;
		this.content = content;
		this.tags = tags;
		this.extra = extra;
		this.callback = callback;
	}
	
	/**
	 * Joins tags with "|" and no trailing separator, e.g. [a, b, c] gives "a|b|c"; an empty list
	 * gives "" and a null list gives null.
	 */
	private String joinTags()
	{
		StringBuilder builder = null;
		if(tags != null)
		{
			builder = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) 
			{
				builder.append(tags.get(i));
				if(i != tags.size()-1)
					builder.append("|");
			}
			return builder.toString();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		UserProfile profile = SessionManager.getCurrentUser();
		// With no logged-in user nothing is sent and result stays null.
		if (profile != null)
		{
			result = GroupApi.changeDates(profile.getId(), profile.getToken(),target,category,subject,content,joinTags(),extra);
		}		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) 
	{
		super.onPostExecute(v);
		// progressDialog is always set by then, because AsyncTask runs onPreExecute before
		// onPostExecute.
		progressDialog.cancel();
		if (GroupsHelper.checkResponse(result,activity,false))
		{
			// The callback gets the original tags list, not the joined string sent to the server.
			if (callback != null)
				callback.onSubmitResult(true,target,category,subject,tags);
			// The shared GlobalDefine.needRefreshToday flag is set only on success.
			GlobalDefine.needRefreshToday = true;
		}
		else
		{
			if (callback != null)
				callback.onSubmitResult(false,target,category,subject,tags);
			GroupsHelper.showToast("操作失败", 10);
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

	public interface SubmitCallback{
		void onSubmitResult(boolean success, String target,String category,String subject, ArrayList<String> tags);
	}
	
}
