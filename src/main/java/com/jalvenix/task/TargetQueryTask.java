package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches customer company info for the target id.
 */
public class TargetQueryTask extends NetTask {
	private String targetId = "";

	public TargetQueryTask(String targetId) {
		this.targetId = targetId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getCustomerCompany("", "", targetId);
	}

}
