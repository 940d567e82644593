package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class VisibilityQueryTask extends NetTask {
	private String userId;
	private boolean visible = true;

	public VisibilityQueryTask(String userId, boolean visible) {
		this.userId = userId;
		this.visible = visible;
	}

	@Override
	protected BaseContent buildContent() {
		// Visible is sent as 1 and hidden as 0.
		int publicPost = 0;
		if (visible)
			publicPost = 1;
		return GroupApi.addWorkRecordEvaluation("", "", userId, publicPost);
	}

}
