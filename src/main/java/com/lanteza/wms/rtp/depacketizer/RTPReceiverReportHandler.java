/*
 * handleRTPPacket is fed every arriving packet of one source and updates the sequence, count and
 * jitter state under the object lock. fillInRTCP reads that state to write a 24-byte report block
 * and moves the interval baselines, so each report's loss fraction covers only the time since the
 * previous report.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// keeps the RFC 3550 reception statistics of one RTP source and writes them as a receiver report block
public class RTPReceiverReportHandler
{
	private long sourceSSRC = -1;
	/**
	 * A value of -1 means no packet has been seen yet; the first packet sets both the base and the
	 * maximum sequence number.
	 */
	private int baseSeq = -1;
	private int maxSeq = 0;
	/**
	 * Counts sequence wraps in units of 65536, so cycles plus maxSeq gives the extended highest
	 * sequence number.
	 */
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * MIN_VALUE marks that no transit time exists yet, so the first timed packet only sets the
	 * baseline.
	 */
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// Packets shorter than the fixed 12-byte RTP header are ignored.
		if (len < 12)
			return;

		int seq = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		sourceSSRC = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);

		if (baseSeq < 0)
		{
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// The step is taken modulo 65536, and only forward steps below 0x8000 advance maxSeq.
			// Example: maxSeq 65535 and seq 2 give delta 3, and because seq is below maxSeq a wrap
			// is counted. Late or duplicate packets are still counted in received.
			int delta = (seq - maxSeq) & 0xFFFF;
			if (delta > 0 && delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		int clockRate = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (clockRate > 0)
		{
			// Arrival time is converted to RTP clock units (ms times 90 at 90000 Hz) so that it is
			// comparable with the packet timestamp; the jitter moves 1/16 of the way toward each
			// new difference.
			long arrival = (System.currentTimeMillis() * clockRate) / 1000;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// lastSR: middle 32 bits of the NTP timestamp of the sender report just received (-1 for none);
	// the report goes out as that sender report arrives, so the delay since it is 0
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		// Writes nothing until at least one packet has arrived and the block fits in the buffer.
		if (received == 0 || buffer.length < offset + 24)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		// Kept within 0 to 0x7FFFFF, the 24-bit field. Duplicates can make received exceed
		// expected, which yields 0.
		long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// The loss fraction is in 1/256 units; for example, 100 expected and 5 lost give
		// (5<<8)/100 = 12.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(sourceSSRC, buffer, offset, 4);
		buffer[offset + 4] = (byte)(fraction & 0xFF);
		BufferUtils.longToByteArray(lost, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xFFFFFFFFL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buffer, offset + 12, 4);
		BufferUtils.longToByteArray(lastSR < 0 ? 0 : lastSR, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(0, buffer, offset + 20, 4);
		return true;
	}
}
