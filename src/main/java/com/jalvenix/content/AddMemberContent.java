/*
 * Response holder that pairs one GroupUser in data with a task_id string.
 */
package com.jalvenix.content;

public class AddMemberContent extends BaseContent {
	private GroupInfoContent.GroupUser data = null;
	private String task_id = "";

	public GroupInfoContent.GroupUser getData() {
		return data;
	}

	public String getTask_id() {
		// The getter never returns null, because a task_id set to null is read back as "".
		return task_id == null ? "" : task_id;
	}

	public void setData(GroupInfoContent.GroupUser data) {
		this.data = data;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}
	
	
}
