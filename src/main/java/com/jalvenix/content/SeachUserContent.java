/*
 * Wraps a user search result: a count string and a list of GroupInfoContent.GroupUser items.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class SeachUserContent extends BaseContent
{

	private SeachUserContentWrapper data;

	public SeachUserContentWrapper getData()
	{
		return data;
	}

	public void setData(SeachUserContentWrapper data)
	{
		this.data = data;
	}

	public static class SeachUserContentWrapper
	{
		/**
		 * Neither field has an initializer, so both stay null until set, unlike the empty-string
		 * defaults used by the other content types.
		 */
		private String count;

		private ArrayList<GroupInfoContent.GroupUser> items;

		public String getCount()
		{
			return count;
		}

		public ArrayList<GroupInfoContent.GroupUser> getItems()
		{
			return items;
		}

		public void setCount(String count)
		{
			this.count = count;
		}

		public void setItems(ArrayList<GroupInfoContent.GroupUser> items)
		{
			this.items = items;
		}

	}
}
