package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class IdListJoinTask extends NetTask
{
	private String sessionId;
	private String targetId;

	private ArrayList<String> firstIds;
	private ArrayList<String> secondIds;

	public IdListJoinTask(String sessionId, String targetId, ArrayList<String> firstids, ArrayList<String> secondids)
	{
		this.sessionId = sessionId;
		this.targetId = targetId;
		this.firstIds = firstids;
		this.secondIds = secondids;
	}

	/**
	 * Joins each list with "|" and no trailing separator, e.g. ["a","b","c"] gives "a|b|c". A null
	 * or empty list gives "", and ids are not escaped.
	 */
	@Override
	protected BaseContent buildContent () {
		StringBuilder firstBuilder = new StringBuilder();
		if (firstIds != null) {
			for (int i = 0; i < firstIds.size(); i++) {
				firstBuilder.append(firstIds.get(i));
				if (i != firstIds.size() - 1) {
					firstBuilder.append("|");
				}
			}
		}

		StringBuilder secondBuilder = new StringBuilder();
		if (secondIds != null) {
			for (int i = 0; i < secondIds.size(); i++) {
				secondBuilder.append(secondIds.get(i));
				if (i != secondIds.size() - 1) {
					secondBuilder.append("|");
				}
			}
		}

		return GroupApi.updateFileFolderInfo(sessionId, targetId, firstBuilder.toString(), secondBuilder.toString());
	}
}
