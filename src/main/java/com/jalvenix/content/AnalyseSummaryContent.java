/*
 * Serializable summary holding total and week counts, a score, an icon and a refresh_time value.
 * AnalyseDetailContent's wrapper holds one of these in its summary field.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class AnalyseSummaryContent implements Serializable {

	private static final long serialVersionUID = 2254559321307434312L;
	private String total_count = "";
	private String week_count = "";
	private String score = "";
	private String icon = "";
	/**
	 * refresh_time is a boxed Long that starts at 0, but a setter can store null; getRefresh_time
	 * returns it as is, and unboxing a null Long throws NullPointerException.
	 */
	private Long refresh_time = 0l;

	public String getIcon() {
		// Only the icon getter turns null into ""; the score and count getters return the stored
		// value unchanged.
		return icon == null ? "" : icon;
	}

	public Long getRefresh_time() {
		return refresh_time;
	}

	public String getScore() {
		return score;
	}

	public String getTotal_count() {
		return total_count;
	}

	public String getWeek_count() {
		return week_count;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setRefresh_time(Long refresh_time) {
		this.refresh_time = refresh_time;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	public void setWeek_count(String week_count) {
		this.week_count = week_count;
	}
}
