/*
 * Runs on the activity's handler after a date confirm and sends the listener's item to the page as
 * JSON, filtered through GroupsHelper.EmptyValueFilter.
 */
package com.jalvenix.activity;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;

class DateUpdateTask implements Runnable {
	final DateConfirmListener listener;

	DateUpdateTask(final DateConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.sendResultToJs(JSON.toJSONString(listener.item,
				new GroupsHelper.EmptyValueFilter()));
	}
}
