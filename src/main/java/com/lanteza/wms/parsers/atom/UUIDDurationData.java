package com.lanteza.wms.parsers.atom;

/**
 * The fragment start time and duration uuid box (100ns units).
 */
public class UUIDDurationData
{
	/**
	 * Both values are 4 bytes wide in version 0 and 8 bytes in version 1.
	 */
	public long startTime = 0;
	public long duration = 0;
}
