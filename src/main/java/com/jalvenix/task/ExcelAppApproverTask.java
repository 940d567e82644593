/*
 * Requests a handling template for an app, sending the approver items as fastjson JSON written
 * with GroupsHelper.EmptyValueFilter.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class ExcelAppApproverTask extends NetTask {

	 /**
	  * The constructor replaces this empty list with the caller's list, which it holds by
	  * reference.
	  */
	 ArrayList<ExcelAppApproverItem> approverItems = new  ArrayList<ExcelAppApproverItem>();
	private String appId;

	public ExcelAppApproverTask(String appId,ArrayList<ExcelAppApproverItem> approverItems) {
		this.appId = appId;
		this.approverItems = approverItems;
	}

	@Override
	protected BaseContent buildContent () {
		return GroupApi.getHandleTemplate(appId,JSON.toJSONString(approverItems, new GroupsHelper.EmptyValueFilter()));
	}
}
