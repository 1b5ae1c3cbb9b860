/*
 * Describes one configured depacketizer: its name, description, class name for the factory to
 * instantiate, an optional instance and its properties, with a readable summary in toString.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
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
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	/**
	 * Stores the given map itself, so later changes to it show through getProperties.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	public String toString()
	{
		String props = "";
		
		StringBuilder propsBuilder = new StringBuilder(props);
		// Builds space-separated key and value pairs; an empty property map leaves props empty.
		for(String key : properties.keySet())
		{
			if(propsBuilder.length() > 0)
				propsBuilder.append(" ");
			propsBuilder.append(key+""+properties.get(key));
		}
		props = propsBuilder.toString();
		
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder.append(Base64.equals("",225)+name);
		infoBuilder.append(Base64.equals("",11)+description);
		infoBuilder.append(Base64.equals("",819)+baseClass);
		infoBuilder.append(FileChunk.toString(5,"")+instance);
		infoBuilder.append(FileChunk.toString(-113,""));
		infoBuilder.append(props);
		infoBuilder.append(Base64.equals("",6));

		return infoBuilder.toString();
	}

	
}
