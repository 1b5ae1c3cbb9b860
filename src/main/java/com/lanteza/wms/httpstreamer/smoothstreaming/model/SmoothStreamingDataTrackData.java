/*
 * Plain holder for one timed data entry: a timecode, its text payload, and a flag saying whether
 * the text is treated as CDATA; it does no locking of its own.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean cdata = false;
	
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public String getDataStr()
	{
		return dataStr;
	}
	
	public void setDataStr(String dataStr)
	{
		this.dataStr = dataStr;
	}
	
	public boolean isCDATA()
	{
		return cdata;
	}

	public void setCDATA(boolean cdata)
	{
		this.cdata = cdata;
	}

}
