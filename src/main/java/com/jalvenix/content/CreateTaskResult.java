/*
 * Wraps a single JobListContent.JobItemContent in data, which stays null until setData is called.
 */
package com.jalvenix.content;

public class CreateTaskResult extends BaseContent
{
	private JobListContent.JobItemContent data = null;

	public JobListContent.JobItemContent getData() {
		return data;
	}

	public void setData(JobListContent.JobItemContent data) {
		this.data = data;
	}
}
