/*
 * Fetches the detail of one work record by recordId through GroupApi.getWorkRecordDetail, with the
 * first two arguments empty.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class TargetIdQueryTask extends NetTask {

	private String recordId;

	public TargetIdQueryTask(String recordId) {
		this.recordId = recordId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getWorkRecordDetail("", "", recordId);
	}
}
