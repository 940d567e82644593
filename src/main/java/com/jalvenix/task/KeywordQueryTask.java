package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches the common app config for the type.
 */
public class KeywordQueryTask extends NetTask {

	private String type;

	public KeywordQueryTask(String type) {
		this.type = type;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.loadCommonAppConfig(type);
	}

}
