/*
 * Represents one entry tied to a customer. It carries ids for itself, the user, the company and
 * the customer, plus content, created and modified strings, a mid and a type. An attached file can
 * be given both as a FileItemContent and as file_id. All strings start empty and file starts null,
 * and the getters return fields as stored, so passing null to a setter makes the matching getter
 * return null.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class CustomerCommentsItemContent extends BaseContent implements Serializable{

	private static final long serialVersionUID = 3916024695303220344L;
	
	/**
	 * _id and id are stored and exposed separately through get_id and getId; neither is derived
	 * from the other.
	 */
	private String _id = "";
	private String id = "";
	private String user_id = "";
	private String company_id = "";
	private String customer_id = "";
	private String content = "";
	private String created = "";
	private String modified = "";
	private String mid = "";
	private String type = "";
	/**
	 * file and file_id are set independently, and nothing here keeps them in agreement.
	 */
	private FileItemContent file = null;
	
	private String file_id = "";

	
	
	public String getCompany_id() {
		return company_id;
	}
	public String getContent() {
		return content;
	}
	public String getCreated() {
		return created;
	}
	public String getCustomer_id() {
		return customer_id;
	}
	public FileItemContent getFile() {
		return file;
	}
	public String getFile_id() {
		return file_id;
	}
	public String getId() {
		return id;
	}
	public String getMid() {
		return mid;
	}
	public String getModified() {
		return modified;
	}
	public String getType() {
		return type;
	}
	public String getUser_id() {
		return user_id;
	}
	public String get_id() {
		return _id;
	}
	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
	}
	public void setFile(FileItemContent file) {
		this.file = file;
	}
	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	
	
	
	
}
