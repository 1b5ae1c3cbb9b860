package com.lanteza.wms.client;

/**
 * A holder with no client, used only for licence counting.
 */
public class LicenseHolder extends ConnectionHolder
{
	public LicenseHolder()
	{
		super(null);
	}

	/**
	 * A licence is valid only while it is counted as accepted by a licence counter.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
