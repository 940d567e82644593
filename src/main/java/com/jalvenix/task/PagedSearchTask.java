package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Passes all six arguments unchanged to getCustomOptionsList, with page number and size as ints.
 */
public class PagedSearchTask extends NetTask {
	private String userId;
	private String groupId;
	private String startTime;
	private int pageNo;
	private String sortOrder;
	int pageSize;

	public PagedSearchTask(String userId, String groupId, String startTime,
			int pageNo, int pageSize, String sortOrder) {
		this.userId = userId;
		this.groupId = groupId;
		this.startTime = startTime;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.sortOrder = sortOrder;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getCustomOptionsList(userId, groupId, startTime, pageNo,
				pageSize, sortOrder);
	}

}
