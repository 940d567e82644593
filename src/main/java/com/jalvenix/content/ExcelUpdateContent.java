/*
 * Groups an excel_key, a single user id, a list of user ids, a user type and a list of
 * ExcelUpateValueContent key-value pairs whose values are ShenpiCustomValueContent objects. The
 * outer class and the pair class are both Serializable, so an instance can go through Java
 * serialization together with its pairs, as long as the value type supports it too.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class ExcelUpdateContent extends BaseContent implements Serializable {
	private static final long serialVersionUID = -1098885312715566594L;
	private String excel_key = "";
	private String excel_user_id = "";
	private ArrayList<String> excel_user_ids = null;
	private ArrayList<ExcelUpateValueContent> excel_content_list = null;
	private String excel_user_type = "";
	
	public ArrayList<ExcelUpateValueContent> getExcel_content_list() {
		return excel_content_list;
	}
	public String getExcel_key() {
		return excel_key;
	}
	public String getExcel_user_id() {
		return excel_user_id;
	}
	public ArrayList<String> getExcel_user_ids() {
		// Creates and stores an empty list when none is set, so callers can add ids without
		// calling the setter; excel_content_list has no such default and may be null.
		if(excel_user_ids ==null) excel_user_ids = new ArrayList<String>();
		return excel_user_ids;
	}
	public String getExcel_user_type() {
		return excel_user_type;
	}
	public void setExcel_content_list(
			ArrayList<ExcelUpateValueContent> excel_content_list) {
		this.excel_content_list = excel_content_list;
	}
	public void setExcel_key(String excel_key) {
		this.excel_key = excel_key;
	}
	public void setExcel_user_id(String excel_user_id) {
		this.excel_user_id = excel_user_id;
	}
	
	public void setExcel_user_ids(ArrayList<String> excel_user_ids) {
		this.excel_user_ids = excel_user_ids;
	}
	public void setExcel_user_type(String excel_user_type) {
		this.excel_user_type = excel_user_type;
	}

	/**
	 * Pairs a string key with a ShenpiCustomValueContent; value stays null until setValue is
	 * called.
	 */
	public static class ExcelUpateValueContent implements Serializable{
		private static final long serialVersionUID = 2702645217316701386L;
		private String key = "";
		private ShenpiCustomValueContent value = null;
		public String getKey() {
			return key;
		}
		public ShenpiCustomValueContent getValue() {
			return value;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public void setValue(ShenpiCustomValueContent value) {
			this.value = value;
		}
		
		
	}
}
