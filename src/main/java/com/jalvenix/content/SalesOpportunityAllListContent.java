/*
 * Wraps one SalesOpportunityListItemContent, which bundles a list of SalesOpportunityContent
 * records with two count strings.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class SalesOpportunityAllListContent extends BaseContent
{
	private SalesOpportunityListItemContent data = null;

	public SalesOpportunityListItemContent getData()
	{
		return data;
	}

	public void setData(SalesOpportunityListItemContent data)
	{
		this.data = data;
	}

	/**
	 * Keeps the opportunity list together with count and noauth_count, both stored as strings
	 * rather than parsed numbers.
	 */
	public static class SalesOpportunityListItemContent
	{
		private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> list = null;
		private String count = "";
		private String noauth_count = "";
		
		public String getCount()
		{
			return count;
		}
		public ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> getList()
		{
			return list;
		}
		/**
		 * A null noauth_count reads as "0", but the default empty string is returned unchanged, so
		 * a caller may see either "" or "0" when no count was given.
		 */
		public String getNoauth_count()
		{
			return noauth_count == null? "0" : noauth_count;
		}
		public void setCount(String count)
		{
			this.count = count;
		}
		public void setList(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> list)
		{
			this.list = list;
		}
		public void setNoauth_count(String noauth_count)
		{
			this.noauth_count = noauth_count;
		}
		
		
	}
}
