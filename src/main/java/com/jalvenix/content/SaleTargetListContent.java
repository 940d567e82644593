/*
 * Wraps a list of SaleTargetContent records in the data field; getData returns null until setData
 * supplies a list.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class SaleTargetListContent extends BaseContent
{
	private ArrayList<SaleTargetContent> data = null;

	public ArrayList<SaleTargetContent> getData()
	{
		return data;
	}

	public void setData(ArrayList<SaleTargetContent> data)
	{
		this.data = data;
	}
	
	
}
