package com.lanteza.wms.util;

/**
 * Server-wide helpers; the virtual host loaders log under this name.
 */
public class ServerUtils
{
	/**
	 * No instances; the class only holds static members.
	 */
	private ServerUtils()
	{
	}
}
