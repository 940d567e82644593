/*
 * Response wrapper holding a list of group users; data stays null until setData is called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ReadedUserListContent extends BaseContent {
	private ArrayList<GroupInfoContent.GroupUser> data = null;

	public ArrayList<GroupInfoContent.GroupUser> getData()
	{
		return data;
	}

	public void setData(ArrayList<GroupInfoContent.GroupUser> data) 
	{
		this.data = data;
	}

	
}
