/*
 * Response holder whose data is a list of AddMemberItemContent records, each made of flat string
 * fields for one member of a group. The type only carries values through getters and setters and
 * computes nothing.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class AddMemberResultContent extends BaseContent {
	private ArrayList<AddMemberItemContent> data = null;

	public ArrayList<AddMemberItemContent> getData() {
		return data;
	}

	public void setData(ArrayList<AddMemberItemContent> data) {
		this.data = data;
	}

	/**
	 * Holds the company, group and user ids of one member, together with nicknames, avatar and
	 * role, all stored as strings.
	 */
	public static class AddMemberItemContent {

		/**
		 * Fields start as "", but these getters return exactly what was set, so a null passed to a
		 * setter comes back as null.
		 */
		private String company_id = "";
		private String group_id = "";
		private String user_id = "";
		private String nickname = "";
		private String nickname_en = "";
		private String avatar = "";
		private String user_role = "";

		public String getAvatar() {
			return avatar;
		}

		public String getCompany_id() {
			return company_id;
		}

		public String getGroup_id() {
			return group_id;
		}

		public String getNickname() {
			return nickname;
		}

		public String getNickname_en() {
			return nickname_en;
		}

		public String getUser_id() {
			return user_id;
		}

		public String getUser_role() {
			return user_role;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setCompany_id(String company_id) {
			this.company_id = company_id;
		}

		public void setGroup_id(String group_id) {
			this.group_id = group_id;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public void setNickname_en(String nickname_en) {
			this.nickname_en = nickname_en;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public void setUser_role(String user_role) {
			this.user_role = user_role;
		}

	}
}
