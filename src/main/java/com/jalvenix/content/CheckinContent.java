/*
 * Carries a response whose payload is a single check-in record, reusing the item type nested in
 * CheckinListContent.
 */
package com.jalvenix.content;

public class CheckinContent extends BaseContent{

	private CheckinListContent.CheckinItemContent data;				//单个签到数据

	public CheckinListContent.CheckinItemContent getData() {
		return data;
	}

	public void setData(CheckinListContent.CheckinItemContent data) {
		this.data = data;
	}



}
