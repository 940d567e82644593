/*
 * Response holder whose data is an AnalyseDetailContentWrapper. The wrapper bundles an
 * AnalyseSummaryContent, a list of item strings, a UserAnalysisContent.UserAnalysis level, and
 * four count values stored as strings. No getter in the wrapper replaces null with a default
 * value.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class AnalyseDetailContent extends BaseContent{
	private AnalyseDetailContentWrapper data = null;

	public AnalyseDetailContentWrapper getData() {
		return data;
	}

	public void setData(AnalyseDetailContentWrapper data) {
		this.data = data;
	}




	public static class AnalyseDetailContentWrapper {
		/**
		 * summary, items and level start as null until they are filled in, while the count fields
		 * start as "".
		 */
		private AnalyseSummaryContent summary = null;
		private ArrayList<String> items = null;
		private UserAnalysisContent.UserAnalysis level = null;
		/**
		 * today_count, total_complete_count, tomato_today and tomato_total are kept as strings,
		 * and their getters return whatever was set, null included.
		 */
		private String today_count = "";
		private String total_complete_count = "";
		private String tomato_today = "";
		private String tomato_total = "";
		
		public ArrayList<String> getItems() {
			return items;
		}
		public UserAnalysisContent.UserAnalysis getLevel() {
			return level;
		}
		public AnalyseSummaryContent getSummary() {
			return summary;
		}
		public String getToday_count() {
			return today_count;
		}
		public String getTomato_today() {
			return tomato_today;
		}
		public String getTomato_total() {
			return tomato_total;
		}
		public String getTotal_complete_count() {
			return total_complete_count;
		}
		public void setItems(ArrayList<String> items) {
			this.items = items;
		}
		public void setLevel(UserAnalysisContent.UserAnalysis level) {
			this.level = level;
		}
		public void setSummary(AnalyseSummaryContent summary) {
			this.summary = summary;
		}
		public void setToday_count(String today_count) {
			this.today_count = today_count;
		}
		public void setTomato_today(String tomato_today) {
			this.tomato_today = tomato_today;
		}
		public void setTomato_total(String tomato_total) {
			this.tomato_total = tomato_total;
		}
		public void setTotal_complete_count(String total_complete_count) {
			this.total_complete_count = total_complete_count;
		}

	}

}
