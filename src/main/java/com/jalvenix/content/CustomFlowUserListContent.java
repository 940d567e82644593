/*
 * Holds a list of ExcelAppApproverItem entries; getData and setData read and write the
 * approver_list field despite the different name.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CustomFlowUserListContent extends BaseContent
{
	/**
	 * Package-private, so classes in this package can reach the list without going through
	 * getData.
	 */
	ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approver_list = null;

	public ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> getData() {
		return approver_list;
	}

	public void setData(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approver_list) {
		this.approver_list = approver_list;
	}
}
