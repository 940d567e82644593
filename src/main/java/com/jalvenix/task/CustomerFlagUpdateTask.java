/*
 * Sends an evaluation of a daily log for a date, given a log user id and group id, through
 * GroupApi.addDailylogEvaluation, with the first two API arguments empty.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class CustomerFlagUpdateTask extends NetTask {
	private String date;
	/**
	 * The empty defaults are always overwritten by the constructor, null included.
	 */
	private String logUserId = "";
	private String groupId = "";
	private boolean praise = false;

	public CustomerFlagUpdateTask(String date, boolean praise,
			String logUserId, String groupId) {
		this.date = date;
		this.praise = praise;
		this.logUserId = logUserId;
		this.groupId = groupId;
	}

	@Override
	protected BaseContent buildContent() {
		// The evaluation is sent as "1" for praise and "0" otherwise.
		String evaluation = "0";
		if (praise)
			evaluation = "1";
		return GroupApi.addDailylogEvaluation("", "", logUserId, groupId, date,
				evaluation);
	}

}
