package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A DVR store definition of a virtual host: its name and the properties its stream managers take on.
 */
public class DvrStoreItem
{
	private String name = null;
	/**
	 * The description starts empty rather than null. Properties start empty and are filled through
	 * getProperties, which returns this same object.
	 */
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public DvrStoreItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "DvrStoreItem{name:" + name + " description:" + description + " properties:" + properties + "}";
	}
}
