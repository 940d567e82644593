/*
 * Uploads a batch of customers as one JSON string through GroupApi.batchCreateCustomers. The
 * constructor stores a deepCopy of each customer with its comments set to null, and buildContent
 * serializes those copies with GroupsHelper.EmptyValueFilter.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class CustomerUploadTask extends NetTask {
	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();

	public CustomerUploadTask(ArrayList<CustomerItemContent> customers) {
		// A null list leaves the batch empty, so an empty JSON array is sent.
		if (customers != null) {
			for (CustomerItemContent customer : customers) {
				CustomerItemContent clone = (CustomerItemContent) customer.deepCopy();
				clone.setComments(null);
				this.customers.add(clone);
				
				if (clone.getExt_info() != null) {
					// The hint, option flag, show type and name are nulled on every extension
					// field, as are the value's options and type extra, before serialization.
					for (ShenpiCustomItemContent content : clone.getExt_info()) {
						content.setHint(null);
						content.setIs_option(null);
						content.setShow_type(null);
						content.setName(null);
						
						if (content.getValue() != null) {
							content.getValue().setOptions(null);
							content.getValue().setType_extra(null);
						}
					}
				}
			}
		}
	}

	@Override
	protected BaseContent buildContent() {
		String customers = JSON.toJSONString(this.customers, new GroupsHelper.EmptyValueFilter());

		return GroupApi.batchCreateCustomers("", "", customers);
	}

}
