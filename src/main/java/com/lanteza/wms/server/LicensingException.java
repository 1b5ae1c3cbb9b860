package com.lanteza.wms.server;

/**
 * Thrown where a feature needs a licence that the server does not hold.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception, so callers must catch it or declare it.
	 */
	public LicensingException(String message)
	{
		super(message);
	}
}
