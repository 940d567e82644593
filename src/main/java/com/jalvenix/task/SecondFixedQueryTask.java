/*
 * Takes no parameters and returns GroupApi.getSslChatInfo with both arguments empty.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class SecondFixedQueryTask extends NetTask {
	public SecondFixedQueryTask() {

	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getSslChatInfo("", "");
	}

}
