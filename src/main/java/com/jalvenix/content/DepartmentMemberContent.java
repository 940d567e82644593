/*
 * Carries one department member's user id, nickname, avatar and role as strings. Each field starts
 * as an empty string and its getter returns it unchanged, so a null passed to a setter comes back
 * as null.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class DepartmentMemberContent extends BaseContent implements Serializable{
	private static final long serialVersionUID = -9097000259335322466L;

	public DepartmentMemberContent() {
	}
	
	private String user_id = "";
	private String nickname = "";
	private String avatar = "";
	private String user_role = "";
	public String getAvatar() {
		return avatar;
	}
	public String getNickname() {
		return nickname;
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
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void setUser_role(String user_role) {
		this.user_role = user_role;
	}
	
	
}
