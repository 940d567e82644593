/*
 * Wraps a single ProjectListContent.ProjectItemContent in data, which stays null until setData is
 * called.
 */
package com.jalvenix.content;

public class CreateProjectContent extends BaseContent
{
	private ProjectListContent.ProjectItemContent data = null;

	public ProjectListContent.ProjectItemContent getData() {
		return data;
	}

	public void setData(ProjectListContent.ProjectItemContent data) {
		this.data = data;
	}

}
