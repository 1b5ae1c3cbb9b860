package com.lanteza.wms.server;

/**
 * The name, version and build number the server reports of itself.
 */
public class ReleaseInfo
{
	/**
	 * These values are constants of this class and are not read from the build.
	 */
	private static final String PROJECT = "LantezaMediaServer";
	private static final String VERSION = "1.0";
	private static final String BUILD_NUMBER = "1";

	public static String getProject()
	{
		return PROJECT;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildNumber()
	{
		return BUILD_NUMBER;
	}
}
