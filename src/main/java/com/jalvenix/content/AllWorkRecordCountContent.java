/*
 * Serializable response holder that keeps its three strings, data, time and total_count, directly
 * on the response rather than inside a nested wrapper.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class AllWorkRecordCountContent extends BaseContent implements
		Serializable {

	private static final long serialVersionUID = 5985641556917965784L;
	
	/**
	 * All three fields start as "", and the getters return them unchanged, including null.
	 */
	private String data = "";
	private String time = "";
	private String total_count = "";


	public String getData() {
		return data;
	}

	public String getTime() {
		return time;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

}
