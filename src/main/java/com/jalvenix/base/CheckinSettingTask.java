/*
 * Submits a check-in rule to the server off the main thread and reports the outcome through a
 * callback. onPreExecute shows a submitting dialog, doInBackground serialises the rule to JSON and
 * sends it with the current user's id and token, and onPostExecute dismisses the dialog and passes
 * the parsed data, or a failure, to the callback.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingExContent;
import com.jalvenix.content.SelectCheckRuleListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;

public class CheckinSettingTask extends AsyncTask<Void, Void, Void> {

	public interface CheckinSettingCallback{
		public abstract void onResult(boolean result,CheckinSettingContent content);
	}
	private GroupsBaseActivity activity;
	/**
	 * Set only by doInBackground; it stays null when no user is signed in, and onPostExecute
	 * passes it to checkResponse either way.
	 */
	private BaseContent response;
	private SelectCheckRuleListContent.SelectCheckRuleContent rule;
	private CheckinSettingCallback callback;
	
	public CheckinSettingTask(GroupsBaseActivity activity, SelectCheckRuleListContent.SelectCheckRuleContent rule,CheckinSettingCallback callback) {
		super();
		this.activity = activity;
		this.rule = rule;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		UserProfile profile = UserSession.getCurrentUser();
		if (profile != null) {
			// The rule becomes JSON with GroupsHelper.EmptyValueFilter applied as a fastjson
			// filter and no extra serializer features.
			response = GroupApi.submitCheckinRule(profile.getId(), profile.getToken(), JSON.toJSONString(rule, new GroupsHelper.EmptyValueFilter(), new SerializerFeature[0]));
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		activity.dismissProgressDialog();
		boolean flag = GroupsHelper.checkResponse(response, activity, false);
		if (flag) {
			if (callback != null) {
				// On success the response is cast to CheckinSettingExContent, so submitCheckinRule
				// must return that subtype whenever the check passes.
				callback.onResult(true, ((CheckinSettingExContent)response).getData());
			}
        } else {
        	if (callback != null) {
        		callback.onResult(false,null);
			}
        }
	}
	
	@Override
	protected void onPreExecute() {
		activity.showSubmittingDialog();
		super.onPreExecute();
	}

}
