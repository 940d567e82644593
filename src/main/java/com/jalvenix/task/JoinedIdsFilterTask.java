/*
 * Sends a task id, its owner ids joined with '|', and its cycle type through
 * GroupApi.updateTaskOwners.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class JoinedIdsFilterTask extends NetTask {
	private String taskId;
	private String cycleType;
	private ArrayList<String> ownerIds = null;

	public JoinedIdsFilterTask(String taskId, String cycleType,
			ArrayList<String> ownerIds) {
		this.taskId = taskId;
		this.cycleType = cycleType;
		this.ownerIds = ownerIds;
	}

	/**
	 * Appends '|' after every item and then deletes the last character; a null or empty list gives
	 * an empty string. Example: [a, b, c] gives a|b|c.
	 */
	private String joinItems(ArrayList<String> items) {
		StringBuilder results = new StringBuilder();
		if (items == null || items.size() == 0) {
			return results.toString();
		}

		for (String item : items) {
			results.append(item);
			results.append("|");
		}
		results.deleteCharAt(results.length() - 1);
		return results.toString();
	}

	@Override
	protected BaseContent buildContent() {
		String result = joinItems(ownerIds);
		return GroupApi.updateTaskOwners("", "", taskId, result, cycleType);
	}

}
