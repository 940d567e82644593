package com.jalvenix.content;

/**
 * The user's promotion link.
 */
public class TuiGuangContent extends BaseContent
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
