/*
 * Response wrapper around a list of key/value sale steps, with a comparator that orders steps in
 * ascending order of their value read as an integer.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class SaleStepContent extends BaseContent {

	private ArrayList<SaleStep> data = null;

	public ArrayList<SaleStep> getData()
	{
		return data;
	}

	public void setData(ArrayList<SaleStep> data) 
	{
		this.data = data;
	}

	public static class SaleStep implements Serializable
	{
		/**
		 * Steps are Serializable so they can travel inside serialized objects; the no-argument
		 * constructor leaves key and value as empty strings.
		 */
		private static final long serialVersionUID = -2602900890441998682L;
		private String key = "";
		private String value = "";
		public String getKey() 
		{
			return key;
		}
		public String getValue() 
		{
			return value;
		}
		public void setKey(String key) 
		{
			this.key = key;
		}
		public void setValue(String value)
		{
			this.value = value;
		}
		public SaleStep(String key, String value) 
		{
			super();
			this.setKey(key);
			this.setValue(value);
		}
		public SaleStep() 
		{
		}
		
	}
	/**
	 * Reads the value field directly and parses it with 0 as the fallback passed to parseIntOr.
	 * Example: values "3", "1" and "2" sort as 1, 2, 3, and equal numbers compare as 0.
	 */
	public static class SaleStepCompartor implements Comparator<SaleStep>
	{
		@Override
		public int compare(SaleStep object1,
				SaleStep object2) 
		{
			
			int value1 = GroupsHelper.parseIntOr(object1.value, 0);
			int value2 = GroupsHelper.parseIntOr(object2.value, 0);
			if(value1==value2)
				return 0;
			else if(value1>value2)
				return 1;
			else
				return -1;
		}
	}
}
