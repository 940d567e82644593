package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Passes name, phone and address unchanged to getUserLogDetail.
 */
public class ContactUpdateTask extends NetTask {
	private String name;
	private String phone;
	private String address;

	public ContactUpdateTask(String name, String phone, String address) {
		this.name = name;
		this.phone = phone;
		this.address = address;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getUserLogDetail("", "", name, phone, address);
	}

}
