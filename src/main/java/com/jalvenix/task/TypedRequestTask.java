/*
 * Loads work records, with the scope picked by type: 0 by customer, 1 by user, 2 and 4 by group,
 * and 3 for all viewable records. lastId is passed in every case, targetId is unused for 3, and
 * any other type yields null.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

public class TypedRequestTask extends NetTask {

	private int type = 0;
	private String targetId = "";
	private String lastId = "";

	public TypedRequestTask(int type, String targetId, String lastId) {
		this.type = type;
		this.targetId = targetId;
		this.lastId = lastId;
	}

	@Override
	protected BaseContent buildContent() {
		switch (type) {
		case 0:
			return GroupApi.getWorkRecordListByCustomer("", "", targetId, lastId);
		case 1:
			return GroupApi.getWorkRecordListByUserID("", "", targetId, lastId);
		case 2:
			return GroupApi.getWorkRecordListByGroup("", "", targetId, lastId);
		case 3:
			return GroupApi.getAllCanViewWorkRecordList("", "", lastId);
		case 4:
			return GroupApi.getWorkRecordListByGroup("", "", targetId, lastId);
		default:
			break;
		}
		return null;
	}
}
