package com.jalvenix.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel the app was built for, from the UMENG_CHANNEL meta-data of the
 * manifest; "default" when it has none.
 */
public class ChannelHelper
{
	public static String getChannel(Context context)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null)
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
		}
		catch (Exception e)
		{
			// no meta-data
		}
		return "default";
	}
}
