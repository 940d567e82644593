/*
 * Wraps a single GroupInfo in data, which stays null until setData is called.
 */
package com.jalvenix.content;

public class CreateGroupContent extends BaseContent
{
	private GroupInfoContent.GroupInfo data = null;

	public GroupInfoContent.GroupInfo getData() {
		return data;
	}

	public void setData(GroupInfoContent.GroupInfo data) {
		this.data = data;
	}

}
