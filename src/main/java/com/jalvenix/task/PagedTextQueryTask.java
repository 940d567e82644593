package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PagedTextQueryTask extends NetTask {
	private String keyword = "";
	private int pageNumber = 1;

	public PagedTextQueryTask(String keyword, int pageNo) {
		this.keyword = keyword;
		this.pageNumber = pageNo;
	}

	@Override
	protected BaseContent buildContent() {
		// The page number is sent as a decimal string, e.g. 2 gives "2".
		return GroupApi
				.getCustomerSaleChanceList("", "", keyword, "" + pageNumber);
	}

}
