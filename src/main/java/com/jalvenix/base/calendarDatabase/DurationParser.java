/*
 * Extracts the seconds count from a string of the form P<digits>S, with an optional leading minus
 * sign, and returns -1 for any other form.
 */
package com.jalvenix.base.calendarDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationParser {
	
	/**
	 * For example, "P3600S" gives 3600; "-P60S" gives 60 because the sign is matched but dropped;
	 * "PT1H" gives -1.
	 */
	public static long parseDurationSeconds(String duration){
		Pattern pattern = Pattern.compile("-?P(\\d+)S");
		Matcher matcher = pattern.matcher(duration);
		
		if(matcher.matches())
			return Long.parseLong(matcher.group(1));
		return -1;
	}
}
