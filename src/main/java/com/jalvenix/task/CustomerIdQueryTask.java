package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches peer-to-peer messages for the customer id.
 */
public class CustomerIdQueryTask extends NetTask {
	private String customerId = "";

	public CustomerIdQueryTask(String customerId) {
		this.customerId = customerId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getP2PMessages("", "", customerId);
	}

}
