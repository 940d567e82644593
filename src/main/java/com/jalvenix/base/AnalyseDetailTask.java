/*
 * Fetches an analysis detail in the background for the current session user and hands its data
 * wrapper to a callback on the UI thread. An empty groupId selects getGroupAnalysis, otherwise
 * fetchGroupUserAnalysis is used, both with a fixed count of 30 and the given type. When type is 1
 * and the response passes, the summary is cached through GroupDataService before the callback
 * runs, and a failed or empty response reaches the callback as null. The callback's onStart fires
 * in onPreExecute, before the request.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;

public class AnalyseDetailTask extends AsyncTask<Void, Void, Void>  {
	
	private Activity activity;
	private AnalyseDetailContent result;
	private String analyseId = "";
	private String sourceId = "";
	private String targetId = "";
	private String groupId = "";
	private int type;
	private UserProfile profile = null;
	private ProgressDialog progressDialog;
	private AnalyseDetailCallback callback;
	
	public AnalyseDetailTask(Activity activity, String analyseId, String sourceId, String targetId, String groupId, int type, AnalyseDetailCallback callback) {
			this.activity = activity;
			this.analyseId = analyseId;
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.groupId = groupId;
			this.type = type;
			this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// profile is kept in a field rather than a local because onPostExecute compares its id
		// with groupId.
		profile = SessionManager.getCurrentUser();
	
		// groupId must be non-null, since equals is called on it here and again in onPostExecute.
		if(groupId.equals(""))
		{
			result = GroupApi.getGroupAnalysis(profile.getId(), profile.getToken(), analyseId, sourceId, targetId,30,type);
		}
		else
		{
			result = GroupApi.fetchGroupUserAnalysis(profile.getId(), profile.getToken(), analyseId, sourceId, targetId, groupId, 30, type);
		}
		
		return null;
	}
		
	@Override
	protected void onPostExecute(Void v) {
		// Success needs both a passing checkResponse and a non-null data wrapper; any other
		// outcome sends null to onResult.
		if(GroupsHelper.checkResponse(result, activity, false) && result.getData() != null)
		{
			if(type == 1)
			{
				if(groupId.equals(""))
					GroupDataService.getInstance().saveGroupAnalyseSummary(analyseId, result.getData().getSummary());
				else
				{
					// In the group branch the summary is saved only when groupId equals the
					// current user's id; other groups skip caching but still get the callback.
					if(profile.getId().equals(groupId))
						GroupDataService.getInstance().saveAnalyseSummary(analyseId, result.getData().getSummary());
				}
			}
			
			if(callback != null)
				callback.onResult(result.getData());
		}
		else
		{
			if(callback != null)
			{
				callback.onResult(null);
			}
		}
		
		super.onPostExecute(v);
	}
	
	@Override
	protected void onPreExecute() {
		if(callback != null)
		{
			callback.onStart();
		}
		super.onPreExecute();
	}
	
	
	public interface AnalyseDetailCallback{
		void onStart();
		void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper wrapper);
	}
}
