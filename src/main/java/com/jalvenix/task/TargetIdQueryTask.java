package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches one work record's detail by id.
 */
public class TargetIdQueryTask extends NetTask {

	private String targetId;

	public TargetIdQueryTask(String targetId) {
		this.targetId = targetId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getWorkRecordDetail("", "", targetId);
	}
}
