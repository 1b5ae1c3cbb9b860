/*
 * Holds a frame body of a 4-byte frame identifier, a zero-terminated URL string and trailing raw
 * data. getDescription/setDescription and getURL/setURL read and write the same url field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}	

	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.toString(53 * 39, ""), FLAGS_DEFAULT);
	}	

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		int size = 0;
		try
		{
			// Four bytes here match the 4 counted in getBodySize and read back in deserializeBody.
			BufferUtils.longToByteArray(frameIdentifier, buff, offset + size, 4);
			size += 4;
			
			// Description
			size += serializeString(url, buff, offset + size);
			
			// Data
			if (data != null)
			{
				// The data is appended with no terminator and its length is counted directly in
				// getBodySize.
				System.arraycopy(data, 0, buff, offset + size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(268 / 48, "") + e.toString());
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		try
		{
			int pos = offset;
			// Requires more than 4 bytes, so a body of exactly 4 is skipped and frameIdentifier
			// keeps its earlier value.
			if (pos + 4 < endpos)
			{
				// Frame identifier
				frameIdentifier = BufferUtils.byteArrayToLong(buff, pos, 4);
				pos += 4;
				
				// Description
				String s = deserializeString(buff, pos, endpos);
				if (s != null)
				{
					url = s;
					// Skips the url and its zero byte, taking the decoded string's length as the
					// byte count.
					pos += s.length() + 1;
					
					// All remaining bytes become data; if none remain, data keeps its earlier
					// value, which is null on a new frame.
					int len = endpos - pos;
					if (len > 0)
					{
						data = new byte[len];
						System.arraycopy(buff, pos, data, 0, len);
						pos += len;
					}
				}					
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(41 * 63, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Frame identifier
		return 4 + serializeStringLen(url) + (data == null ? 0 : data.length);
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String url)
	{
		this.url = url;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
}
