/*
 * Models a response carrying a list of GroupInfo records and a separate list of strings named
 * tasks_update; both lists are null until their setters run.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class GroupListContent extends BaseContent {
	private ArrayList<GroupInfoContent.GroupInfo> data = null;
	private ArrayList<String> tasks_update = null;

	public ArrayList<GroupInfoContent.GroupInfo> getData() {
		return data;
	}

	public ArrayList<String> getTasks_update() {
		return tasks_update;
	}
	
	public void setData(ArrayList<GroupInfoContent.GroupInfo> data) {
		this.data = data;
	}

	public void setTasks_update(ArrayList<String> tasks_update) {
		this.tasks_update = tasks_update;
	}
}
