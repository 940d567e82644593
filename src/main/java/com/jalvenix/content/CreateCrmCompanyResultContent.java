/*
 * Holds the CrmCompanyDetailContent in data, which stays null until setData is called.
 */
package com.jalvenix.content;

public class CreateCrmCompanyResultContent extends BaseContent
{
	public CrmCompanyDetailContent getData() {
		return data;
	}
	public void setData(CrmCompanyDetailContent data) {
		this.data = data;
	}
	private CrmCompanyDetailContent data = null;
}
