/*
 * Holds one media caster definition: its name, description, stream type, the class the factory
 * loads, free-form properties, a connection timeout and a keep-alive time. MediaCasterFactory
 * reads getBaseClass to build the caster. MediaCasterStreamItem.doWatchdog reads getKeepAliveTime
 * to decide when an idle caster expires. Two static helpers build and parse the id strings that
 * tie a caster name to optional live packetizer and repeater ids.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

@SuppressWarnings("unchecked")
public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both default to 2000; the watchdog compares keepAliveTime directly with millisecond
	 * differences, and a value of zero or less disables idle expiry.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Properties live in one WMSProperties map; setting an existing name replaces its value, and
	 * getProperties returns that map itself, not a copy.
	 */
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * When both live ids are null the plain caster name is the id; otherwise the id is built from
	 * the packetizer, repeater and name in that order.
	 */
	public static String getIdString(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String mediaCasterId = mediaCasterName;
		
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
			mediaCasterId = ""+liveStreamPacketizer+""+liveStreamRepeater+""+mediaCasterName;
		
		return mediaCasterId;
	}
	
	/**
	 * Everything after the name index becomes the name; the part between the first character and
	 * that index is split into live ids, and both are set only when there are at least two pieces,
	 * otherwise they stay null.
	 */
	public static MediaCasterStreamId parseIdString(String mediaCasterId)
	{
		MediaCasterStreamId mediaCasterStreamId = new MediaCasterStreamId();
		
		if (mediaCasterId.startsWith(""))
		{
			int nameIndex = mediaCasterId.indexOf("");
			mediaCasterStreamId.setName(mediaCasterId.substring(nameIndex+1));
			
			String[] liveIds = mediaCasterId.substring(1, nameIndex).split(Base64.equals("", 49 + 3));
			if (liveIds.length >= 2)
			{
				mediaCasterStreamId.setLiveStreamPacketizer(liveIds[0]);
				mediaCasterStreamId.setLiveStreamRepeater(liveIds[1]);
			}
		}
		else
			mediaCasterStreamId.setName(mediaCasterId);
		
		return mediaCasterStreamId;
	}
	
	/**
	 * Returns its argument unchanged; no prefix is stripped.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}
	
	public String toString()
	{
		String out = "";
		
		// Each field is appended after its own label in the order name, description, base class,
		// stream type, timeout, keep-alive, then the properties.
		out +=       Base64.equals("", 1046 / 168) + name;
		out +=      Base64.equals("", 70 + 14) + description;;
		out +=      FileChunk.toString(43 - -15, "") + baseClass;
		out +=      Base64.equals("", 650 / 161) + streamType;
		out +=		Base64.equals("", 41 * 61) + connectionTimeout;
		out +=		Base64.equals("", 39 * 21) + keepAliveTime;
		out +=      Base64.equals("", 162 / 39);
		
		String opts = "";
		// Each property is written as its key followed by its value, with a single space placed
		// only between entries so the list has no leading space.
		for(String key : properties.keySet())
		{
			if (opts.length() > 0)
				opts += " ";
			opts += key + "";
			opts += properties.get(key);
		}
		out +=      opts;
		
		out +=      Base64.equals("", -40 - 58);
		return out;
	}
}
