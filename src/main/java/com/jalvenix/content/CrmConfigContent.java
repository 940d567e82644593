/*
 * Wraps a CrmConfig that holds three option lists: customer status strings, phase entries as
 * SaleStepContent.SaleStep, and source strings. The wrapper's data and every list start null and
 * are only stored and returned, so readers must check for null before iterating.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class CrmConfigContent extends BaseContent
{
	public CrmConfig getData() {
		return data;
	}

	public void setData(CrmConfig data) {
		this.data = data;
	}

	private CrmConfig data = null;

	/**
	 * Plain holder; each setter replaces the whole list reference instead of merging into it.
	 */
	public static class CrmConfig
	{
		private ArrayList<String> customer_status_config = null;
		private ArrayList<SaleStepContent.SaleStep> phase_config = null;
		private ArrayList<String> source_config = null;
		public ArrayList<String> getCustomer_status_config() {
			return customer_status_config;
		}
		public ArrayList<SaleStepContent.SaleStep> getPhase_config() {
			return phase_config;
		}
		public ArrayList<String> getSource_config() {
			return source_config;
		}
		public void setCustomer_status_config(
				ArrayList<String> customer_status_config) {
			this.customer_status_config = customer_status_config;
		}
		public void setPhase_config(
				ArrayList<SaleStepContent.SaleStep> phase_config) {
			this.phase_config = phase_config;
		}
		public void setSource_config(ArrayList<String> source_config) {
			this.source_config = source_config;
		}
		
		
	}

}
