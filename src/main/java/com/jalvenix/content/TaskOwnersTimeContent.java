/*
 * Carries a list of user id and time pairs, one TaskOwnerTime per user, and the list is null until
 * setData is called. The time is kept as an unparsed string, and the pair class implements
 * Serializable.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskOwnersTimeContent extends BaseContent
{
	private ArrayList<TaskOwnerTime> data = null;

	public ArrayList<TaskOwnerTime> getData()
	{
		return data;
	}

	public void setData(ArrayList<TaskOwnerTime> data)
	{
		this.data = data;
	}
	
	public static class TaskOwnerTime implements Serializable
	{
		private static final long serialVersionUID = -5981032718522793580L;
		
		private String user_id = "";
		private String time = "";
		
		public String getTime() {
			return time;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
	}
}
