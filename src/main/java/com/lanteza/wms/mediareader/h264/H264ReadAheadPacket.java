/*
 * Describes one sample queued for read-ahead: its file offset, its size and its sample
 * description. Once H264ReadAheadRequest.run has filled the shared buffer, it also records where
 * the bytes sit in that buffer and whether they lie at or past the trigger offset.
 */
package com.lanteza.wms.mediareader.h264;

public class H264ReadAheadPacket
{
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	/**
	 * Stays -1 until run assigns the packet a buffer position.
	 */
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{
		
	}

	public H264ReadAheadPacket(long foffset, long size, long desc)
	{
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}

	/**
	 * Shallow copy: the clone shares the same buffer array, so getReadAheadPacket can swap in new
	 * bytes on the copy without changing the queued packet.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket out = new H264ReadAheadPacket();
		out.foffset = this.foffset;
		out.size = this.size;
		out.desc = this.desc;
		out.boffset = this.boffset;
		out.isAfterTrigger = this.isAfterTrigger;
		out.buffer = this.buffer;
		return out;
	}
	
	
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}

}
