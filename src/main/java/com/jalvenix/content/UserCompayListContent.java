/*
 * Response model extending BaseContent whose data is a list of OrganizationInfoContent entries,
 * null until setData is called.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class UserCompayListContent extends BaseContent {

	private ArrayList<OrganizationInfoContent> data = null;

	public ArrayList<OrganizationInfoContent> getData() {
		return data;
	}

	public void setData(ArrayList<OrganizationInfoContent> data) {
		this.data = data;
	}

}
