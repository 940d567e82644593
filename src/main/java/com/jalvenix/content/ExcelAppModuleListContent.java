/*
 * Holds one page of ExcelAppModuleContent items, with count and total_count kept as strings rather
 * than numbers.
 */
package com.jalvenix.content;

import java.util.ArrayList;

/*
 * 表格模块列表
 */

public class ExcelAppModuleListContent extends BaseContent {
	/**
	 * Starts null and getData returns it unchanged, so callers handle null until setData runs.
	 */
	private ArrayList<ExcelAppModuleContent> data = null;
	private String count = "";
	private String total_count = "";
	public String getCount() {
		return count;
	}
	public ArrayList<ExcelAppModuleContent> getData() {
		return data;
	}
	public String getTotal_count() {
		return total_count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public void setData(ArrayList<ExcelAppModuleContent> data) {
		this.data = data;
	}
	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}
	
	
}
