/*
 * Process-wide defaults for locale and time zones, plus helpers that expand ${name} placeholders,
 * convert Java milliseconds to a 64-bit NTP timestamp, and register the Bouncy Castle security
 * provider when that library is present. The locale and zone fields are captured once at class
 * load and are public and mutable.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900 (NTP epoch) and 1970
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces ${name} with the map's value, else a system property, else an environment variable
	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		if (str == null)
			return null;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// If there is no ${, or a ${ has no closing brace, the scan stops and the rest of the
			// string is copied verbatim.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				ret.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			String value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// An unresolved name is kept as its original ${name} text, so no input is lost. A
			// resolved value is inserted as it is and is not scanned again, because pos moves past
			// the closing brace.
			ret.append(str, pos, start).append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return ret.toString();
	}

	public static long toNTPTime(long millis)
	{
		long secs = millis / 1000 + NTP_EPOCH_OFFSET;
		// Milliseconds become a 32-bit binary fraction of a second: 500 ms gives (500 << 32) /
		// 1000 = 0x80000000, which is one half.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (secs << 32) | fraction;
	}

	// adds the Bouncy Castle provider when that library is on the class path
	public static void addBouncyCastleSecurityProvider()
	{
		try
		{
			Class<?> cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)cls.newInstance();
			// The provider is added only if none of that name is registered, so repeated calls add
			// it once. Any failure, including a missing class, is swallowed.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Throwable t)
		{
		}
	}
}
