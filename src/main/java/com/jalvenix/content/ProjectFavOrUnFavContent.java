package com.jalvenix.content;

/**
 * The project after it was marked or unmarked as a favourite, null until set.
 */
public class ProjectFavOrUnFavContent extends BaseContent
{
	private ProjectListContent.ProjectItemContent data = null;

	public ProjectListContent.ProjectItemContent getData()
	{
		return data;
	}

	public void setData(ProjectListContent.ProjectItemContent data)
	{
		this.data = data;
	}
}
