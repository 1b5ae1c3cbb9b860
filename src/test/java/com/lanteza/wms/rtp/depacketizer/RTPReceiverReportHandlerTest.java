package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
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

	private static RTPTrack track(final RTPPort rtcpPort)
	{
		RTPTrack track = new RTPTrack("trackID=1")
		{
			public RTPPort getRTCPPort()
			{
				return rtcpPort;
			}
		};
		new RTPStream(null, "in").addTrack(track);
		return track;
	}

	// the receiver report sent back on a sender report carries as LSR the middle 32 bits of its NTP time
	@Test
	public void receiverReportCarriesLastSenderReportTime() throws Exception
	{
		new com.lanteza.wms.server.Server();
		final List<byte[]> sent = new ArrayList<byte[]>();
		RTPPort port = new RTPPort("127.0.0.1", 0, "127.0.0.1", 0, false)
		{
			public void sendResponse(byte[] buf, int offset, int len, SocketAddress addr)
			{
				sent.add(Arrays.copyOfRange(buf, offset, offset + len));
			}
		};
		RTPDePacketizerG711ALaw dePacketizer = new RTPDePacketizerG711ALaw();
		dePacketizer.getReceiverReportHandler().handleRTPPacket(null, null, rtp(7), 0, 12);
		byte[] sr = {(byte)0x80, (byte)200, 0, 6, 0, 0, 0x55, 0x66, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 1};
		new RTCPHandler(dePacketizer).handleRTCPPacket(new java.net.InetSocketAddress("127.0.0.1", 9), track(port), sr, 0, sr.length);
		assertEquals(1, sent.size());
		assertEquals(0x03040506L, BufferUtils.byteArrayToLong(sent.get(0), 24, 4));
		// RTCP version 2, one report block
		assertEquals((byte)0x81, sent.get(0)[0]);
	}

	// after packets arrived the timecode providers answer with the synced time of the last one
	@Test
	public void timecodeProvidersAnswerAfterPackets()
	{
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerG711ALaw(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerRFC2190H263(), new RTPDePacketizerScreenCodec()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			RTPTrack track = track(null);
			track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
			track.setTimescale(8000);
			byte[] packet = Arrays.copyOf(rtp(1), 20);
			BufferUtils.longToByteArray(16000, packet, 4, 4);
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
			assertEquals(2000, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
		}
	}

	/** A packet sorter in front of a depacketizer that notes the sequence of each packet handed on. */
	private static RTPDePacketizerWrapperPacketSorter sorter(final List<Integer> handled)
	{
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerG711ALaw()
		{
			public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int len)
			{
				handled.add(BufferUtils.byteArrayToInt(buf, offset + 2, 2));
			}
		});
		sorter.setProperties(new WMSProperties());
		return sorter;
	}

	// a duplicate of a packet already sent, with nothing newer waiting, is dropped and marks no packet after it lost
	@Test
	public void sorterDropsDuplicateOfSentPacket() throws Exception
	{
		List<Integer> handled = new ArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(handled);
		RTPTrack track = track(null);
		try
		{
			for (int seq : new int[] {1, 1, 2})
			{
				sorter.handleRTPPacket(null, track, rtp(seq), 0, 12);
				Thread.sleep(700);
			}
			assertEquals(Arrays.asList(1, 2), handled);
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	// a duplicate of a packet still waiting in the sorter leaves nothing behind: the next packet waits its sort delay
	@Test
	public void sorterDropsDuplicateOfWaitingPacket() throws Exception
	{
		List<Integer> handled = new ArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(handled);
		RTPTrack track = track(null);
		try
		{
			sorter.handleRTPPacket(null, track, rtp(1), 0, 12);
			sorter.handleRTPPacket(null, track, rtp(1), 0, 12);
			Thread.sleep(700);
			sorter.handleRTPPacket(null, track, rtp(2), 0, 12);
			Thread.sleep(200);
			assertEquals(Arrays.asList(1), handled);
		}
		finally
		{
			sorter.shutdown(track);
		}
	}
}
