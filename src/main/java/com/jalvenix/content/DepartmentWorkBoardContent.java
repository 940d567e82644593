/*
 * Wraps a work board response: a WorkBoardContent with users, per-day works and group info, plus a
 * server_time string. The getters for data, group, users and works never return null. When the
 * field is unset they build a fresh empty object that is not stored, so each call yields a new one
 * and changes made to it are lost.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class DepartmentWorkBoardContent extends BaseContent {
	public DepartmentWorkBoardContent() {
	}
	
	private WorkBoardContent data = null;
	/**
	 * Unlike the object getters, getServer_time returns the stored string without null handling.
	 */
	private String server_time = "";
	public WorkBoardContent getData() {
		return data==null?new WorkBoardContent():data;
	}
	public String getServer_time() {
		return server_time;
	}
	public void setData(WorkBoardContent data) {
		this.data = data;
	}
	public void setServer_time(String server_time) {
		this.server_time = server_time;
	}
	
	public static class WorkBoardContent {
		public WorkBoardContent(){
		}
		
		private ArrayList<UserInfo> users = null;
		private ArrayList<WorksInOneDayContent> works = null;
		private GroupInfoContent.GroupInfo group = null;
		
		public GroupInfoContent.GroupInfo getGroup() {
			return group==null?new GroupInfoContent.GroupInfo():group;
		}
		public ArrayList<UserInfo> getUsers() {
			return users==null?new ArrayList<UserInfo>():users;
		}
		public ArrayList<WorksInOneDayContent> getWorks() {
			return works==null?new ArrayList<WorksInOneDayContent>():works;
		}
		public void setGroup(GroupInfoContent.GroupInfo group) {
			this.group = group;
		}
		public void setUsers(ArrayList<UserInfo> users) {
			this.users = users;
		}
		public void setWorks(ArrayList<WorksInOneDayContent> works) {
			this.works = works;
		}
		
		/**
		 * Holds only user id, nickname and avatar, each defaulting to an empty string; its getters
		 * return the stored values unchanged.
		 */
		public static class UserInfo {
			public UserInfo(){
			}
			
			private String user_id = "";
			private String nickname = "";
			private String avatar = "";
			public String getAvatar() {
				return avatar;
			}
			public String getNickname() {
				return nickname;
			}
			public String getUser_id() {
				return user_id;
			}
			public void setAvatar(String avatar) {
				this.avatar = avatar;
			}
			public void setNickname(String nickname) {
				this.nickname = nickname;
			}
			public void setUser_id(String user_id) {
				this.user_id = user_id;
			}
			
			
		}
	}
}
