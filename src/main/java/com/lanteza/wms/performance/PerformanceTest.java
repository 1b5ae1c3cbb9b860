package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test from the performance configuration: its name, the class that runs it and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Each test starts with its own empty property set, which callers fill through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
