package com.jalvenix.content;

/**
 * The stored setting under data, null until set.
 */
public class SettingApplicationListIdContent extends BaseContent
{
	private SettingApplicationListContent.SettingApplicationListItemContent data = null;

	public SettingApplicationListContent.SettingApplicationListItemContent getData()
	{
		return data;
	}

	public void setData(SettingApplicationListContent.SettingApplicationListItemContent data)
	{
		this.data = data;
	}
}
