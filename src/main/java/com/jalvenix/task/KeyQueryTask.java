package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Requests PDF generation for the key.
 */
public class KeyQueryTask extends NetTask {
	private String key = "";

	public KeyQueryTask(String key) {
		this.key = key;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.generatePdfFile("", "", key);
	}

}
