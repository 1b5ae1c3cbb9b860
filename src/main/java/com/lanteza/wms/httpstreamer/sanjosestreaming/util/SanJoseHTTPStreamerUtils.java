package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	/**
	 * The first metadata (AMF onMetaData) a media reader found in its file, base64 encoded for the manifest; null if it has none.
	 */
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		List<?> metaData = mediaReader.getMetadata();
		if (metaData == null || metaData.isEmpty() || !(metaData.get(0) instanceof ByteBuffer))
			return null;

		// duplicate keeps rewind and get from moving the reader's own buffer. rewind takes the
		// bytes from 0 to the limit, whatever the position was.
		ByteBuffer buffer = ((ByteBuffer)metaData.get(0)).duplicate();
		buffer.rewind();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// DONT_BREAK_LINES keeps the base64 on one line.
		return Base64.encodeBytes(bytes, Base64.DONT_BREAK_LINES);
	}
}
