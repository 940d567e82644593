/*
 * Calls GroupApi.getAppsByUserId only when a user was signed in at construction; otherwise the
 * result is null.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class ProfileGuardedTask extends NetTask {
	public ProfileGuardedTask() {
	}

	@Override
	protected BaseContent buildContent() {
		if (user != null) {
			BaseContent result = GroupApi.getAppsByUserId("", "");
			return result;
		}

		return null;
	}
}
