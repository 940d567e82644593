/*
 * Wraps a task search result: a count string and a list of task items, held in a nested
 * WrapperContent under data.
 */
package com.jalvenix.content;

import com.jalvenix.content.JobListContent.JobItemContent;

import java.util.ArrayList;

public class JobSearchContent extends BaseContent
{
	/**
	 * count defaults to "", and items stays null until set.
	 */
	public static class WrapperContent
	{
		private String count = "";
		private ArrayList<JobItemContent> items = null;
		
		public String getCount()
		{
			return count;
		}
		public ArrayList<JobItemContent> getItems()
		{
			return items;
		}
		public void setCount(String count)
		{
			this.count = count;
		}
		public void setItems(ArrayList<JobItemContent> items)
		{
			this.items = items;
		}
	}
	
	private WrapperContent data;

	public WrapperContent getData()
	{
		return data;
	}

	public void setData(WrapperContent data)
	{
		this.data = data;
	}
	
}
