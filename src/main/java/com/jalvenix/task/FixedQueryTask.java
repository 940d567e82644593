/*
 * Takes no parameters and returns GroupApi.getAllFlowTypes with both arguments empty.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class FixedQueryTask extends NetTask {

	public FixedQueryTask() {
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getAllFlowTypes("", "");
	}

}
