/*
 * Pairs a group id with another user's id and can be serialized; both getters return "" in place
 * of null.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class ContactFavContent extends BaseContent implements Serializable{

	private static final long serialVersionUID = -4083710935763434326L;
	
	private String group_id = "";
	private String another_uid = "";
	

	
	/**
	 * Assigns group_id directly but routes another_uid through its setter. Either argument may be
	 * null and reads back as "".
	 */
	public ContactFavContent(String group_id, String another_uid) {
		super();
		this.group_id = group_id;
		setAnother_uid(another_uid);
	}

	public ContactFavContent() {
		super();
	}

	public String getAnother_uid() {
		return another_uid == null ? "" : another_uid;
	}
	public String getGroup_id() {
		return group_id == null ? "" : group_id;
	}
	public void setAnother_uid(String another_uid) {
		this.another_uid = another_uid;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	
	
	
}
