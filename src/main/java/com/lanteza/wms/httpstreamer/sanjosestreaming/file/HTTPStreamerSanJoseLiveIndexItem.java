package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * A rendition of a live multi-bitrate HDS stream: the live stream's name and its bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	/**
	 * Only the index is given here; name and bitrate stay null and 0 until their setters are
	 * called.
	 */
	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
