package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches the daily log detail of the log user, or of the group, for the date.
 */
public class ContactUpdateTask extends NetTask {
	private String logUserId;
	private String groupId;
	private String date;

	public ContactUpdateTask(String logUserId, String groupId, String date) {
		this.logUserId = logUserId;
		this.groupId = groupId;
		this.date = date;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getUserLogDetail("", "", logUserId, groupId, date);
	}

}
