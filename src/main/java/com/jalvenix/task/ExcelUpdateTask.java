package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelUpdateContent;
import com.jalvenix.content.ExcelUpdateContent.ExcelUpateValueContent;
import com.jalvenix.net.GroupApi;

import java.util.ArrayList;

/**
 * Works on deep copies, so clearing type_extra never changes the caller's contents.
 */
public class ExcelUpdateTask extends NetTask {

	private String sessionId;

	private ArrayList<ExcelUpdateContent> updateContents = new ArrayList<ExcelUpdateContent>();

	private String extraParam = null;

	public ExcelUpdateTask(String sessionId, ArrayList<ExcelUpdateContent> updateContents, String extraParam) {
		this.sessionId = sessionId;
		// updateContents must be non-null.
		for (ExcelUpdateContent c : updateContents) {
			ExcelUpdateContent content = (ExcelUpdateContent)c.deepCopy();
			this.updateContents.add(content);
			if (content.getExcel_content_list() != null) {
				for (ExcelUpateValueContent valueContent : content.getExcel_content_list()) {
					if (valueContent.getValue() != null) {
						// type_extra is cleared on every copied value before serialization.
						valueContent.getValue().setType_extra(null);
					}
				}
			}
		}

		this.extraParam = extraParam;
	}

	@Override
	protected BaseContent buildContent () {
		// A null or empty extraParam sends only the field update. Any other value also calls
		// updateFieldsAndGotoNextBlock with it.
		if (extraParam != null && !extraParam.equals("")) {
			return GroupApi.updateFieldsAndGotoNextBlock("", "", sessionId,
					JSON.toJSONString(updateContents, new GroupsHelper.EmptyValueFilter()), extraParam);
		} else {
			return GroupApi.updateFieldOnly("", "", sessionId,
					JSON.toJSONString(updateContents, new GroupsHelper.EmptyValueFilter()));
		}
	}
}
