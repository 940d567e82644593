/*
 * Wraps a list of ContactFavContent entries; the list is null until setData stores one.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ContactFavListContent extends BaseContent{
	private ArrayList<ContactFavContent> data = null;

	public ArrayList<ContactFavContent> getData() {
		return data;
	}

	public void setData(ArrayList<ContactFavContent> data) {
		this.data = data;
	}
}
