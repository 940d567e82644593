/*
 * Wraps a response whose payload holds one CRM module result. Both data and the nested module_crm
 * stay null until set, so a caller reading getData().getModule_crm() must check both for null.
 */
package com.jalvenix.content;

public class ChangeCrmGroupResultContent extends BaseContent{

	public static class ChangeCrmGroupResultWrapper
	{
		private CrmModuleContent module_crm = null;

		public ChangeCrmGroupResultWrapper() {
		}

		public CrmModuleContent getModule_crm() {
			return module_crm;
		}

		public void setModule_crm(CrmModuleContent module_crm) {
			this.module_crm = module_crm;
		}

	}

	private ChangeCrmGroupResultWrapper data = null;

	public ChangeCrmGroupResultContent() {
	}

	public ChangeCrmGroupResultWrapper getData() {
		return data;
	}

	public void setData(ChangeCrmGroupResultWrapper data) {
		this.data = data;
	}
}
