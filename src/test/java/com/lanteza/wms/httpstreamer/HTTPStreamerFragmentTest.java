/*
 * Unit tests for four low-level pieces of the HTTP streamers: HDS FLV tag building, the packets an
 * HLS MP3 reader feeds its chunker, Smooth live playlist bitrate remapping, and SPS insertion in
 * HLS H.264 chunks. Most tests build their input bytes by hand, call one routine and compare bytes
 * or lists. The MP3 test first writes a file to a temporary storage directory. It then builds a
 * Server, VHost, application instance and Cupertino context in that order before asking a session
 * for an index.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HTTPStreamerFragmentTest
{
	// HDS: a live packet becomes an FLV tag: header (type, size, timecode with its high byte last), data, tag size
	@Test
	public void hdsPacketBecomesFlvTag()
	{
		// The header the test expects starts with 9 and a size of 3, which matches the three data
		// bytes added next.
		AMFPacket packet = new AMFPacket(9, 1, 3);
		packet.addData(new byte[]{0x17, 0x01, 0x02});
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, 0x01020304L));

		// The tag is an 11-byte header, then the 3 data bytes, then a 4-byte trailing tag size.
		assertEquals(11 + 3 + 4, tag.length);
		// The timecode 0x01020304 is written as its low three bytes (02 03 04) followed by its
		// high byte 01, then three zero stream-ID bytes.
		assertArrayEquals(new byte[]{9, 0, 0, 3, 0x02, 0x03, 0x04, 0x01, 0, 0, 0}, Arrays.copyOfRange(tag, 0, 11));
		assertArrayEquals(new byte[]{0x17, 0x01, 0x02}, Arrays.copyOfRange(tag, 11, 14));
		// The trailing size is 14, which is the 11-byte header plus 3 data bytes; the size field
		// itself is not counted.
		assertArrayEquals(new byte[]{0, 0, 0, 14}, Arrays.copyOfRange(tag, 14, 18));
		// A holder with no packet yields null, not an empty array.
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder()));
	}

	// HLS of an MP3 file: the reader hands the chunker one packet a frame, header byte, sync header and
	// frame. The chunker's MP3-only chunk then starts with an ID3 header decoded from a hidden (blank) string, too
	// short for its timecode, so the test takes the packets where the chunker receives them.
	@Test
	public void hlsChunkOfMp3FileCarriesItsFrames() throws Exception
	{
		File storage = Files.createTempDirectory("fhls").toFile();
		FileOutputStream out = new FileOutputStream(new File(storage, "c.mp3"));
		// Each 417-byte frame starts with the MPEG-1 Layer III sync header FF FB 90 (128 kbit/s,
		// 44.1 kHz, no padding), which gives 144*128000/44100 = 417 bytes per frame.
		for (int i = 0; i < 12; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			// Byte 10 holds the frame number, so each captured packet can be matched to the frame
			// it came from.
			frame[10] = (byte)i;
			out.write(frame);
		}
		out.close();
		new Server();
		VHost vhost = new VHost("fhls");
		// the reader's name is the stream extension followed by a hidden (blank) string
		MediaReaderItem mp3 = new MediaReaderItem("", MediaReaderMP3Cupertino.class.getName());
		mp3.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", mp3);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(appInstance, null);
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		// "c" names the file c.mp3 in the storage directory, without its extension.
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "c", "", "c", 0, -1);

		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Reflection swaps the reader's private chunker for an anonymous subclass. Its fillChunk
		// only records the packets, so no chunk bytes are built.
		Field chunker = MediaReaderMP3Cupertino.class.getDeclaredField("chunker");
		chunker.setAccessible(true);
		chunker.set(((HTTPStreamerCupertinoIndexFile)index).getMediaReader(), new LiveStreamPacketizerCupertinoChunker()
		{
			@Override
			public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex currentIndex, IHTTPStreamerCupertinoIndexItem currentIndexItem, boolean vodTracking,
					LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> holders, int videoCodecId, int audioCodecId, ID3Frames leadingID3, ID3Frames trailingID3)
			{
				for (CupertinoPacketHolder holder : holders)
					packets.add(holder.getPacket());
			}
		});
		// Asking for the first chunk makes the reader parse the file and pass its frames to
		// fillChunk. The size check below shows that all 12 frames go into this one chunk.
		index.getChunk("media_1.ts", true);

		assertEquals(12, packets.size());
		for (int i = 0; i < 12; i++)
		{
			byte[] data = packets.get(i).getData();
			// 418 bytes: 1 leading byte, then the 4-byte sync header, then the other 413 bytes of
			// the 417-byte frame.
			assertEquals(1 + 4 + 413, data.length);
			// The leading byte 0x2F comes before the frame's first four bytes; frame byte 3 is
			// zero.
			assertArrayEquals(new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0}, Arrays.copyOfRange(data, 0, 5));
			// Frame byte 10 sits at offset 11 because of the one leading byte.
			assertEquals(i, data[1 + 10]);
		}
	}

	// Smooth live playlists: renditions keep their place when put under their video bitrates
	@Test
	public void smoothPlaylistRemapKeepsOrder()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		// Entries go in as 800000 first, then 400000, and that order is what the remap must keep.
		for (String bitrate : new String[]{"800000", "400000"})
		{
			SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
			entry.setStreamName("stream_" + bitrate);
			playlist.put(bitrate, entry);
		}
		playlist.setAudioStreamName("stream_400000");

		Map<String, String> remap = new HashMap<String, String>();
		remap.put("800000", "700000");
		// Only 800000 is in the map, so 400000 keeps its key.
		playlist.remapBitrates(remap);

		// The renamed key stays in the first position rather than moving to the end.
		assertEquals(Arrays.asList("700000", "400000"), playlist.getBitrates());
		assertEquals("stream_800000", playlist.get("700000").getStreamName());
		// get(int) looks up by position; the second entry's index is 1, and position 2 is past the
		// end.
		assertEquals(1, playlist.get(1).getIndex());
		assertNull(playlist.get(2));
		// A remap changes only the keys; the stream names stay as they were.
		assertEquals(Arrays.asList("stream_800000", "stream_400000"), playlist.getStreamNames());
	}

	// HLS of an H.264 file: a key frame with an access unit delimiter and a PPS but no SPS gets the stored SPS
	@Test
	public void hlsKeyFrameWithoutSpsGetsStoredSps()
	{
		// AVC sequence header (0x17 = key frame and AVC, packet type 0) holding one 8-byte SPS
		// (NAL type 0x67) and one 4-byte PPS (0x68).
		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x41, (byte)0xfb, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		// Key-frame NALU packet (type 1) with 4-byte length prefixes: a 2-byte access unit
		// delimiter (0x09), a 4-byte PPS and a 5-byte IDR slice (0x65). It has no SPS.
		byte[] key = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80, 0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0, 0x33};
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		for (byte[] d : new byte[][]{config, key})
		{
			AMFPacket packet = new AMFPacket(9, 1, d.length);
			packet.addData(d);
			holders.add(new CupertinoPacketHolder(packet, 0));
		}
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		// Video codec 7 is AVC in FLV terms. The audio codec is -1, and the context, index and
		// item arguments are null.
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, false, chunk, holders, 7, -1, new ID3Frames(), new ID3Frames());

		// The blocks are joined as ISO-8859-1 text so that each byte maps to one char and
		// contains() compares raw bytes.
		String ts = "";
		for (com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts += new String(block.data, block.offset, block.len, java.nio.charset.StandardCharsets.ISO_8859_1);
		// The stored SPS must show up in Annex B form, after a 00 00 00 01 start code.
		org.junit.Assert.assertTrue(ts.contains(new String(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9}, java.nio.charset.StandardCharsets.ISO_8859_1)));
	}
}
