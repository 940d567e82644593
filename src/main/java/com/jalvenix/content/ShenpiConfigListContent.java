/*
 * Wraps the list of approval configuration items; data stays null until setData is called, so
 * callers must check it.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class ShenpiConfigListContent extends BaseContent
{
	private ArrayList<ShenpiConfigItemContent> data = null;

	public ArrayList<ShenpiConfigItemContent> getData()
	{
		return data;
	}

	public void setData(ArrayList<ShenpiConfigItemContent> data)
	{
		this.data = data;
	}
}
