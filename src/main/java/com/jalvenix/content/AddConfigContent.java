/*
 * Serializable response holder, extending BaseContent, whose data is a list of
 * ApplicationConfigItem entries.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AddConfigContent extends BaseContent implements Serializable{
	/**
	 * data stays null until setData is called.
	 */
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = null;
	
	public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData() {
		return data;
	}

	public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data) {
		this.data = data;
	}

	public AddConfigContent() {
		super();
	}

}
