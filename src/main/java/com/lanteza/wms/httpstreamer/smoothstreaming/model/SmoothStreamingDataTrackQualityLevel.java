/*
 * Describes one quality level of a data track by bitrate, codec private data and FourCC, all kept
 * as strings, plus a map of extra attributes. Unlike the owning track, it does no locking of its
 * own.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public void setCodecPrivateData(String codecPrivateData)
	{
		this.codecPrivateData = codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public void setAttribute(String key, String value)
	{
		this.attributes.put(key, value);
	}
	
	public void removeAttribute(String key)
	{
		this.attributes.remove(key);
	}

	/**
	 * Returns a copy, so changes to the returned map do not reach this level.
	 */
	public Map<String, String> getAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.putAll(this.attributes);			
		return attributes;
	}	

}
