/*
 * Fetches global notifications newer than the stored notify stamp and, when built with needSave
 * true, hands each returned chat to GroupNotificationManager.notifyGlobal in list order.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GloblNotifyListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupNotificationManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;

public class GlobalNotifyTask extends NetTask {

	private GloblNotifyListContent notifyList;
	private boolean saveChats = false;
	
	public GlobalNotifyTask(boolean needSave) {
		this.saveChats = needSave;
		
		this.setListener(new TaskListener() {
			
			@Override
			public void onStart() {}
			
			@Override
			public void onResult(BaseContent result) {
				// TaskScheduler is told the task is done before the result is examined, so it is
				// notified even when the response fails the check.
				TaskScheduler.getInstance().onTaskFinished(GlobalNotifyTask.this);
				
				notifyList = (GloblNotifyListContent) result;
				
				if (GroupsHelper.checkResponse(notifyList, null, false) && saveChats)
				{
					// A null or empty data list passes the check but forwards nothing.
					if (notifyList.getData() != null && !notifyList.getData().isEmpty())
					{
						for (GroupChatContent content : notifyList.getData())
						{
							GroupNotificationManager.getInstance().notifyGlobal(content);
						}
					}
				}
			}
		});
	}
	
	@Override
	protected BaseContent buildContent() {
		return GroupApi.getGlobalNotify("", "", AppSettingsStore.getNotifyStamp());
	}

}
