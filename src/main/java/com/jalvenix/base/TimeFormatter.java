package com.jalvenix.base;

/**
 * Texts for spans of time.
 */
public class TimeFormatter
{
	/**
	 * How long the milliseconds are, in hours and minutes: 3,600,000 gives "1小时", 4,500,000
	 * "1小时15分钟", 600,000 "10分钟"; less than a minute (or negative) gives "0分钟".
	 */
	public static String formatDuration(long millis)
	{
		long minutes = Math.max(millis, 0) / 60000L;
		if (minutes < 60)
			return minutes + "分钟";
		return (minutes / 60) + "小时" + (minutes % 60 == 0 ? "" : (minutes % 60) + "分钟");
	}
}
