/*
 * Holds the six request arguments until buildContent runs the single GroupApi.getCustomOptionsList
 * call on the NetTask pool.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Passes all six arguments unchanged to getCustomOptionsList, with page size and page as ints.
 */
public class PagedSearchTask extends NetTask {
	private String refAppId;
	private String showItemKey;
	private String showOtherRef;
	private int pageSize;
	private String keyword;
	int page;

	/**
	 * pageSize comes before page here and in the API call, and both stay ints.
	 */
	public PagedSearchTask(String refAppId, String showItemKey, String showOtherRef,
			int pageSize, int page, String keyword) {
		this.refAppId = refAppId;
		this.showItemKey = showItemKey;
		this.showOtherRef = showOtherRef;
		this.pageSize = pageSize;
		this.page = page;
		this.keyword = keyword;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getCustomOptionsList(refAppId, showItemKey, showOtherRef, pageSize,
				page, keyword);
	}

}
