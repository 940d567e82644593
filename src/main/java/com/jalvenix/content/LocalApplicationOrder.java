/*
 * Holds a list of ApplicationConfigItem entries under data, null until set, and is Serializable so
 * instances can go through Java serialization.
 */
package com.jalvenix.content;

import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalApplicationOrder extends BaseContent implements Serializable
{
	private static final long serialVersionUID = -1260944497224582460L;
	private ArrayList<ApplicationConfigItem> data = null;
	public ArrayList<ApplicationConfigItem> getData()
	{
		return data;
	}
	public void setData(ArrayList<ApplicationConfigItem> data)
	{
		this.data = data;
	}
	
	
}
