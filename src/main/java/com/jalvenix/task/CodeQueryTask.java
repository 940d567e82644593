package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches the work-record count for the code.
 */
public class CodeQueryTask extends NetTask {

	private String code;

	public CodeQueryTask(String code) {
		this.code = code;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getAllWorkRecordsCount("", "", code);
	}

}
