package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;

	public static final byte[] SR_PACKET = {};

	public static byte[] createSenderReport(RTPTrack track, long ntpTs, long rtpTs, long packetCount, long octetCount)
	{
		byte[] buf = null;
		
		try
		{
			buf = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, buf, 0, buf.length);
			
			int bufOffset = 4;
			
			BufferUtils.longToByteArray(track.getSSRC(), buf, bufOffset, 4);
			bufOffset += 4;
			BufferUtils.longToByteArray(ntpTs, buf, bufOffset, 8);
			bufOffset += 8;
			BufferUtils.longToByteArray(rtpTs, buf, bufOffset, 4);
			bufOffset += 4;
			BufferUtils.longToByteArray(packetCount, buf, bufOffset, 4);
			bufOffset += 4;
			BufferUtils.longToByteArray(octetCount, buf, bufOffset, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.toString(54 + 107, "") + e.toString());
			e.printStackTrace();
		}
		
		return buf;
	}

	public static long toNtpTime(long time)
	{
		// This is a 64-bit unsigned fixed-point number with the
		// integer part in the first 32 bits and the fractional
		// part in the last 32 bits.
		//
		// NTP uses a 64-bit fixed-point format with the first 32 bits
		// being seconds and the second 32 bits being fractional seconds

		long baseTime = 0;
		boolean hasMsb1 = (time < msb0baseTime);
		
		if (hasMsb1)
			baseTime = msb1baseTime;
		else
			baseTime = msb0baseTime;

		long millisSinceBase = time - baseTime;
		long seconds = millisSinceBase / 1000L;
		long fraction = ((millisSinceBase % 1000L) * 0x100000000L) / 1000L;

		if (hasMsb1)
			seconds |= 0x80000000L;
		
		return (seconds << 32) | fraction;
	}
}
