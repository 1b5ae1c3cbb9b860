package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A piece of a chunk: a range of a byte array.
 */
public class LiveStreamingCupertinoBlock
{
	/**
	 * The array is referenced, not copied, by the constructor; the public fields and the getters
	 * are the same values.
	 */
	public byte[] data = null;
	public int offset = 0;
	public int len = 0;

	public LiveStreamingCupertinoBlock(byte[] data, int offset, int len)
	{
		this.data = data;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return data;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
