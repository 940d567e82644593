package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches customer company info for the company id.
 */
public class TargetQueryTask extends NetTask {
	private String companyId = "";

	public TargetQueryTask(String companyId) {
		this.companyId = companyId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getCustomerCompany("", "", companyId);
	}

}
