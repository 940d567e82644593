/*
 * Response holder whose data is an AnalyseTopWrapper with six AnalyseTopItem slots. The slots are
 * top and down entries for complete count, score and progress. Each AnalyseTopItem holds those
 * three values as strings, plus a list of user id strings.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class AnalyseTopList extends BaseContent{
	private AnalyseTopWrapper data = null;

	public AnalyseTopWrapper getData() {
		return data;
	}

	public void setData(AnalyseTopWrapper data) {
		this.data = data;
	}

	public static class AnalyseTopWrapper {
		/**
		 * All six slots start as null, so each getter returns null for any slot that was never
		 * set.
		 */
		private AnalyseTopItem top_complete_count = null;
		private AnalyseTopItem down_complete_count = null;
		private AnalyseTopItem top_score = null;
		private AnalyseTopItem down_score = null;
		private AnalyseTopItem top_progress = null;
		private AnalyseTopItem down_progress = null;

		public AnalyseTopItem getDown_complete_count() {
			return down_complete_count;
		}

		public AnalyseTopItem getDown_progress() {
			return down_progress;
		}

		public AnalyseTopItem getDown_score() {
			return down_score;
		}

		public AnalyseTopItem getTop_complete_count() {
			return top_complete_count;
		}

		public AnalyseTopItem getTop_progress() {
			return top_progress;
		}

		public AnalyseTopItem getTop_score() {
			return top_score;
		}

		public void setDown_complete_count(AnalyseTopItem down_complete_count) {
			this.down_complete_count = down_complete_count;
		}

		public void setDown_progress(AnalyseTopItem down_progress) {
			this.down_progress = down_progress;
		}

		public void setDown_score(AnalyseTopItem down_score) {
			this.down_score = down_score;
		}

		public void setTop_complete_count(AnalyseTopItem top_complete_count) {
			this.top_complete_count = top_complete_count;
		}

		public void setTop_progress(AnalyseTopItem top_progress) {
			this.top_progress = top_progress;
		}

		public void setTop_score(AnalyseTopItem top_score) {
			this.top_score = top_score;
		}
	}

	/**
	 * One ranking entry that holds its values as strings, together with the ids of the users it
	 * covers.
	 */
	public static class AnalyseTopItem {
		
		/**
		 * complete_count, score and progress start as "", and their getters return them unchanged.
		 */
		private String complete_count = "";
		private String score = "";
		private String progress = "";
		/**
		 * uids has no initializer, so it stays null until setUids is called.
		 */
		private ArrayList<String> uids;

		public String getComplete_count() {
			return complete_count;
		}

		public String getProgress() {
			return progress;
		}

		public String getScore() {
			return score;
		}

		public ArrayList<String> getUids() {
			return uids;
		}

		public void setComplete_count(String complete_count) {
			this.complete_count = complete_count;
		}

		public void setProgress(String progress) {
			this.progress = progress;
		}

		public void setScore(String score) {
			this.score = score;
		}

		public void setUids(ArrayList<String> uids) {
			this.uids = uids;
		}
	}
}
