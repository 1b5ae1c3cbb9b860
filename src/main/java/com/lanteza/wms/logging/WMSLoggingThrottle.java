package com.lanteza.wms.logging;

/**
 * Lets a repeated message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLog = -1;

	public WMSLoggingThrottle()
	{
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// The first call always passes (lastLog -1). After that, one call passes per interval, in
		// milliseconds (10000 by default).
		if (lastLog >= 0 && now - lastLog < interval)
			return false;
		lastLog = now;
		return true;
	}
}
