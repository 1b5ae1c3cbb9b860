/*
 * Holds one packetizer definition: its name, description, implementing class name, repeater player
 * and receiver class names, repeater flag and its own property set. LiveStreamPacketizerBase.init
 * reads the repeater flag and copies these properties into each packetizer's own set. Later
 * changes to the set therefore affect only packetizers initialised afterwards. toString joins the
 * labelled fields and the properties into one line.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * Empty strings rather than null, so toString prints nothing for a class name that was never
	 * set.
	 */
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;


	public LiveStreamPacketizerItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Swaps the reference without copying; packetizers already initialised keep the values
		// they copied.
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		String outstr = "";

		outstr += Base64.equals("", 43 - 4) + name;
		outstr += FileChunk.toString(-36 - 52, "") + description;
		outstr += FileChunk.toString(3 * 33, "") + baseClass;
		outstr += FileChunk.toString(1290 / 224, "") + repeater;
		outstr += Base64.equals("", 2 + 7) + liveRepeaterPlayerClass;
		outstr += Base64.equals("", 136 / 40) + liveRepeaterReceiverClass;

		outstr += Base64.equals("", -99 + 120);
		String propStr = "";
		// Entries are joined by a single space with none leading, so two properties give two
		// name-value pairs with one space between, and no properties give an empty string.
		for (String propName : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propName + "" + properties.get(propName);
		}
		outstr += propStr + Base64.equals("", 686 / 139);

		return outstr;
	}


}
