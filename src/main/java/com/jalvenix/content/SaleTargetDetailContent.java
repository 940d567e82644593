/*
 * Wraps a single SaleTargetContent in the data field, which stays null until setData is called.
 */
package com.jalvenix.content;

public class SaleTargetDetailContent extends BaseContent
{
	private SaleTargetContent data = null;

	public SaleTargetContent getData()
	{
		return data;
	}

	public void setData(SaleTargetContent data)
	{
		this.data = data;
	}
	
	
}
