package com.jalvenix.content;

import java.util.ArrayList;

/**
 * Organizations found by a search, under data.items.
 */
public class SearchOrganizationContent extends BaseContent
{
	private SearchResult data = null;

	public SearchResult getData()
	{
		return data;
	}

	public void setData(SearchResult data)
	{
		this.data = data;
	}

	public static class SearchResult
	{
		private ArrayList<OrganizationInfoContent> items = null;

		public ArrayList<OrganizationInfoContent> getItems()
		{
			return items;
		}

		public void setItems(ArrayList<OrganizationInfoContent> items)
		{
			this.items = items;
		}
	}
}
