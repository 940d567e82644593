package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's common apps as they are stored on the server.
 */
public class CommonAppListContent extends BaseContent
{
	public static class CommonAppContent extends BaseContent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = null;

		public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData()
		{
			return data;
		}

		public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data)
		{
			this.data = data;
		}
	}
}
