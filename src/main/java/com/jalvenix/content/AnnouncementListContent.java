/*
 * Holds a list of announcement entries, each a flat set of string fields in a nested item class,
 * on top of the shared result and error fields inherited from BaseContent. The count getters fall
 * back to "0" and the flag and author getters fall back to "" when a field has been set to null.
 * Every other getter returns whatever was last set, null included.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class AnnouncementListContent extends BaseContent
{
	/**
	 * Stays null until setData is called, and getData returns it as is, so callers must check for
	 * null before iterating.
	 */
	private ArrayList<AnnouncementItemContent> data = null;
	
	public ArrayList<AnnouncementItemContent> getData()
	{
		return data;
	}

	public void setData(ArrayList<AnnouncementItemContent> data)
	{
		this.data = data;
	}

	public static class AnnouncementItemContent
	{
		private String ann_id = "";
		private String title = "";
		private String author_user_id = "";
		private String issue_time = "";
		private String read_num = "";
		private String author_nickname = "";
		private String unread_num = "";
		private String is_urgent = "";
		private String is_read = "";
		/**
		 * Unlike the string fields, this list starts as null, and its getter returns null
		 * unchanged.
		 */
		private ArrayList<String> group_ids = null;
		
		public String getAnn_id()
		{
			return ann_id;
		}
		
		public String getAuthor_nickname()
		{
			return author_nickname;
		}
		
		public String getAuthor_user_id()
		{
			return (author_user_id == null) ? "" : author_user_id;
		}
		
		public ArrayList<String> getGroup_ids()
		{
			return group_ids;
		}
		
		public String getIs_read()
		{
			return (is_read == null) ? "" : is_read;
		}
		
		public String getIs_urgent()
		{
			return (is_urgent == null) ? "" : is_urgent;
		}
		
		public String getIssue_time()
		{
			return issue_time;
		}
		
		public String getRead_num()
		{
			// A null count reads as "0" rather than "", so a caller parsing it as a number gets
			// zero; for example, after setRead_num(null) this returns "0".
			return (read_num == null) ? "0" : read_num;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public String getUnread_num()
		{
			return (unread_num == null) ? "0" : unread_num;
		}
		
		public void setAnn_id(String ann_id)
		{
			this.ann_id = ann_id;
		}
		
		public void setAuthor_nickname(String author_nickname)
		{
			this.author_nickname = author_nickname;
		}
		
		public void setAuthor_user_id(String author_user_id)
		{
			this.author_user_id = author_user_id;
		}
		
		public void setGroup_ids(ArrayList<String> group_ids)
		{
			this.group_ids = group_ids;
		}
		
		public void setIs_read(String is_read)
		{
			this.is_read = is_read;
		}
		
		public void setIs_urgent(String is_urgent)
		{
			this.is_urgent = is_urgent;
		}
		
		public void setIssue_time(String issue_time)
		{
			this.issue_time = issue_time;
		}
		
		public void setRead_num(String read_num)
		{
			this.read_num = read_num;
		}
		
		public void setTitle(String title)
		{
			this.title = title;
		}
		
		public void setUnread_num(String unread_num)
		{
			this.unread_num = unread_num;
		}
	}
}
