/*
 * Describes one stream type: its name, a description, base and play class names, and a
 * WMSProperties bag for extra settings. The constructor fills the name and both class names.
 * toString joins all of these, properties included, into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * The three arguments are stored as given and may be null. The description starts as "" and
	 * the properties start empty.
	 */
	public StreamItem(String name,String baseClass,String playClass)
    {
		super();
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass() 
	{
		return baseClass;
	}

	
	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}

	public String getName() 
	{
		return name;
	}

	
	public void setName(String name) 
	{
		this.name = name;
	}

	
	public String getPlayClass() 
	{
		return playClass;
	}

	
	public void setPlayClass(String playClass) 
	{
		this.playClass = playClass;
	}

	/**
	 * setProperty, clearProperty and getProperty all act on the one WMSProperties object that
	 * getProperties returns. A change made through that object therefore shows in getProperty and
	 * in toString as well.
	 */
	public void setProperty(String key,String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	public String toString()
	{
		String ret = "";
		ret += FileChunk.toString(41 * 9, "")+name;
		ret += Base64.equals("", 44 + 90)+description;
		ret += FileChunk.toString(-71 + 92, "")+baseClass;
		ret += Base64.equals("", 14 - -48)+playClass;
		ret += Base64.equals("", 21 * 25);

		// Property entries are separated by single spaces, and each key is joined straight to its
		// value with nothing between. For example, entries a=1 and b=2 give "a1 b2" in the map's
		// iteration order, and an empty bag adds nothing.
		String propStr = "";
		for(String key: properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			
			propStr+=key+""+properties.get(key);
		}
		ret += propStr;
		ret += Base64.equals("", 106 + 2);
		
		return ret;
	}
	
}
