/*
 * Reads and writes the body of an ID3v2 synchronised text frame; the synchronised entries are
 * copied as raw bytes without being parsed. The description's charset comes from
 * ID3V2FrameTextInformation.textEncodingToCharset and its terminator is two zero bytes for the
 * UTF-16 encodings, one otherwise; both depend on textEncoding, so deserializeBody reads that byte
 * before scanning the description. getBodySize computes the same layout serializeBody writes, so a
 * caller can size buff first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.nio.charset.StandardCharsets;

/**
 * A synchronised lyrics/text frame (SYLT): encoding, language, time stamp format, content type,
 * a content descriptor and the synchronised text entries (kept as their bytes).
 */
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_ISO_8859_1;
	private String language = "eng";
	private int timeStampFormat = 2;
	private int contentType = 1;
	private String description = null;
	private byte[] syncData = null;

	public ID3V2FrameSynchronizedText(String idStr, int flags)
	{
		super(idStr, flags);
	}

	private byte[] descriptionBytes()
	{
		return (description == null) ? new byte[0] : description.getBytes(ID3V2FrameTextInformation.textEncodingToCharset(textEncoding));
	}

	private int terminatorSize()
	{
		return (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
	}

	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		int pos = offset;
		buff[pos++] = (byte)textEncoding;
		// Padding with spaces and copying three bytes keeps the language field exactly three
		// bytes, whether the string is shorter or longer.
		byte[] lang = (language + "   ").getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(lang, 0, buff, pos, 3);
		pos += 3;
		buff[pos++] = (byte)timeStampFormat;
		buff[pos++] = (byte)contentType;
		byte[] desc = descriptionBytes();
		System.arraycopy(desc, 0, buff, pos, desc.length);
		pos += desc.length;
		for (int i = 0; i < terminatorSize(); i++)
			buff[pos++] = 0;
		if (syncData != null)
		{
			System.arraycopy(syncData, 0, buff, pos, syncData.length);
			pos += syncData.length;
		}
		return pos - offset;
	}

	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		if (endpos - offset < 6)
			return;
		int pos = offset;
		textEncoding = buff[pos++] & 0xff;
		language = new String(buff, pos, 3, StandardCharsets.ISO_8859_1);
		pos += 3;
		timeStampFormat = buff[pos++] & 0xff;
		contentType = buff[pos++] & 0xff;

		int step = terminatorSize();
		int end = pos;
		// Scans in terminator-sized steps; with no terminator the description runs to endpos, pos
		// is clamped there and syncData is empty. Example single byte encoding 61 62 00 ...:
		// description "ab", sync data starting after the 00.
		while (end + step <= endpos && !(buff[end] == 0 && (step == 1 || buff[end + 1] == 0)))
			end += step;
		description = new String(buff, pos, end - pos, ID3V2FrameTextInformation.textEncodingToCharset(textEncoding));
		pos = Math.min(endpos, end + step);

		syncData = new byte[endpos - pos];
		System.arraycopy(buff, pos, syncData, 0, syncData.length);
	}

	@Override
	public int getBodySize()
	{
		// Six fixed bytes: encoding, three language bytes, time stamp format and content type.
		return 6 + descriptionBytes().length + terminatorSize() + ((syncData == null) ? 0 : syncData.length);
	}
}
