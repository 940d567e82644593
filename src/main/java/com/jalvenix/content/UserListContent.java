/*
 * Response model whose data is a list of GroupUser entries from GroupInfoContent, null until
 * setData is called.
 */
package com.jalvenix.content;

import com.jalvenix.content.GroupInfoContent.GroupUser;

import java.util.ArrayList;

public class UserListContent extends BaseContent {

	private ArrayList<GroupUser> data = null;

	public ArrayList<GroupUser> getData() {
		return data;
	}

	public void setData(ArrayList<GroupUser> data) {
		this.data = data;
	}

}
