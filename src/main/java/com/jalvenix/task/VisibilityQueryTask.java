/*
 * Sends a flag for one work record through GroupApi.addWorkRecordEvaluation, chosen by evaluate,
 * which defaults to true but is always set by the constructor.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class VisibilityQueryTask extends NetTask {
	private String recordId;
	private boolean evaluate = true;

	public VisibilityQueryTask(String recordId, boolean evaluate) {
		this.recordId = recordId;
		this.evaluate = evaluate;
	}

	@Override
	protected BaseContent buildContent() {
		// An evaluation is sent as 1 and its withdrawal as 0.
		int publicPost = 0;
		if (evaluate)
			publicPost = 1;
		return GroupApi.addWorkRecordEvaluation("", "", recordId, publicPost);
	}

}
