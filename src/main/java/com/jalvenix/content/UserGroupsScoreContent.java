/*
 * Response model whose data is a list of GroupScore entries, each pairing a group_id with a score
 * string. The list and both fields start null, with no empty-string defaults.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class UserGroupsScoreContent extends BaseContent {

	private ArrayList<GroupScore> data;

	public ArrayList<GroupScore> getData() {
		return data;
	}

	public void setData(ArrayList<GroupScore> data) {
		this.data = data;
	}

	public static class GroupScore {

		private String group_id;

		private String score;

		public String getGroup_id() {
			return group_id;
		}

		public String getScore() {
			return score;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public void setScore(String score) {
			this.score = score;
		}
	}
}
