/*
 * Small string helpers: null-safe emptiness and text conversion, and formatting a millisecond
 * duration as a clock string.
 */
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static String valueOf(Object obj)
	{
		return obj == null ? "" : obj.toString();
	}

	// a duration in milliseconds as days, hours, minutes and seconds
	public static String stampToString(long millis)
	{
		long secs = millis / 1000;
		long days = secs / 86400;
		StringBuilder ret = new StringBuilder();
		if (days > 0)
			ret.append(days).append("d ");
		// Example: 90061000 ms is 90061 s, which is one whole day and then 01:01:01, so the result
		// is "1d 01:01:01".
		ret.append(String.format("%02d:%02d:%02d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60));
		return ret.toString();
	}
}
