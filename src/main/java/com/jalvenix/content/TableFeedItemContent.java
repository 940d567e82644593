/*
 * Pairs a module string with a list of ids; module defaults to "" while ids stays null until
 * setIds is called, so callers must check it before iterating.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class TableFeedItemContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = -7729694895967929434L;
	
	private String module = "";
	private ArrayList<String> ids = null;

	public ArrayList<String> getIds()
	{
		return ids;
	}

	public String getModule()
	{
		return module;
	}

	public void setIds(ArrayList<String> ids)
	{
		this.ids = ids;
	}

	public void setModule(String module)
	{
		this.module = module;
	}
}
