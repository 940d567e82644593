/*
 * Response holder whose data wraps a list of AnalyseGroupUserItem rows. Each row gives one user's
 * id, on-time, after-time and complete counts, a score and an icon, all stored as strings.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class AnalyseGroupUserContent extends BaseContent {

	private AnalyseGroupUserWrapper data = null;

	public AnalyseGroupUserWrapper getData() {
		return data;
	}

	public void setData(AnalyseGroupUserWrapper data) {
		this.data = data;
	}

	public static class AnalyseGroupUserWrapper {

		/**
		 * items is null until set, so getItems returns null rather than an empty list when no list
		 * was supplied.
		 */
		private ArrayList<AnalyseGroupUserItem> items = null;

		public ArrayList<AnalyseGroupUserItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<AnalyseGroupUserItem> items) {
			this.items = items;
		}
	}

	/**
	 * One per-user row, whose fields all start as "".
	 */
	public static class AnalyseGroupUserItem {
		private String on_time_count = "";
		private String after_time_count = "";
		private String complete_count = "";
		private String user_id = "";
		private String score = "";
		private String icon = "";
		
		public String getAfter_time_count() {
			return after_time_count;
		}

		public String getComplete_count() {
			return complete_count;
		}

		public String getIcon() {
			// Only the icon getter turns null into ""; every other getter returns the stored value
			// unchanged.
			return icon == null ? "" : icon;
		}

		public String getOn_time_count() {
			return on_time_count;
		}

		public String getScore() {
			return score;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setAfter_time_count(String after_time_count) {
			this.after_time_count = after_time_count;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setOn_time_count(String on_time_count) {
			this.on_time_count = on_time_count;
		}

		public void setScore(String score) {
			this.score = score;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

	}
}
