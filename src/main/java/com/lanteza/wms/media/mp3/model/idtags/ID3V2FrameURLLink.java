/*
 * Reads and writes the body of an ID3v2 URL frame: the URL as ISO-8859-1 bytes, with no encoding
 * byte and no terminator written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.nio.charset.StandardCharsets;

/**
 * A URL link frame (W***): the URL in ISO-8859-1.
 */
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String url = null;

	public ID3V2FrameURLLink(String idStr, int flags)
	{
		super(idStr, flags);
	}

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		byte[] bytes = (url == null) ? new byte[0] : url.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, buff, offset, bytes.length);
		return bytes.length;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		int end = offset;
		// The URL stops at the first zero byte or at endpos, whichever comes first.
		while (end < endpos && buff[end] != 0)
			end++;
		url = new String(buff, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	@Override
	public int getBodySize()
	{
		// The char count equals the byte count because ISO-8859-1 writes each char as one byte.
		return (url == null) ? 0 : url.length();
	}
}
