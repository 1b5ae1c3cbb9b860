package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static byte[] rtp(int seq)
	{
		byte[] b = new byte[12];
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
		assertEquals(1, BufferUtils.byteArrayToInt(block, 13, 3));
		assertEquals(0x10002, BufferUtils.byteArrayToLong(block, 16, 4));
		assertEquals(0xABCDL, BufferUtils.byteArrayToLong(block, 24, 4));

		RTPSequence sequence = new RTPSequence();
		sequence.handleRTPPacket(null, rtp(65535), 0, 12);
		sequence.handleRTPPacket(null, rtp(0), 0, 12);
		assertEquals(65536, sequence.longValue());
	}

	// the H.264 write path reads length-prefixed NAL units across fragments and trims what it wrote
	@Test
	public void fragmentReaderReadsAcrossFragmentsAndTrims()
	{
		byte[] a = {0, 0, 0, 3, 0x65};
		byte[] b = {1, 2, 9, 9};
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		fragments.add(new RTPPacketFragment(a, 0, 5));
		fragments.add(new RTPPacketFragment(b, 0, 4));
		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, 9);
		byte[] head = new byte[5];
		reader.get(head);
		assertEquals(3, BufferUtils.byteArrayToInt(head, 0, 4));
		byte[] rest = new byte[2];
		reader.get(rest, 0, 2);
		assertTrue(Arrays.equals(new byte[] {1, 2}, rest));
		assertEquals(7, reader.count());
		assertEquals(2, reader.remaining());

		RTPPacketFragmentListReader.trim(fragments, 7);
		assertEquals(2, fragments.size());
		assertEquals(2, fragments.get(1).getLen());
	}
}
