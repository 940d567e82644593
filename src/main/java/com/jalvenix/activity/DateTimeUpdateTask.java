/*
 * Runs on the activity's handler after a date-time confirm and sends the listener's item to the
 * page as JSON, filtered through GroupsHelper.EmptyValueFilter.
 */
package com.jalvenix.activity;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;

class DateTimeUpdateTask implements Runnable {
	final DateTimeConfirmListener listener;

	DateTimeUpdateTask(final DateTimeConfirmListener lst) {
		listener = lst;
	}

	public void run() {
		listener.activity.sendResultToJs(JSON.toJSONString(listener.item,
				new GroupsHelper.EmptyValueFilter()));
	}
}
