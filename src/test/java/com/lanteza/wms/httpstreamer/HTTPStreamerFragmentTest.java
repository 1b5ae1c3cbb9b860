package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HTTPStreamerFragmentTest
{
	// HDS (job 10): a live packet becomes an FLV tag: header (type, size, timecode with its high byte last), data, tag size
	@Test
	public void hdsPacketBecomesFlvTag()
	{
		AMFPacket packet = new AMFPacket(9, 1, 3);
		packet.addData(new byte[]{0x17, 0x01, 0x02});
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, 0x01020304L));

		assertEquals(11 + 3 + 4, tag.length);
		assertArrayEquals(new byte[]{9, 0, 0, 3, 0x02, 0x03, 0x04, 0x01, 0, 0, 0}, Arrays.copyOfRange(tag, 0, 11));
		assertArrayEquals(new byte[]{0x17, 0x01, 0x02}, Arrays.copyOfRange(tag, 11, 14));
		assertArrayEquals(new byte[]{0, 0, 0, 14}, Arrays.copyOfRange(tag, 14, 18));
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder()));
	}

	// Smooth live playlists (job 11): renditions keep their place when put under their video bitrates
	@Test
	public void smoothPlaylistRemapKeepsOrder()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		for (String bitrate : new String[]{"800000", "400000"})
		{
			SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
			entry.setStreamName("stream_" + bitrate);
			playlist.put(bitrate, entry);
		}
		playlist.setAudioStreamName("stream_400000");

		Map<String, String> remap = new HashMap<String, String>();
		remap.put("800000", "700000");
		playlist.remapBitrates(remap);

		assertEquals(Arrays.asList("700000", "400000"), playlist.getBitrates());
		assertEquals("stream_800000", playlist.get("700000").getStreamName());
		assertEquals(1, playlist.get(1).getIndex());
		assertNull(playlist.get(2));
		assertEquals(Arrays.asList("stream_800000", "stream_400000"), playlist.getStreamNames());
	}
}
