/*
 * Supplies a NetTask request that fetches follower tasks, passing empty strings for both
 * arguments.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

public class DefaultContentTask extends NetTask{

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getFollowerTasks("", "");
	}

}
