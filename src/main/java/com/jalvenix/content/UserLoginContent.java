/*
 * Login response; getData copies the base jwt onto the profile on each call when both are present.
 */
package com.jalvenix.content;

public class UserLoginContent extends BaseContent {

	private UserProfile data;

	public UserProfile getData() {
		if (data != null && !getJwt().equals("")) {
			data.setJwt(getJwt());
		}
		return data;
	}

	public void setData(UserProfile data) {
		this.data = data;
	}

}
