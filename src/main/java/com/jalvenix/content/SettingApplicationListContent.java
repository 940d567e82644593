/*
 * Models a nested settings response. The outer data list holds SettingApplicationListItemContent
 * entries, and each entry may carry an ApplicationApproverListContent. That holder's data list
 * contains ApproverListContent groups, each with a type and a list of ApproverItemContent entries
 * that give a user_id and a hint. CustomerTemplateListContent stands apart and holds an ext_info
 * list of ShenpiCustomItemContent. The top-level data, each item's data and ext_info start null,
 * while both approver lists start empty, so only those two lower levels can be iterated without a
 * null check.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SettingApplicationListContent extends BaseContent
{
	private ArrayList<SettingApplicationListItemContent> data = null;

	public ArrayList<SettingApplicationListItemContent> getData()
	{
		return data;
	}

	public void setData(ArrayList<SettingApplicationListItemContent> data)
	{
		this.data = data;
	}
	
	public static class SettingApplicationListItemContent
	{
		private String user_id = "";
		
		private String type = "";
		
		private String id = "";
		
		private String content = "";
		
		private ApplicationApproverListContent data = null;

		public String getContent()
		{
			return content;
		}

		public ApplicationApproverListContent getData()
		{
			return data;
		}

		public String getId()
		{
			return id;
		}

		public String getType()
		{
			return type;
		}

		public String getUser_id()
		{
			return user_id;
		}

		public void setContent(String content)
		{
			this.content = content;
		}

		public void setData(ApplicationApproverListContent data)
		{
			this.data = data;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}
		
		
	}

	public static class ApplicationApproverListContent
	{
		/**
		 * Starts as an empty list, so a freshly built holder iterates as empty, though setData can
		 * still replace it with null.
		 */
		private ArrayList<ApproverListContent> data = new ArrayList<ApproverListContent>();

		public ArrayList<ApproverListContent> getData()
		{
			return data;
		}

		public void setData(ArrayList<ApproverListContent> data)
		{
			this.data = data;
		}
		
		
	}
	
	/**
	 * No other type in this file refers to it; ext_info starts null until setExt_info is called.
	 */
	public static class CustomerTemplateListContent extends BaseContent
	{
		private ArrayList<ShenpiCustomItemContent> ext_info = null;

		public ArrayList<ShenpiCustomItemContent> getExt_info()
		{
			return ext_info;
		}

		public void setExt_info(ArrayList<ShenpiCustomItemContent> ext_info)
		{
			this.ext_info = ext_info;
		}
	}
	
	public static class ApproverListContent
	{
		private String type = "";
		private ArrayList<ApproverItemContent> list = new ArrayList<ApproverItemContent>();

		public ArrayList<ApproverItemContent> getList()
		{
			return list;
		}

		public String getType()
		{
			return type;
		}

		public void setList(ArrayList<ApproverItemContent> list)
		{
			this.list = list;
		}

		public void setType(String type)
		{
			this.type = type;
		}
		
		
	}
	
	/**
	 * Declares Serializable with a fixed serialVersionUID, while ApproverListContent, which lists
	 * these items, does not declare Serializable itself.
	 */
	public static class ApproverItemContent implements Serializable
	{
		private static final long serialVersionUID = 2628415422991830029L;
		private String user_id = "";
		private String hint = "";
		
		public String getHint()
		{
			return hint;
		}
		public String getUser_id()
		{
			return user_id;
		}
		public void setHint(String hint)
		{
			this.hint = hint;
		}
		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}
		
		
	}
}
