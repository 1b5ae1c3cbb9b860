/*
 * Keeps a frame body as one copied byte array and writes it back unchanged; deserializeFrame uses
 * it in its final branch.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}	

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}	

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		int size = 0;
		try
		{
			// Data
			if (data != null)
			{
				System.arraycopy(data, 0, buff, offset + size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(7 - -49, "") + e.toString());
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		// An empty or reversed range leaves data as it was; with no catch here, copy errors reach
		// deserializeFrame's handler.
		int len = endpos - offset;
		if (len > 0)
		{
			data = new byte[len];
			System.arraycopy(buff, offset, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		// Null data counts as an empty body, matching serializeBody, which then writes nothing.
		return data == null ? 0 : data.length;
	}
	
}
