/*
 * Fetches the company's new-message hint for the signed-in user in the background and does nothing
 * further when no user is signed in. On a response with data, it stores the hint. It then either
 * logs out when the response sets clean_device, or sends event 4 to the top activity so the screen
 * can refresh.
 */
package com.jalvenix.base;

import android.os.AsyncTask;

import com.jalvenix.content.CompanyNewMsgContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;

public class CompanyMsgFetchTask extends  AsyncTask<Void, Void, Void>  {
	private CompanyNewMsgContent companyMsg;
	
	@Override
	protected Void doInBackground(Void... params) {
		UserProfile up = UserSession.getCurrentUser();
		if(up == null)
			return null;
		
		String userId=up.getId();
		String token=up.getToken();
			companyMsg=GroupApi.getCompanyNewMsgHint(userId, token);
		return null;
		
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// The hint is saved before the clean_device check, so it is stored even when logout
		// follows.
		if(GroupsHelper.checkResponse(companyMsg, null, false) &&companyMsg.getData() != null){
			GroupDataService.getInstance().saveCompanyNewMsg(companyMsg);
			System.out.println("clean_device  " + companyMsg.getData().isClean_device());
			
			if(companyMsg.getData()!=null&&companyMsg.getData().isClean_device()) {
				//清除手机
				GroupDataService.getInstance().logout();
				// Returning here skips the event to the top activity after logout.
				return;
			}
			GroupsBaseActivity topTask = GroupsBaseActivity.topActivity;
			if (topTask != null){
				topTask.handleEvent(4, null);
			}
			
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	
}
