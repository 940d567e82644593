/*
 * Sends a batch field update for one excel record. The constructor deep-copies each update and
 * nulls the type_extra of every value. buildContent then sends the copies, serialized with
 * EmptyValueFilter, together with the follower uids as JSON.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

/**
 * Same copy-and-clear as ExcelUpdateTask, plus the follower uids sent as a JSON array.
 */
public class ExcelBatchUpdateTask extends NetTask {

	private String excelId;

	/**
	 * Because these are copies, caller edits made after construction are not sent, and clearing
	 * type_extra leaves the caller's objects unchanged.
	 */
	private ArrayList<ExcelUpdateContent> updateContents = new ArrayList<ExcelUpdateContent>();

	private ArrayList<String> followerUids = null;

	public ExcelBatchUpdateTask(String excelId, ArrayList<ExcelUpdateContent> updateContents, ArrayList<String> followerUids) {
		this.excelId = excelId;
		this.followerUids = followerUids;

		for (ExcelUpdateContent c : updateContents) {
			ExcelUpdateContent content = (ExcelUpdateContent)c.deepCopy();
			this.updateContents.add(content);
			// Updates whose content list is null are still added. Only their value clearing is
			// skipped.
			if (content.getExcel_content_list() != null) {
				for (ExcelUpateValueContent valueContent : content.getExcel_content_list()) {
					if (valueContent.getValue() != null) {
						valueContent.getValue().setType_extra(null);
					}
				}
			}
		}
	}

	@Override
	protected BaseContent buildContent () {

		// followerUids is held by reference, so caller changes before the run are included.
		return GroupApi.updateField("", "", excelId,
				JSON.toJSONString(updateContents, new GroupsHelper.EmptyValueFilter()),
				JSON.toJSONString(followerUids));
	}
}
