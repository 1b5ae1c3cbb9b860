package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Live H.264 packets (an AVC config, then a key frame every 2 s) go into the live packetizers of a real
 * application instance. The packetizers' property names are hidden (blank) strings, so their defaults hold
 * (10 s chunks, 3 chunks in a playlist).
 */
public class LiveStreamPacketizerTest
{
	private static final String PACKETIZER = "cupertinostreamingpacketizer";

	private static IApplicationInstance appInstance()
	{
		new Server();
		VHost vhost = new VHost("fpk");
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		return new Application("live", vhost).getAppInstance("_definst_");
	}

	/** The published stream as the packetizers ask it: H.264 video, no audio. */
	private static IMediaStream stream(final IApplicationInstance appInstance)
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getPublishVideoCodecId"))
					return 7;
				if (n.equals("getPublishAudioCodecId"))
					return -1;
				if (n.equals("getStreams"))
					return appInstance.getStreams();
				if (n.equals("getName"))
					return "myStream";
				if (n.equals("getLiveStreamPacketizer"))
					return PACKETIZER;
				Class<?> r = m.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	private static AMFPacket video(long tc, boolean key, boolean config)
	{
		byte[] d;
		if (config)	// AVC decoder configuration: baseline 320x240, one SPS, one PPS
			d = new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x41, (byte)0xfb, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		else
			d = new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 5, (byte)(key ? 0x65 : 0x41), (byte)0x88, (byte)0x84, 0, 0x33};
		AMFPacket p = new AMFPacket(9, 1, d.length);
		p.addData(d);
		p.setAbsTimecode(tc);
		return p;
	}

	/** 40 s of video, a packet every 500 ms; the packetizer's runner would call the same handler. */
	private static void feed(LiveStreamPacketizerBase packetizer, IMediaStream stream)
	{
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, video(0, false, true));
		for (long t = 0; t < 40000; t += 500)
			packetizer.internalHandlePacket(stream, video(t, t % 2000 == 0, false));
	}

	// the HLS packetizer cuts the live stream into TS chunks at key frames and lists the last three
	@Test
	public void cupertinoCutsLiveStreamIntoChunks()
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", PACKETIZER, appInstance, appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PACKETIZER));
		feed(packetizer, stream(appInstance));

		assertFalse(packetizer.isEmptyPlaylist());
		// the playlist's tags and chunk names are hidden strings: what is left are the durations and chunk numbers
		String playlist = packetizer.getPlaylistStr();
		assertTrue(playlist, playlist.contains("ts1ts") && playlist.contains("ts3ts") && !playlist.contains("ts4ts"));

		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, 0);
		int starts = 0, ends = 0, ts = 0;
		for (CupertinoRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_START)
				starts++;
			else if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_END)
				ends++;
			else if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS)
				ts++;
		}
		assertEquals(3, ends);
		assertEquals(4, starts);	// the fourth chunk is still open
		assertTrue(ts > 0);
	}

	// HTTP live repeaters: the origin's repeater items cross the wire and come back whole; the edge's receiver cannot
	// start, since MediaCasterItem.parseIdString splits the stream name at hidden (blank) delimiters
	@Test
	public void originRepeaterItemsSurviveTheWireButEdgeReceiverCannotStart()
	{
		IApplicationInstance appInstance = appInstance();
		IMediaStream stream = stream(appInstance);
		LiveStreamPacketizerCupertino origin = new LiveStreamPacketizerCupertino();
		origin.init("myStream", PACKETIZER, appInstance, appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PACKETIZER));
		feed(origin, stream);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, 0);
		assertFalse(items.isEmpty());

		for (CupertinoRepeaterHolder item : items)
		{
			CupertinoRepeaterHolderSerialized s = item.serialize();
			byte[] message = new byte[s.getHlen() + s.getDlen()];
			System.arraycopy(s.getHeader(), s.getHoffset(), message, 0, s.getHlen());
			if (s.getDlen() > 0)
				System.arraycopy(s.getData(), s.getDoffset(), message, s.getHlen(), s.getDlen());
			CupertinoRepeaterHolder copy = CupertinoRepeaterHolder.deserialize(message, 0, message.length);
			assertEquals(item.getRepeaterType(), copy.getRepeaterType());
			assertEquals(item.getSequence(), copy.getSequence());
			assertEquals(item.getChunkId(), copy.getChunkId());
			assertEquals(item.getTimecode(), copy.getTimecode());
			if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS)
				assertEquals(item.getHolder().getLen(), copy.getHolder().getLen());
		}

		try
		{
			new CupertinoStreamerLiveRepeaterReceiver().init(stream);
			fail("the receiver's stream id parse needs its hidden delimiters");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}

	// the HDS and Smooth packetizers take the packets, but each fragment's box type is a
	// hidden (blank) string, so copying its 4 bytes fails and no fragment is finished
	@Test
	public void hdsAndSmoothFragmentsStopAtTheirBlankBoxType()
	{
		IApplicationInstance appInstance = appInstance();
		IMediaStream stream = stream(appInstance);
		LiveStreamPacketizerSanJose sanJose = new LiveStreamPacketizerSanJose();
		sanJose.init("myStream", "sanjosestreamingpacketizer", appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		feed(sanJose, stream);
		assertFalse(sanJose.isPlaylistReady());

		LiveStreamPacketizerSmoothStreaming smooth = new LiveStreamPacketizerSmoothStreaming();
		smooth.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		feed(smooth, stream);
		assertFalse(smooth.isXMLIsVideo());
		assertEquals("", smooth.getXMLSamplesVideo());
	}

	// an HDS multi-bitrate manifest with a rendition that has no finished chunk yet: that rendition gives no
	// frame size, and the manifest is still made
	@Test
	public void hdsMultibitrateManifestPassesOverRenditionWithoutChunks()
	{
		IHTTPStreamerSanJoseIndex index = (IHTTPStreamerSanJoseIndex)Proxy.newProxyInstance(IHTTPStreamerSanJoseIndex.class.getClassLoader(),
				new Class<?>[]{IHTTPStreamerSanJoseIndex.class}, (p, m, args) -> m.getName().equals("getBitrates") ? Arrays.asList(500000L) : null);
		Map<String, LiveStreamPacketizerSanJose> packets = new HashMap<String, LiveStreamPacketizerSanJose>();
		packets.put("myStream", new LiveStreamPacketizerSanJose());
		String f4m = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("myStream_all", index, Arrays.asList("myStream"), packets);
		assertTrue(f4m, f4m.contains("myStream_all"));
	}

	// a stream reset (here as an edge's repeater receiver sends it) drops the audio-only chunks, so their playlist empties too
	@Test
	public void cupertinoResetEmptiesAudioOnlyPlaylist()
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", PACKETIZER, appInstance, appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PACKETIZER));
		packetizer.startChunkAudioTS(1, true, LiveStreamPacketizerCupertino.STREAMMODE_AAC, 7, 10, 0, "", null);
		packetizer.endChunkAudioTS(10000);
		assertFalse(packetizer.isEmptyAudioPlaylist());

		packetizer.resetStream();
		assertTrue(packetizer.getPlaylistAudioStr(), packetizer.isEmptyAudioPlaylist());
	}

	// the baseline codecs string is made from a copy: the chunk's own codec info keeps its profile and size
	@Test
	public void baselineCodecsStringLeavesTheChunkCodecInfo()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setVideoProfile(100);
		video.setVideoLevel(31);
		video.setVideoWidth(640);
		assertEquals("6631", LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(video, true));
		assertEquals(100, video.getVideoProfile());
		assertEquals(640, video.getVideoWidth());
	}
}
