package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater item as sent from origin to edge: a header and the data it carries, as one message of a type at a timecode.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * deserialize wants header and then data in one buffer, so whoever sends the item must put the
	 * two back to back, header first.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
