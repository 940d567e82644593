/*
 * Wraps a single ExcelAppModuleContent under data, which stays null until setData is called.
 */
package com.jalvenix.content;

public class ExcelDetailContent extends BaseContent {
	private ExcelAppModuleContent data = null;

	public ExcelAppModuleContent getData() {
		return data;
	}

	public void setData(ExcelAppModuleContent data) {
		this.data = data;
	}
}
