/*
 * Describes one DVR recorder: the constructor fixes its name and the store it records into, while
 * description and properties can change afterwards; toString reports every field except the
 * description.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;

/**
 * A DVR recorder definition of a virtual host: its name, the DVR packetizer (store) it records into and its properties.
 */
public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private String dvrStoreName = null;
	/**
	 * Defaults to the LiveStreamDvrRecorder class name and has no setter, so every item reports
	 * that class.
	 */
	private String baseClass = LiveStreamDvrRecorder.class.getName();
	/**
	 * getProperties returns this same object, so callers fill it in place;
	 * LiveStreamDvrRecorderBase.init copies these entries into its own properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String dvrStoreName)
	{
		this.name = name;
		this.dvrStoreName = dvrStoreName;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDvrStoreName()
	{
		return dvrStoreName;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "DvrRecorderItem{name:" + name + " dvrStoreName:" + dvrStoreName + " baseClass:" + baseClass + " properties:" + properties + "}";
	}
}
