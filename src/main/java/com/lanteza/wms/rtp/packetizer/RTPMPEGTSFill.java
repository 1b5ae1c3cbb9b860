package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// stuffing bytes (0xFF) for filling MPEG-TS packets and adaptation fields, one transport packet long
public class RTPMPEGTSFill
{
	/**
	 * 188 bytes is one transport packet. The array is shared, so callers copy slices of it and
	 * never write into it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
