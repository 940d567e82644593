package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches the work-record count since the given time.
 */
public class CodeQueryTask extends NetTask {

	private String since;

	public CodeQueryTask(String since) {
		this.since = since;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getAllWorkRecordsCount("", "", since);
	}

}
