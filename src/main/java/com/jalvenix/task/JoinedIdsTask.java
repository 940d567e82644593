/*
 * Sends a job id, its follower ids joined with '|', and its cycle type through
 * GroupApi.addFollowers.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class JoinedIdsTask extends NetTask {
	private String jobId;
	private String cycleType;
	private ArrayList<String> followerIds = null;

	public JoinedIdsTask(String jobId, String cycleType,
			ArrayList<String> followerIds) {
		this.jobId = jobId;
		this.cycleType = cycleType;
		this.followerIds = followerIds;
	}

	/**
	 * Null or empty gives an empty string. Otherwise each item is followed by '|' and the trailing
	 * one is removed, so [x, y] becomes x|y; a null element is appended as the text null.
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
		String result = joinItems(followerIds);
		return GroupApi.addFollowers("", "", jobId, result, cycleType);
	}

}
