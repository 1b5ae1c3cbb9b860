/*
 * Holds the DVR settings of one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. Only the instance is fixed at
 * construction. The other settings keep their defaults (empty strings, null or zero) until a
 * setter is called.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The DVR settings of an application instance.
 */
public class DvrApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * Defaults to an empty string, not null, so string calls on it need no null check.
	 */
	private String storageDir = "";
	private String storeName = null;
	/**
	 * Defaults to an empty string rather than null; a case-insensitive comparison against a
	 * strategy name simply fails.
	 */
	private String archiveStrategy = "";
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl = null;

	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

}
