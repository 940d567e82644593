/*
 * Wraps one company detail: a CrmCustomerCompanyDetailWrapper that bundles the company info, a
 * list of customer items and a list of sales opportunity entries. Each part is a separate nullable
 * reference with its own setter, so any part may be missing while the others are present.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CrmCustomerCompanyDetailContent extends BaseContent
{
	private CrmCustomerCompanyDetailWrapper data = null;

	public CrmCustomerCompanyDetailWrapper getData() {
		return data;
	}

	public void setData(CrmCustomerCompanyDetailWrapper data) {
		this.data = data;
	}
	
	/**
	 * Groups the three parts under one data object. No code here ties customers or
	 * sale_chance_list to com_info, so whoever fills the object decides whether they match.
	 */
	public static class CrmCustomerCompanyDetailWrapper
	{
		private CrmCompanyDetailContent com_info = null;
		private ArrayList<CustomerListContent.CustomerItemContent> customers = null;
		private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> sale_chance_list = null;
		
		
		
		public CrmCompanyDetailContent getCom_info() {
			return com_info;
		}
		public ArrayList<CustomerListContent.CustomerItemContent> getCustomers() {
			return customers;
		}
		public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getSale_chance_list() {
			return sale_chance_list;
		}
		public void setCom_info(CrmCompanyDetailContent com_info) {
			this.com_info = com_info;
		}
		public void setCustomers(
				ArrayList<CustomerListContent.CustomerItemContent> customers) {
			this.customers = customers;
		}
		public void setSale_chance_list(
				ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> sale_chance_list) {
			this.sale_chance_list = sale_chance_list;
		}
		
		
	}
}
