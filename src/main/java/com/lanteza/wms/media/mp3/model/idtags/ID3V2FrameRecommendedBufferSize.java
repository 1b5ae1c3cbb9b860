/*
 * Reads and writes the body of an ID3v2 recommended buffer size frame: a big endian size, a flag
 * byte whose low bit is embeddedInfo, and a big endian offset. A negative nextTagOffset means no
 * offset, and serializeBody and getBodySize use that same test, so they agree on 4 or 8 bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * A recommended buffer size frame (RBUF): the buffer size (three bytes), the embedded info flag
 * and, when present, the offset to the next tag.
 */
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 0;
	private boolean embeddedInfo = false;
	private long nextTagOffset = -1;

	public ID3V2FrameRecommendedBufferSize(String idStr, int flags)
	{
		super(idStr, flags);
	}

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		buff[offset] = (byte)(bufferSize >> 16);
		buff[offset + 1] = (byte)(bufferSize >> 8);
		buff[offset + 2] = (byte)bufferSize;
		buff[offset + 3] = (byte)(embeddedInfo ? 1 : 0);
		if (nextTagOffset < 0)
			return 4;
		for (int i = 0; i < 4; i++)
			buff[offset + 4 + i] = (byte)(nextTagOffset >> (8 * (3 - i)));
		return 8;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		// Bodies under four bytes leave the fields unchanged; the offset is read only from bodies
		// of eight or more.
		if (endpos - offset < 4)
			return;
		bufferSize = ((buff[offset] & 0xff) << 16) | ((buff[offset + 1] & 0xff) << 8) | (buff[offset + 2] & 0xff);
		embeddedInfo = (buff[offset + 3] & 0x01) == 1;
		if (endpos - offset >= 8)
		{
			nextTagOffset = 0;
			for (int i = 0; i < 4; i++)
				nextTagOffset = (nextTagOffset << 8) | (buff[offset + 4 + i] & 0xff);
		}
	}

	@Override
	public int getBodySize()
	{
		return (nextTagOffset < 0) ? 4 : 8;
	}
}
