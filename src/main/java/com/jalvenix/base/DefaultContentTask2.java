/*
 * A NetTask whose build step calls GroupApi.getUserCompleteTaskCount with two empty strings and
 * returns that content.
 */
package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;

public class DefaultContentTask2 extends NetTask {

	@Override
	protected BaseContent buildContent() {
		BaseContent content = GroupApi.getUserCompleteTaskCount("","");
		return content;
	}

}
