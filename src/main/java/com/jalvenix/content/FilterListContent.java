package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named set of filters on a table app's fields; each filter holds the options chosen for one
 * field.
 */
public class FilterListContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name = "";
	private ArrayList<FilterContent> filters = null;

	public String getName()
	{
		return name;
	}

	public ArrayList<FilterContent> getFilters()
	{
		return filters;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFilters(ArrayList<FilterContent> filters)
	{
		this.filters = filters;
	}

	public static class FilterContent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String field = "";
		private String title = "";
		private String type = "";
		private ArrayList<OptionContent> options = null;

		public String getField()
		{
			return field;
		}

		public String getTitle()
		{
			return title;
		}

		public String getType()
		{
			return type;
		}

		public ArrayList<OptionContent> getOptions()
		{
			return options;
		}

		public void setField(String field)
		{
			this.field = field;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setOptions(ArrayList<OptionContent> options)
		{
			this.options = options;
		}
	}

	public static class OptionContent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String title = "";
		private String type = "";
		private String content = "";
		private ArrayList<String> contents = null;

		public String getTitle()
		{
			return title;
		}

		public String getType()
		{
			return type;
		}

		public String getContent()
		{
			return content;
		}

		public ArrayList<String> getContents()
		{
			return contents;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setContent(String content)
		{
			this.content = content;
		}

		public void setContents(ArrayList<String> contents)
		{
			this.contents = contents;
		}
	}
}
