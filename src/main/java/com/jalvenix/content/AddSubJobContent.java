/*
 * Response holder that wraps a single JobDetailResultContent.SubJobContent in data, which stays
 * null until it is set.
 */
package com.jalvenix.content;

public class AddSubJobContent extends BaseContent {
	private JobDetailResultContent.SubJobContent data;

	public JobDetailResultContent.SubJobContent getData() {
		return data;
	}

	public void setData(JobDetailResultContent.SubJobContent data) {
		this.data = data;
	}

	
}
