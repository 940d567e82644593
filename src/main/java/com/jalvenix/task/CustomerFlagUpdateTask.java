package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class CustomerFlagUpdateTask extends NetTask {
	private String customerId;
	private String name = "";
	private String value = "";
	private boolean enabled = false;

	public CustomerFlagUpdateTask(String customerId, boolean enabled,
			String name, String value) {
		this.customerId = customerId;
		this.enabled = enabled;
		this.name = name;
		this.value = value;
	}

	@Override
	protected BaseContent buildContent() {
		// The flag is sent as "1" when enabled and "0" otherwise.
		String evaluation = "0";
		if (enabled)
			evaluation = "1";
		return GroupApi.addDailylogEvaluation("", "", name, value, customerId,
				evaluation);
	}

}
