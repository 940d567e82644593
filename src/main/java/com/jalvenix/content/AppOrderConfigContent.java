/*
 * Models an app ordering configuration: a top-level holder wraps one AppOrderAndTypeContent, which
 * groups typed lists of order items, two string type lists and a list of folders naming the apps
 * they contain. AppOrderConfigItem can nest further items through app_list, forming a tree of
 * entries. getAppBelongFolder walks the folder list to map an app name to its folder. All five
 * classes implement Serializable with a fixed serialVersionUID.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AppOrderConfigContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = 6102002053629846851L;
	private AppOrderAndTypeContent data = null;

	public AppOrderAndTypeContent getData()
	{
		return data;
	}

	public void setData(AppOrderAndTypeContent data)
	{
		this.data = data;
	}
	
	public static class AppFolderContent implements Serializable
	{
		private static final long serialVersionUID = -7488836167704760161L;
		private String folder = "";
		/**
		 * App names belonging to this folder; it may be null, and getAppBelongFolder skips such
		 * entries.
		 */
		private ArrayList<String> name = null;
		
		public String getFolder()
		{
			return folder;
		}
		
		public ArrayList<String> getName()
		{
			return name;
		}
		
		public void setFolder(String folder)
		{
			this.folder = folder;
		}

		public void setName(ArrayList<String> name)
		{
			this.name = name;
		}
	}
	
	public static class AppOrderAndTypeContent implements Serializable
	{
		private static final long serialVersionUID = -5571734166811456959L;
		private ArrayList<AppOrderTypeContent> type_list = null;
		private ArrayList<String> company_type_list = null;
		private ArrayList<String> function_type_list = null;
		private ArrayList<AppFolderContent> app_folder = null;
		
		/**
		 * Returns the folder of the first entry whose name list contains name_str by equals, or
		 * null when app_folder is null or nothing matches. Entries with a null name list are
		 * skipped. For example, with folder A holding ["mail","chat"] and folder B holding
		 * ["chat"], "chat" yields A, because the scan stops at the first hit.
		 */
		public String getAppBelongFolder(String name_str)
		{
			if(app_folder != null)
			{
				for(AppFolderContent item : app_folder)
				{
					if(item.getName() != null && item.getName().contains(name_str))
					{
						return item.getFolder();
					}
				}
			}
			
			return null;
		}
		
		public ArrayList<AppFolderContent> getApp_folder()
		{
			return app_folder;
		}

		public ArrayList<String> getCompany_type_list()
		{
			return company_type_list;
		}
		
		public ArrayList<String> getFunction_type_list()
		{
			return function_type_list;
		}

		public ArrayList<AppOrderTypeContent> getType_list()
		{
			return type_list;
		}

		public void setApp_folder(ArrayList<AppFolderContent> app_folder)
		{
			this.app_folder = app_folder;
		}

		public void setCompany_type_list(ArrayList<String> company_type_list)
		{
			this.company_type_list = company_type_list;
		}
		
		public void setFunction_type_list(ArrayList<String> function_type_list)
		{
			this.function_type_list = function_type_list;
		}

		public void setType_list(ArrayList<AppOrderTypeContent> type_list)
		{
			this.type_list = type_list;
		}
	}
	
	public static class AppOrderTypeContent implements Serializable
	{
		private static final long serialVersionUID = 5544359087356174646L;
		private String type = "";
		private ArrayList<AppOrderConfigItem> data_list = null;
		
		public ArrayList<AppOrderConfigItem> getData_list()
		{
			return data_list;
		}
		
		public String getType()
		{
			return type;
		}
		
		public void setData_list(ArrayList<AppOrderConfigItem> data_list)
		{
			this.data_list = data_list;
		}
		
		public void setType(String type)
		{
			this.type = type;
		}
	}

	public static class AppOrderConfigItem implements Serializable
	{
		private static final long serialVersionUID = 3906619787304807001L;
		private String name = "";
		private ArrayList<AppOrderConfigItem> app_list = null;
		
		public AppOrderConfigItem()
		{}
	
		/**
		 * With have_item true, the item starts with an empty child list ready for additions; with
		 * false, app_list stays null, so code reading children must test for null.
		 */
		public AppOrderConfigItem(String str, boolean have_item)
		{
			name = str;

			if(have_item)
			{
				app_list = new ArrayList<AppOrderConfigItem>();
			}
		}
		
		public ArrayList<AppOrderConfigItem> getApp_list()
		{
			return app_list;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setApp_list(ArrayList<AppOrderConfigItem> app_list)
		{
			this.app_list = app_list;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
	}
}
