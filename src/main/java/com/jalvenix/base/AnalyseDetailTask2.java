/*
 * Runs one background request for a group member's analysis, signed with the current session
 * user's id and token, and hands the response data to the callback on the UI thread. The
 * callback's onStart fires before the request. onResult fires once afterward, with the data or
 * with null, so a caller must handle null.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalvenix.content.AnalyseDetailContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

/**
 * Loads a group member's analysis and reports it through AnalyseCallback. As in AnalyseDetailTask,
 * keyword is the group (analyse_id), startDate the value (source_id), endDate the period (target_id),
 * userFilter the member (group_id) and pageIndex the type.
 */
public class AnalyseDetailTask2 extends  AsyncTask<Void, Void, Void>  {

	private Activity activity;
	private ProgressDialog progressDialog;

	private String keyword = "";
	private String startDate = "";
	private String endDate = "";
	private String userFilter = "";
	private int pageIndex;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
	 * no locking is needed.
	 */
	private AnalyseDetailContent result;
	private UserProfile up = null;

	private AnalyseCallback callback;

	public interface AnalyseCallback {
		public void onStart();
		public void onResult(AnalyseDetailContent.AnalyseDetailContentWrapper result);
	}

	public AnalyseDetailTask2(Activity activity, String keyword,
			String startDate, String endDate, String userFilter, int pageIndex,
			AnalyseCallback callback) {

		this.activity = activity;
		this.keyword = keyword;
		this.startDate = startDate;
		this.endDate = endDate;
		this.userFilter = userFilter;
		this.pageIndex = pageIndex;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The session is read when the task runs, not when it is built, so it uses whoever is
		// signed in at that moment.
		up = UserSession.getCurrentUser();
		// Requests the last 30 periods.
		result = GroupApi.fetchGroupUserAnalysis(up.getId(), up.getToken(),
				keyword, startDate, endDate, userFilter, 30, pageIndex);
		return null;

	}

	@Override
	protected void onPostExecute(Void aVoid) {

		// A failed check and a response without data both end in onResult(null), so onResult is
		// the one place a caller learns the request is over.
		if (GroupsHelper.checkResponse(result, activity, false)
				&& result.getData() != null) {
			if (callback != null) {
				callback.onResult(result.getData());
			}

		} else {
			if (callback != null) {
				callback.onResult(null);
			}
		}
		super.onPostExecute(aVoid);
	}

	@Override
	protected void onPreExecute() {
		// The callback is optional; with null, the task still runs, but no one is notified.
		if (callback != null) {
			callback.onStart();
		}
		super.onPreExecute();

	}

}
