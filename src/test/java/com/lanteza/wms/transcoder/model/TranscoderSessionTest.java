package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderSessionTest
{
	private static AMFPacket packet(int type, byte first, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 0, 4);
		packet.setAbsTimecode(timecode);
		packet.addData(new byte[]{first, 1, 0, 0}, 0, 4);
		return packet;
	}

	// Without the native transcoder host the session stops at the native boundary: it measures the
	// source stream but makes no native instance and no workers.
	@Test
	public void sessionTakesTheStreamUpToTheNativeBoundary()
	{
		TranscoderSession session = new TranscoderSession();
		assertFalse(session.startNative());
		assertNull(session.getNativeSession());
		assertFalse(session.isSessionActive(10000));

		session.handlePacket(null, packet(9, (byte)0x17, 0));
		session.handlePacket(null, packet(8, (byte)0xAF, 10));
		session.handlePacket(null, packet(18, (byte)2, 20));

		assertEquals(3, session.getMediaPacketsProcessed());
		assertEquals(7, session.getSourceVideoCodec());
		assertEquals(10, session.getSourceAudioCodec());
		assertTrue(session.isSessionActive(10000));
		assertNull(session.getVideoDecoderWorker());
		assertFalse(session.isSourceVideoBitrateAvailable());
	}

	// From a published stream the transcoder is reached through its availability check, whose system
	// property names are hidden (blank): the JVM refuses a blank property key. Behind it the transcoder's
	// licence check refuses, as the server holds no licence (its message, decoded from a blank hidden
	// string, fails as it is made, so the refusal comes as that exception).
	@Test
	public void liveStreamTranscoderStopsAtItsAvailabilityAndLicenceChecks()
	{
		try
		{
			LiveStreamTranscoder.isTranscoderAvailable(false);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			new LiveStreamTranscoder();
			fail();
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void packetSorterReleasesEachDestinationInTimecodeOrder()
	{
		final List<Long> sent = new ArrayList<Long>();
		ITranscoderWorkerSorterSender sender = new ITranscoderWorkerSorterSender()
		{
			public String getName()
			{
				return "d";
			}

			public void addSorterPacket(TranscoderPacketSorterHolder holder)
			{
				sent.add(holder.packetTimecode);
			}
		};
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(100);
		sorter.addVideoPacket("d", new TranscoderPacketSorterHolder(sender, 9, 40));
		sorter.addAudioPacket("d", new TranscoderPacketSorterHolder(sender, 8, 10));
		sorter.addDataPacket("other", new TranscoderPacketSorterHolder(sender, 18, 500));
		assertTrue(sent.isEmpty());

		sorter.addVideoPacket("d", new TranscoderPacketSorterHolder(sender, 9, 120));
		assertEquals(java.util.Arrays.asList(10L), sent);

		sorter.addAudioPacket("d", new TranscoderPacketSorterHolder(sender, 8, 30));
		sorter.flushAll();
		assertEquals(java.util.Arrays.asList(10L, 30L, 40L, 120L, 500L), sent);
	}

	// the overlay's align entry is named by a hidden (blank) string, so no config carries one
	@Test
	public void overlayWithoutAlignEntryIsAdded() throws Exception
	{
		org.w3c.dom.Element config = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		TranscoderStreamSourceVideo provider = new TranscoderStreamSourceVideo();
		com.lanteza.wms.transcoder.util.TranscoderStreamUtils.loadConfigOverlay(config, provider);
		assertEquals(1, provider.getAndClearPendingOverlays().size());
	}
}
