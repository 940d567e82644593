/*
 * Response model whose data wrapper bundles a list of UserStatus entries, a list of JobItemContent
 * tasks and the strings avg_score, no_right_count and today_complete.
 */
package com.jalvenix.content;

import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserStatuListContent.UserStatus;

import java.util.ArrayList;

public class UserDayLogContent extends BaseContent {

	/**
	 * Null until setData is called.
	 */
	private DayLogDataWrapper data;

	public DayLogDataWrapper getData() {
		return data;
	}

	public void setData(DayLogDataWrapper data) {
		this.data = data;
	}

	/**
	 * No field here has an initializer, so every list and string is null until set; unlike the
	 * empty-string defaults in other models, callers must null-check each getter's result.
	 */
	public static class DayLogDataWrapper {

		private ArrayList<UserStatus> status;

		private ArrayList<JobItemContent> tasks;

		private String avg_score;

		private String no_right_count;

		private String today_complete;

		public String getAvg_score() {
			return avg_score;
		}

		public String getNo_right_count() {
			return no_right_count;
		}

		public ArrayList<UserStatus> getStatus() {
			return status;
		}

		public ArrayList<JobItemContent> getTasks() {
			return tasks;
		}

		public String getToday_complete() {
			return today_complete;
		}

		public void setAvg_score(String avg_score) {
			this.avg_score = avg_score;
		}

		public void setNo_right_count(String no_right_count) {
			this.no_right_count = no_right_count;
		}

		public void setStatus(ArrayList<UserStatus> status) {
			this.status = status;
		}

		public void setTasks(ArrayList<JobItemContent> tasks) {
			this.tasks = tasks;
		}

		public void setToday_complete(String today_complete) {
			this.today_complete = today_complete;
		}

	}

}
