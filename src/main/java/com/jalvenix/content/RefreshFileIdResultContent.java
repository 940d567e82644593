package com.jalvenix.content;

/**
 * A file's new download id.
 */
public class RefreshFileIdResultContent extends BaseContent
{
	private String data = "";

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}
