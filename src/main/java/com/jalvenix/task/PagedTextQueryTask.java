/*
 * Requests one page of a company's customer sale chance list through
 * GroupApi.getCustomerSaleChanceList, sending the page number as a decimal string, for example 3
 * as "3".
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class PagedTextQueryTask extends NetTask {
	private String companyId = "";
	private int pageNumber = 1;

	public PagedTextQueryTask(String companyId, int pageNo) {
		this.companyId = companyId;
		this.pageNumber = pageNo;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi
				.getCustomerSaleChanceList("", "", companyId, "" + pageNumber);
	}

}
