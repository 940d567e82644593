/*
 * Holds a flat list of SalesOpportunityContent records with a noauth_count string, without the
 * separate count that SalesOpportunityListItemContent carries.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class SalesOpportunityListContent extends BaseContent
{
	private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data = null;
	private String noauth_count = "";
	
	public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getData()
	{
		return data;
	}

	/**
	 * Null becomes "0", but the default empty string is passed through as "", so either value can
	 * mean that no count was given.
	 */
	public String getNoauth_count()
	{
		return noauth_count == null?"0" : noauth_count;
	}

	public void setData(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> data)
	{
		this.data = data;
	}

	public void setNoauth_count(String noauth_count)
	{
		this.noauth_count = noauth_count;
	}
	
	
}
