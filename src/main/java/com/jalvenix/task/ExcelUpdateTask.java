/*
 * Saves field updates for one excel record and can move to a next block in the same call. The
 * constructor deep-copies each update and clears type_extra on each value, so the caller's objects
 * keep theirs. buildContent picks the API by whether nextBlock is set.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

public class ExcelUpdateTask extends NetTask {

	private String excelId;

	private ArrayList<ExcelUpdateContent> updateContents = new ArrayList<ExcelUpdateContent>();

	private String nextBlock = null;

	public ExcelUpdateTask(String excelId, ArrayList<ExcelUpdateContent> updateContents, String nextBlock) {
		this.excelId = excelId;
		for (ExcelUpdateContent c : updateContents) {
			// The deepCopy result is cast back, and only this copy is edited below.
			ExcelUpdateContent content = (ExcelUpdateContent)c.deepCopy();
			this.updateContents.add(content);
			if (content.getExcel_content_list() != null) {
				for (ExcelUpateValueContent valueContent : content.getExcel_content_list()) {
					if (valueContent.getValue() != null) {
						// Only non-null values are cleared. A record whose content list is null is
						// added as copied.
						valueContent.getValue().setType_extra(null);
					}
				}
			}
		}

		this.nextBlock = nextBlock;
	}

	@Override
	protected BaseContent buildContent () {
		// A null or empty nextBlock sends only the field update. Any other value calls
		// updateFieldsAndGotoNextBlock with it instead.
		if (nextBlock != null && !nextBlock.equals("")) {
			return GroupApi.updateFieldsAndGotoNextBlock("", "", excelId,
					JSON.toJSONString(updateContents, new GroupsHelper.EmptyValueFilter()), nextBlock);
		} else {
			return GroupApi.updateFieldOnly("", "", excelId,
					JSON.toJSONString(updateContents, new GroupsHelper.EmptyValueFilter()));
		}
	}
}
