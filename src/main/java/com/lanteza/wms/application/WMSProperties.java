/*
 * A string-keyed map of arbitrary values with typed readers. Each reader accepts either a value of
 * the matching type or a string to parse, trimming the string first. A missing key, a value of
 * another type, or an unparsable string all give the caller's default.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static void cloneProperties(WMSProperties src, WMSProperties dest)
	{
		// If either argument is null, nothing happens. Copied entries overwrite same-named ones in
		// dest, and the value objects themselves are shared.
		if (src == null || dest == null)
			return;
		for(Map.Entry<String, Object> entry : src.entrySet())
			dest.put(entry.getKey(), entry.getValue());
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		if (value == null)
			return defaultValue;
		// Any non-null value becomes text, so a number 5 gives "5".
		return value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof String)
		{
			try
			{
				// " 42 " parses to 42, while "4.2" or "abc" throws and falls through to the
				// default.
				return Integer.parseInt(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
		{
			String str = ((String)value).trim();
			// Only "true" or "false", in any letter case, are accepted; "yes", "1" and values that
			// are neither Boolean nor String give the default.
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}
}
