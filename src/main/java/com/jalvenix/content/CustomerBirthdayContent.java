/*
 * Holds a list of birthday strings and an ignore_date string, and can be serialized.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomerBirthdayContent extends BaseContent implements Serializable{

	private static final long serialVersionUID = -6186293529393329791L;
	/**
	 * Starts as an empty list rather than null, so getBirthday_list can be iterated before any
	 * setter runs; setBirthday_list(null) removes that guarantee.
	 */
	private ArrayList<String> birthday_list = new ArrayList<String>();
	private String ignore_date = "";
	
	
	
	public ArrayList<String> getBirthday_list() {
		return birthday_list;
	}
	public String getIgnore_date() {
		return ignore_date;
	}
	public void setBirthday_list(ArrayList<String> birthday_list) {
		this.birthday_list = birthday_list;
	}
	public void setIgnore_date(String ignore_date) {
		this.ignore_date = ignore_date;
	}
	
	
}
