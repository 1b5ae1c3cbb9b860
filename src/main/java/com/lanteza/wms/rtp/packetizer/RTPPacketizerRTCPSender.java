/*
 * sendRTCP rate-limits reports on the stream clock it is passed. It then takes the packet and
 * octet counts from the packetizer argument, or from the one given to init when that is null,
 * builds the report and hands it to the track to send. The byte count the track returns is the
 * result, or 0 when nothing was sent.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// Sends an RTCP sender report (RFC 3550 6.4.1) with an SDES CNAME item for the track
// before its first packet and then every REPORT_INTERVAL ms of stream time.
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int REPORT_INTERVAL = 5000;
	// seconds from 1900 (NTP epoch) to 1970
	private static final long NTP_OFFSET = 2208988800L;

	private IRTPPacketizer packetizer = null;
	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long clockTime)
	{
		if (!track.isRTCP())
			return 0;
		// Example: after a report at 10000, a clock of 14999 sends nothing and 15000 sends. A
		// clock earlier than the last report also sends.
		if (lastReportTime >= 0 && clockTime >= lastReportTime && clockTime - lastReportTime < REPORT_INTERVAL)
			return 0;
		lastReportTime = clockTime;

		IRTPPacketizer source = packetizer != null ? packetizer : this.packetizer;
		// The RTP timestamp is the stream clock in ms scaled to the track's timescale, so 2000 ms
		// at 90000 gives 180000; the NTP time comes from the wall clock.
		byte[] report = buildReport(track.getSSRC(), System.currentTimeMillis(), (clockTime * track.getTimescale()) / 1000,
				source.getPacketCount(), source.getRTCPOctetCount());
		return track.sendRCTPMessage(out, report, 0, report.length);
	}

	private static byte[] buildReport(long ssrc, long wallTimeMs, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] cname = Long.toHexString(ssrc).getBytes();
		// Counts the 8-byte SDES header and SSRC, the 2-byte item header, the CNAME text and a
		// 1-byte terminator, rounded up to a multiple of 4. An 8-character CNAME gives 19, which
		// becomes 20. The new array is zeroed, which provides the terminator and padding.
		int sdesLen = 8 + 2 + cname.length + 1;
		sdesLen = (sdesLen + 3) & ~3;
		byte[] buf = new byte[28 + sdesLen];

		// 0x80 means version 2, no padding and zero report blocks; 200 is the sender report packet
		// type.
		buf[0] = (byte)0x80;
		buf[1] = (byte)200;
		// RTCP length counts 32-bit words minus one: 28 bytes are 7 words, which gives 6.
		BufferUtils.intToByteArray(6, buf, 2, 2);
		BufferUtils.longToByteArray(ssrc, buf, 4, 4);
		BufferUtils.longToByteArray(wallTimeMs / 1000 + NTP_OFFSET, buf, 8, 4);
		// The fraction is in 1/2^32 second units, so 500 ms gives 2^31.
		BufferUtils.longToByteArray(((wallTimeMs % 1000) << 32) / 1000, buf, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp & 0xFFFFFFFFL, buf, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xFFFFFFFFL, buf, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xFFFFFFFFL, buf, 24, 4);

		int pos = 28;
		// 0x81 means version 2 with one source chunk; 202 is the SDES packet type, and item type 1
		// is CNAME.
		buf[pos] = (byte)0x81;
		buf[pos + 1] = (byte)202;
		BufferUtils.intToByteArray(sdesLen / 4 - 1, buf, pos + 2, 2);
		BufferUtils.longToByteArray(ssrc, buf, pos + 4, 4);
		buf[pos + 8] = 1;
		buf[pos + 9] = (byte)cname.length;
		System.arraycopy(cname, 0, buf, pos + 10, cname.length);
		return buf;
	}
}
