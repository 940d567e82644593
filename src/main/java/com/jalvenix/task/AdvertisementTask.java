/*
 * Fetches advertisement info and, when the server says it was not yet received, shows it in a
 * share dialog on the top activity. fetchAdvertisement checks the user and company, limits
 * requests to one per window, and wires the listener. buildContent runs the request after a
 * three-second pause.
 */
package com.jalvenix.task;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.AdvertisementContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.custom.AdvertisementShareDialog;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;

public class AdvertisementTask extends NetTask {

	private static long lastFetchTime = 0;

	public static void fetchAdvertisement(){
		if(SessionManager.getCurrentUser() == null || SessionManager.getCompanyId().equals("")){
			return;
		}

		long currentTime = System.currentTimeMillis();

		// The window is 2 * 60 * 1000 = 120000 ms, so a call 90000 ms after the last one returns
		// early. A zero stamp means no fetch yet.
		if(lastFetchTime != 0 && (currentTime - lastFetchTime) < 2 * 60 * 1000){
			return;
		}

		// The stamp is set before the request runs, so a failed request still blocks the next one
		// for two minutes.
		lastFetchTime = System.currentTimeMillis();

		NetTask task = new AdvertisementTask();
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
			}


			@Override
			public void onResult(BaseContent result) {
				if(GroupsHelper.checkResponse(result, null, false)){
					AdvertisementContent content = (AdvertisementContent)result;

					if(result != null && content.getData() != null){
						if(!content.getData().getIs_received().equals("false")
								|| content.getData().getAd_info() == null){
							return;
						}

						AdvertisementShareDialog.show(GroupsBaseActivity.topActivity, content.getData().getAd_info());
					}
				}
			}
		});
		task.executeTask();
	}

	@Override
	protected BaseContent buildContent() {

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return GroupApi.getAdFormInfo("","");

	}
}
