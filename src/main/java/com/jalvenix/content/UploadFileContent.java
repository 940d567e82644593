package com.jalvenix.content;

/**
 * The file record the server made for an uploaded file, null until set.
 */
public class UploadFileContent extends BaseContent
{
	private GroupFileListContent.GroupFileContent data = null;

	public GroupFileListContent.GroupFileContent getData()
	{
		return data;
	}

	public void setData(GroupFileListContent.GroupFileContent data)
	{
		this.data = data;
	}
}
