/*
 * Wraps one CustomerListContent.CustomerItemContent in data, which stays null until setData is
 * called.
 */
package com.jalvenix.content;

public class CustomerDetailContent extends BaseContent
{
	private CustomerListContent.CustomerItemContent data = null;

	public CustomerListContent.CustomerItemContent getData() {
		return data;
	}

	public void setData(CustomerListContent.CustomerItemContent data) {
		this.data = data;
	}
}
