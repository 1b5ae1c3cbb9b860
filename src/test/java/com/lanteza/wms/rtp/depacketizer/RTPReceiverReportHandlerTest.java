package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;


import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static byte[] rtp(int seq)
	{
		byte[] b = new byte[12];
		// Version 2 sits in the top two bits; the sequence number goes at bytes 2-3 and the SSRC
		// at bytes 8-11.
		b[0] = (byte)0x80;
		BufferUtils.intToByteArray(seq, b, 2, 2);
		BufferUtils.longToByteArray(0x11223344L, b, 8, 4);
		return b;
	}

	// sequence numbers across the 16 bit wrap with one packet lost: the report block counts it
	@Test
	public void reportBlockCountsLossAcrossWrap()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] block = new byte[32];
		assertFalse(handler.fillInRTCP(block, 8, -1));
		for (int seq : new int[] {65534, 65535, 1, 2})
			handler.handleRTPPacket(null, null, rtp(seq), 0, 12);
		assertTrue(handler.fillInRTCP(block, 8, 0xABCDL));
		assertEquals(0x11223344L, BufferUtils.byteArrayToLong(block, 8, 4));
		// 65534, 65535, 1, 2 skip only 0, so the cumulative loss is 1.
		assertEquals(1, BufferUtils.byteArrayToInt(block, 13, 3));
		// One wrap gives 0x10000, plus the highest sequence number 2.
		assertEquals(0x10002, BufferUtils.byteArrayToLong(block, 16, 4));
		assertEquals(0xABCDL, BufferUtils.byteArrayToLong(block, 24, 4));

		RTPSequence sequence = new RTPSequence();
		sequence.handleRTPPacket(null, rtp(65535), 0, 12);
		sequence.handleRTPPacket(null, rtp(0), 0, 12);
		// 65535 followed by 0 counts as a wrap, not a step back.
		assertEquals(65536, sequence.longValue());
	}
}
