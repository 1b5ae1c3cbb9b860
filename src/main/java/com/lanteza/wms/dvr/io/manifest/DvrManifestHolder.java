/*
 * Typed property bag for a main manifest. The setters box booleans and ints into one shared map,
 * and each getter returns the default unless the stored value has the matching type, so an int
 * read as a boolean gives the default.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties read from the main manifest of a stored stream version.
 */
public class DvrManifestHolder
{
	private String hostAddress = null;
	/**
	 * One map holds both types, so setting a name as an int replaces an earlier boolean stored
	 * under that name.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String hostAddress)
	{
		this.hostAddress = hostAddress;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Integer ? ((Integer)value).intValue() : defaultValue;
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder{host:" + hostAddress + " " + properties + "}";
	}
}
