/*
 * Wraps a single GroupApi.generatePdfFile call; flowId defaults to empty, but the constructor
 * always overwrites it.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Requests PDF generation for the flow.
 */
public class KeyQueryTask extends NetTask {
	private String flowId = "";

	public KeyQueryTask(String flowId) {
		this.flowId = flowId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.generatePdfFile("", "", flowId);
	}

}
