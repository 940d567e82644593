/*
 * Requests one page of sales opportunities for the search conditions through
 * GroupApi.getAllSalesOpportunities. The page index and mode are sent as decimal strings; for
 * example, page 2 in MODE_THREE sends "2" and "3".
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SearchCondition;
import com.jalvenix.net.GroupApi;

public class PagedListTask extends NetTask {
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	
	private SearchCondition requestParams = null;
	private int pageIndex;
	private int pageType = MODE_ONE;

	public PagedListTask(SearchCondition params, int page, int pageType) {
		this.requestParams = params;
		this.pageIndex = page;
		this.pageType = pageType;
	}
	
	@Override
	protected BaseContent buildContent() {
		return GroupApi.getAllSalesOpportunities("","", "" + pageIndex, "" + pageType, requestParams);
	}
}
