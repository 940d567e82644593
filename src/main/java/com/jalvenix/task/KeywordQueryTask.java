package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches the common app config for the keyword.
 */
public class KeywordQueryTask extends NetTask {

	private String keyword;

	public KeywordQueryTask(String keyword) {
		this.keyword = keyword;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.loadCommonAppConfig(keyword);
	}

}
