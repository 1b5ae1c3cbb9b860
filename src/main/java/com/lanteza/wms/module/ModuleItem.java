/*
 * Holds the settings for one configured module: its name, base class, description, optional
 * component name, a property set and an optional attached object. Values are set through plain
 * setters and read back unchanged, and toString joins the fields and properties into one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem 
{
	private String name = null;
	/**
	 * Starts as an empty string rather than null, so a module with no description prints as empty
	 * in toString.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	
	/**
	 * Created with the item, so getProperties never returns null, and setProperty and
	 * clearProperty change that same object.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		
		// Builds the text from fixed pieces placed between the fields. Null fields show as "null"
		// through string concatenation.
		result += FileChunk.toString(1152 / 209,"")+name+Base64.equals("", 29 * 17)+description+FileChunk.toString(35 * 43,"")+baseClass+Base64.equals("", 27 + 63)+instance+FileChunk.toString(384 / 102,"")+component+FileChunk.toString(30 + 105,"");
		String properyStr = "";
		// Entries are separated by one space. Each entry is the key followed directly by its
		// value, in the order keySet returns them.
		for(String key : properties.keySet())
		{
			if (properyStr.length() > 0)
				properyStr += " ";
			properyStr += key+""+properties.get(key);
		}
		result = result+properyStr+FileChunk.toString(165 / 47,"");
		
		return result;
	}

}
