/*
 * getData copies a non-empty getJwt value onto the held profile before returning it, so the stored
 * object itself changes.
 */
package com.jalvenix.content;

public class RegisterUserInfo extends BaseContent {

	private UserProfile data;



	public UserProfile getData() {
		if (data != null) {
			if (!getJwt().equals("")) {
				data.setJwt(getJwt());
			}
		}
		return data;
	}

	public void setData(UserProfile data) {
		this.data = data;
	}

}
