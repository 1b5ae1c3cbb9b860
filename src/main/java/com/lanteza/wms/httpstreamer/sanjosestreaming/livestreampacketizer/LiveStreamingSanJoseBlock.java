/*
 * Names one byte range as an array plus an offset and a length, holding the array by reference, so
 * later writes to that array show through.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class LiveStreamingSanJoseBlock
{
	int offset=0;
	int len=0;
	byte[] buffer=null;
	
	public LiveStreamingSanJoseBlock(byte[] buffer,int offset,int len)
	{	
		this.buffer=buffer;
		this.offset=offset;
		this.len=len;
	}

	public byte[] getBuffer()
	{
		return buffer;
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
