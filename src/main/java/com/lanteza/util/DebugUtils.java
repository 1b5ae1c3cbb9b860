/*
 * Formats bytes and times as text for logs.
 */
package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils
{
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return "";
		return formatBytes(data, 0, data.length);
	}

	// hex dump, sixteen bytes a line with their offset
	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			// Offsets count from the start of the slice, not from offset: 20 bytes give lines
			// starting 00000000: and 00000010:.
			if (i % 16 == 0)
				ret.append(i > 0 ? "\n" : "").append(String.format("%08x:", i));
			ret.append(String.format(" %02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "";
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		StringBuilder ret = new StringBuilder();
		// Stops at the array's end even when len asks for more.
		for (int i = 0; i < len && offset + i < data.length; i++)
		{
			if (i > 0)
				ret.append(' ');
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	public static String formatMilliseconds(long millis)
	{
		long abs = Math.abs(millis);
		// Hours are not wrapped: -3723004 gives -01:02:03.004 and 100 hours print as 100.
		return String.format("%s%02d:%02d:%02d.%03d", millis < 0 ? "-" : "", abs / 3600000, (abs / 60000) % 60, (abs / 1000) % 60, abs % 1000);
	}

	public static String formatUtcTime(long millis)
	{
		// A new SimpleDateFormat on each call keeps concurrent callers apart, as that class is not
		// thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(millis));
	}
}
