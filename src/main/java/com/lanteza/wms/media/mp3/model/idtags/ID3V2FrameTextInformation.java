/*
 * Reads and writes the body of an ID3v2 text frame: one encoding byte, then the text in the
 * charset that byte selects. serializeBody and getBodySize both encode the value again through
 * valueBytes, so the size reported always matches the bytes written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A text information frame (T***): a text encoding byte and the text.
 */
public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	private String value = null;

	public ID3V2FrameTextInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public static Charset textEncodingToCharset(int textEncoding)
	{
		switch (textEncoding)
		{
		case TEXTENCODING_UTF16:
			return StandardCharsets.UTF_16;
		case TEXTENCODING_UTF16BE:
			return StandardCharsets.UTF_16BE;
		case TEXTENCODING_UTF8:
			return StandardCharsets.UTF_8;
		}
		// Any encoding code other than the three handled above maps to ISO-8859-1.
		return StandardCharsets.ISO_8859_1;
	}

	private byte[] valueBytes()
	{
		// A null value gives no text bytes, so the body is then just the encoding byte.
		return (value == null) ? new byte[0] : value.getBytes(textEncodingToCharset(textEncoding));
	}

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		buff[offset] = (byte)(textEncoding & 0xff);
		byte[] bytes = valueBytes();
		System.arraycopy(bytes, 0, buff, offset + 1, bytes.length);
		// The count is one encoding byte plus the text bytes; no terminating zero is written.
		return 1 + bytes.length;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		// An empty body leaves the encoding and the value unchanged.
		if (offset >= endpos)
			return;
		textEncoding = buff[offset] & 0xff;
		int end = endpos;
		// a terminating zero (two for UTF-16) is not part of the text
		int zeroSize = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
		// Trims only when the encoding byte stays inside the range. For example, the UTF-8 body
		// [enc,'a',0] with offset 0 and endpos 3 gives end 2 and the text "a".
		if (end - zeroSize > offset && buff[end - 1] == 0 && (zeroSize == 1 || buff[end - 2] == 0))
			end -= zeroSize;
		value = new String(buff, offset + 1, end - offset - 1, textEncodingToCharset(textEncoding));
	}

	@Override
	public int getBodySize()
	{
		return 1 + valueBytes().length;
	}
}
