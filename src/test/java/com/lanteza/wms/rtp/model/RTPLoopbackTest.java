package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A packetizer on a playing RTP track sends over its UDP port on loopback to the port of a publishing
 * track, whose depacketizer (made by the track's setup from the context's depacketizer list, as the
 * RTP config file fills it) writes the frames into a live stream. The sender report goes first on the
 * RTCP ports and gives the receiver its time sync.
 */
public class RTPLoopbackTest
{
	private static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (answers.containsKey(m.getName()))
					return answers.get(m.getName());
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

	private static int freePort() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	private static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setData(data);
		return packet;
	}

	// an FLV H.264 frame: header and length-prefixed NAL units
	private static byte[] h264Frame(boolean key, byte[]... nalus)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nalu : nalus)
		{
			byte[] len = new byte[4];
			BufferUtils.intToByteArray(nalu.length, len, 0, 4);
			out.write(len, 0, 4);
			out.write(nalu, 0, nalu.length);
		}
		return out.toByteArray();
	}

	private static byte[] nalu(int header, int len)
	{
		byte[] b = new byte[len];
		b[0] = (byte)header;
		for (int i = 1; i < len; i++)
			b[i] = (byte)(i * 7);
		return b;
	}

	class Loop
	{
		VHost vhost;
		RTPSession session;
		MediaStreamLive live;
		RTPTrack inTrack;
		RTPTrack outTrack;

		Loop(String name, int trackType, String dePacketizerClass) throws Exception
		{
			new Server();
			vhost = new VHost(name);
			session = new RTPSession("1");
			session.setVHost(vhost);

			Map<String, Object> vhostAnswers = new HashMap<String, Object>();
			IVHost streamHost = (IVHost)proxy(IVHost.class, vhostAnswers);
			ThreadPool pool = new ThreadPool(streamHost, "test");
			pool.init(1);
			vhostAnswers.put("getThreadPool", pool);
			vhostAnswers.put("getHandlerThreadPool", pool);
			Map<String, Object> appAnswers = new HashMap<String, Object>();
			appAnswers.put("getVHost", streamHost);
			appAnswers.put("getContextStr", "live/_test_");
			live = new MediaStreamLive();
			live.init(new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, appAnswers)), 1, new WMSProperties());
			live.setOpen(true);
			live.setName(name);
			live.startPublishing();

			RTPStream in = new RTPStream(vhost.getRTPContext(), "in");
			// the stream createStream makes through the application instance
			java.lang.reflect.Field streamField = RTPStream.class.getDeclaredField("stream");
			streamField.setAccessible(true);
			streamField.set(in, live);
			in.setSession(session);
			in.setMode(RTPStream.MODE_PUBLISH);
			inTrack = new RTPTrack("trackID=" + trackType);
			in.addTrack(inTrack);
			inTrack.setTrackType(trackType);
			inTrack.setTimescale(90000);
			inTrack.setHost("127.0.0.1");
			inTrack.setRTPInPortNum(freePort());
			inTrack.setRTCPInPortNum(freePort());
			vhost.getRTPContext().getDePacketizerList().put(name, new RTPDePacketizerItem(name, dePacketizerClass));
			inTrack.setRTPDePacketizerName(name);
			RTPRequestStatus status = new RTPRequestStatus();
			inTrack.setup(status, null);
			assertNotNull(inTrack.getRTPDePacketizer());
			inTrack.record(status, false);

			RTPStream out = new RTPStream(vhost.getRTPContext(), "out");
			out.setSession(session);
			out.setMode(RTPStream.MODE_PLAY);
			out.setOutHost("127.0.0.1");
			outTrack = new RTPTrack("trackID=" + trackType);
			out.addTrack(outTrack);
			outTrack.setTrackType(trackType);
			outTrack.setTimescale(90000);
			outTrack.setHost("127.0.0.1");
			outTrack.setSSRC(0x1234567L);
			outTrack.setRTPInPortNum(freePort());
			outTrack.setRTCPInPortNum(freePort());
			outTrack.setRTPOutPortNum(inTrack.getRTPInPortNum());
			outTrack.setRTCPOutPortNum(inTrack.getRTCPInPortNum());
			outTrack.bind();
		}

		void send(IRTPPacketizer packetizer, int type, long timecode, byte[] data) throws Exception
		{
			packetizer.handleAMFPacket(null, null, outTrack, packet(type, data), timecode);
			// the sender report and the packets are handled on the transport's threads
			Thread.sleep(150);
		}

		List<AMFPacket> close()
		{
			outTrack.unbind();
			inTrack.unbind();
			live.flush();
			return new ArrayList<AMFPacket>(live.getPlayPackets());
		}
	}

	private static IRTPPacketizer init(IRTPPacketizer packetizer, RTPSession session)
	{
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getRTPProperties", new WMSProperties());
		packetizer.init((IApplicationInstance)proxy(IApplicationInstance.class, appAnswers), session);
		return packetizer;
	}

	// H.264 (RFC 3984): SPS, PPS and IDR go as one STAP-A, a slice larger than a packet as FU-A fragments;
	// the receiver takes the codec config from the in-band SPS/PPS and joins the fragments again
	@Test
	public void h264FramesCrossLoopbackUDP() throws Exception
	{
		Loop loop = new Loop("rtph264", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264");
		IRTPPacketizer packetizer = init(new com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264(), loop.session);
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0x84};
		byte[] pps = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
		byte[] idr = nalu(0x65, 200);
		byte[] bigSlice = nalu(0x41, 3000);
		// slice header: first_mb_in_slice 0, slice_type 5 (P)
		bigSlice[1] = (byte)0x98;
		List<AMFPacket> packets;
		try
		{
			for (int i = 0; i < 2; i++)
				loop.send(packetizer, 9, i * 40, h264Frame(true, sps, pps, idr));
			loop.send(packetizer, 9, 80, h264Frame(false, bigSlice));
			loop.send(packetizer, 9, 120, h264Frame(false, nalu(0x41, 50)));
			loop.send(packetizer, 9, 160, h264Frame(false, nalu(0x41, 50)));
		}
		finally
		{
			packets = loop.close();
		}
		assertEquals(2 * 1 + 3 + 2, packetizer.getPacketCount());
		// the receiver waits for the first frame end: the first key frame is dropped, the second one's
		// SPS/PPS make the codec config, the last frame is held back for timecode reordering
		assertEquals(3, packets.size());
		assertEquals(0x17, packets.get(0).getData()[0]);
		assertEquals(0, packets.get(0).getData()[1]);
		byte[] key = h264Frame(true, sps, pps, idr);
		assertArrayEquals(key, java.util.Arrays.copyOf(packets.get(1).getData(), packets.get(1).getSize()));
		byte[] inter = h264Frame(false, bigSlice);
		assertArrayEquals(inter, java.util.Arrays.copyOf(packets.get(2).getData(), packets.get(2).getSize()));
		assertEquals(40, packets.get(2).getAbsTimecode() - packets.get(1).getAbsTimecode());
	}

	// H.263 (RFC 4629 style, from Sorenson Spark frames): each finished frame is written once the next one starts;
	// the first frame may start before the receiver's time sync and is dropped, the last one waits for its end
	@Test
	public void h263FramesCrossLoopbackUDP() throws Exception
	{
		Loop loop = new Loop("rtph263", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263");
		IRTPPacketizer packetizer = init(new com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2190H263(), loop.session);
		List<AMFPacket> packets;
		try
		{
			for (int i = 0; i < 4; i++)
			{
				byte[] frame = nalu(0x12, 120);
				com.lanteza.wms.media.h263.H263Frame header = new com.lanteza.wms.media.h263.H263Frame();
				header.width = 176;
				header.height = 144;
				header.qscale = 4;
				header.timeStamp = i;
				byte[] spark = new byte[6];
				com.lanteza.wms.media.h263.H263Utils.encodeSorensonSparkHeader(new com.lanteza.util.BitWriter(spark), header);
				System.arraycopy(spark, 0, frame, 1, 6);
				loop.send(packetizer, 9, i * 40, frame);
			}
		}
		finally
		{
			packets = loop.close();
		}
		assertEquals(2, packets.size());
		assertEquals(0x29, packets.get(0).getData()[0]);
		assertEquals(40, packets.get(1).getAbsTimecode() - packets.get(0).getAbsTimecode());
	}

	// screen codec frames: when the packet ending a frame is lost, the next frame starts afresh and keeps its own time
	@Test
	public void screenFrameAfterLostEndStartsAfresh() throws Exception
	{
		Loop loop = new Loop("rtpscreen", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec");
		loop.inTrack.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		byte[] frame = {1, 2, 3};
		List<AMFPacket> packets;
		try
		{
			// start and middle of a key frame at 0, its end lost, then a whole key frame at 9000
			int[][] rtp = {{1, 0, 0x48}, {2, 0, 0x08}, {4, 9000, 0x68}};
			for (int[] p : rtp)
			{
				byte[] b = new byte[12 + 2 + frame.length];
				b[0] = (byte)0x80;
				BufferUtils.intToByteArray(p[0], b, 2, 2);
				BufferUtils.intToByteArray(p[1], b, 4, 4);
				b[12] = (byte)p[2];
				System.arraycopy(frame, 0, b, 14, frame.length);
				loop.inTrack.getRTPDePacketizer().handleRTPPacket(null, loop.inTrack, b, 0, b.length);
			}
		}
		finally
		{
			packets = loop.close();
		}
		assertEquals(1, packets.size());
		assertArrayEquals(new byte[] {0x13, 1, 2, 3}, java.util.Arrays.copyOf(packets.get(0).getData(), packets.get(0).getSize()));
		assertEquals(100, packets.get(0).getAbsTimecode());
	}

	// new session ids of a vhost, made and added as RTSPRequestAdapter does, are distinct and pass the
	// int parse of updateLoggingValues that RTSP play and record go through
	@Test
	public void newSessionIdsPassUpdateLoggingValues() throws Exception
	{
		new Server();
		RTPSessions sessions = new VHost("rtpsessionids").getRTPContext().getSessions();
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getApplication", proxy(com.lanteza.wms.application.IApplication.class, new HashMap<String, Object>()));
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		java.util.Set<String> ids = new java.util.HashSet<String>();
		for (int i = 0; i < 200; i++)
		{
			RTPSession session = new RTPSession(sessions.getNextSessionId());
			session.setAppInstance(appInstance);
			sessions.addSession(session);
			assertTrue(ids.add(session.getSessionId()));
			session.updateLoggingValues();
			session.clearLoggingValues();
		}
	}

	private static byte[] aacFrame(int rawLen)
	{
		byte[] b = nalu(0xAF, 2 + rawLen);
		b[1] = 1;
		return b;
	}

	// AAC in MPEG-4 LATM (RFC 3016): each frame goes in one packet behind its length bytes (runs of 255
	// and the rest); with no StreamMuxConfig from an SDP the receiver falls back to length-prefixed frames
	@Test
	public void aacFramesCrossLoopbackUDP() throws Exception
	{
		Loop loop = new Loop("rtpaac", 8, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM");
		loop.inTrack.setTimescale(44100);
		loop.outTrack.setTimescale(44100);
		IRTPPacketizer packetizer = init(new com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM(), loop.session);
		// AAC LC, 44.1 kHz, stereo: the describe step takes the packetizer's timescale from the codec config
		assertEquals(44100, packetizer.getDescribeInfo(loop.outTrack, null, null, packet(8, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 0, 0).getTimescale());
		byte[][] frames = {aacFrame(100), aacFrame(255), aacFrame(600), aacFrame(40)};
		List<AMFPacket> packets;
		try
		{
			// the receiver drops what comes before the sender report's time sync: the first frame races it
			for (int i = 0; i <= frames.length; i++)
				loop.send(packetizer, 8, i * 1024 * 1000 / 44100, i == 0 ? aacFrame(60) : frames[i - 1]);
		}
		finally
		{
			packets = loop.close();
		}
		assertEquals(frames.length + 1, packetizer.getPacketCount());
		packets = packets.subList(packets.size() - frames.length, packets.size());
		for (int i = 0; i < frames.length; i++)
			assertArrayEquals(frames[i], java.util.Arrays.copyOf(packets.get(i).getData(), packets.get(i).getSize()));
		assertEquals(46, packets.get(2).getAbsTimecode() - packets.get(0).getAbsTimecode());
	}

	// AAC in RFC 3640 (mpeg4-generic): the packets cross, but the receiver reads its AU header layout
	// (sizelength, indexlength, ...) from SDP fmtp names the code hides; under the blank name it finds
	// no size or index length, so its config never counts as parsed and it writes no frame
	@Test
	public void aacGenericPacketsNeedTheirHiddenFmtpNames() throws Exception
	{
		Loop loop = new Loop("rtpaacgeneric", 8, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC");
		IRTPPacketizer packetizer = init(new com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC(), loop.session);
		packetizer.getDescribeInfo(loop.outTrack, null, null, packet(8, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 0, 0);
		List<AMFPacket> packets;
		try
		{
			loop.send(packetizer, 8, 0, aacFrame(100));
			loop.send(packetizer, 8, 23, aacFrame(120));
			packetizer.flushPackets(null, null, loop.outTrack);
			Thread.sleep(150);
		}
		finally
		{
			packets = loop.close();
		}
		assertEquals(1, packetizer.getPacketCount());
		assertEquals(0, packets.size());
	}

	// MPEG-TS out over an interleaved transport track (made under its blank hidden id, as RTPStream does):
	// a key frame with AUD and PPS but no SPS gets the SPS of the stored AVC config, so a player can join there
	@Test
	public void mpegtsKeyFrameWithoutSpsGetsStoredSps()
	{
		RTPStream stream = new RTPStream(null, "out");
		stream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("");
		stream.addTrack(track);
		track.setInterleaved(true);
		IRTPPacketizer packetizer = new com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x41, (byte)0xfb};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x41, (byte)0xfb, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		packetizer.handleAMFPacket(out, null, track, packet(9, config), 0);
		// the slice fills more than the first block of 7 TS packets, so that block goes out
		packetizer.handleAMFPacket(out, null, track, packet(9, h264Frame(true, new byte[] {0x09, 0x10}, pps, nalu(0x65, 1200))), 40);
		String ts = new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(ts.contains(new String(annexB(sps), java.nio.charset.StandardCharsets.ISO_8859_1)));
	}

	// the TS packets of one PES with a PTS: 184 payload bytes a packet, the last one filled up by an adaptation field
	private static void pes(ByteArrayOutputStream ts, int pid, int[] cc, int streamId, long pts, byte[] payload)
	{
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		int len = payload.length + 8;
		byte[] header = {0, 0, 1, (byte)streamId, (byte)(len >> 8), (byte)len, (byte)0x80, (byte)0x80, 5,
			(byte)(0x21 | ((pts >> 29) & 0x0E)), (byte)(pts >> 22), (byte)((pts >> 14) | 1), (byte)(pts >> 7), (byte)((pts << 1) | 1)};
		pes.write(header, 0, header.length);
		pes.write(payload, 0, payload.length);
		byte[] data = pes.toByteArray();
		for (int pos = 0; pos < data.length; cc[0]++)
		{
			int n = Math.min(184, data.length - pos);
			byte[] packet = new byte[188];
			java.util.Arrays.fill(packet, (byte)0xFF);
			packet[0] = 0x47;
			packet[1] = (byte)((pos == 0 ? 0x40 : 0) | (pid >> 8));
			packet[2] = (byte)pid;
			packet[3] = (byte)((n < 184 ? 0x30 : 0x10) | (cc[0] & 0x0F));
			if (n < 184)
			{
				packet[4] = (byte)(183 - n);
				if (n < 183)
					packet[5] = 0;
			}
			System.arraycopy(data, pos, packet, 188 - n, n);
			ts.write(packet, 0, 188);
			pos += n;
		}
	}

	// an ADTS frame: AAC LC, 44.1 kHz, stereo
	private static byte[] adts(byte[] raw)
	{
		int size = raw.length + 7;
		byte[] frame = new byte[size];
		byte[] header = {(byte)0xFF, (byte)0xF1, 0x50, (byte)(0x80 | (size >> 11)), (byte)(size >> 3), (byte)(((size & 7) << 5) | 0x1F), (byte)0xFC};
		System.arraycopy(header, 0, frame, 0, 7);
		System.arraycopy(raw, 0, frame, 7, raw.length);
		return frame;
	}

	private static byte[] annexB(byte[]... nalus)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nalu : nalus)
		{
			out.write(new byte[] {0, 0, 0, 1}, 0, 4);
			out.write(nalu, 0, nalu.length);
		}
		return out.toByteArray();
	}

	// MPEG-TS over UDP (as UDP ingest hands it on): PAT and PMT name an H.264 and an AAC stream; their
	// PES packets come out of the MPEG-TS depacketizer as FLV frames with their codec configs
	@Test
	public void mpegtsDepacketizesIntoFrames() throws Exception
	{
		Loop loop = new Loop("udpts", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS");
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0x84};
		byte[] pps = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
		byte[] idr = nalu(0x65, 400);
		byte[] slice = nalu(0x41, 300);
		slice[1] = (byte)0x98;
		byte[] aac1 = aacFrame(150);
		byte[] aac2 = aacFrame(90);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		byte[] table = new byte[188];
		com.lanteza.wms.media.ts.TransportStreamUtils.fillPAT(table, 0, 0);
		ts.write(table, 0, 188);
		com.lanteza.wms.media.ts.TransportStreamUtils.fillPMT(table, 0, 0, 0x100, 0x101, 0x1b, 0x0f);
		ts.write(table, 0, 188);
		int[] videoCC = {0};
		int[] audioCC = {0};
		pes(ts, 0x100, videoCC, 0xE0, 90000, annexB(sps, pps, idr));
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		for (byte[] frame : new byte[][] {aac1, aac2})
		{
			byte[] raw = java.util.Arrays.copyOfRange(frame, 2, frame.length);
			audio.write(adts(raw), 0, raw.length + 7);
		}
		pes(ts, 0x101, audioCC, 0xC0, 90000, audio.toByteArray());
		pes(ts, 0x100, videoCC, 0xE0, 90000 + 3600, annexB(slice));
		pes(ts, 0x100, videoCC, 0xE0, 90000 + 7200, annexB(nalu(0x41, 20)));
		byte[] stream = ts.toByteArray();
		List<AMFPacket> packets;
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			for (int pos = 0; pos < stream.length; pos += 7 * 188)
			{
				int n = Math.min(7 * 188, stream.length - pos);
				sender.send(new java.net.DatagramPacket(stream, pos, n, InetAddress.getByName("127.0.0.1"), loop.inTrack.getRTPInPortNum()));
				Thread.sleep(20);
			}
			Thread.sleep(150);
		}
		finally
		{
			sender.close();
			packets = loop.close();
		}
		// audio config, two AAC frames, AVC config, key frame, inter frame; the last frame waits for its end
		assertEquals(6, packets.size());
		byte[][] expected = {{(byte)0xAF, 0, 0x12, 0x10}, aac1, aac2, null, h264Frame(true, sps, pps, idr), h264Frame(false, slice)};
		long[] timecodes = {1000, 1000, 1023, 1000, 1000, 1040};
		for (int i = 0; i < expected.length; i++)
		{
			if (expected[i] != null)
				assertArrayEquals(expected[i], java.util.Arrays.copyOf(packets.get(i).getData(), packets.get(i).getSize()));
			assertEquals(timecodes[i], packets.get(i).getAbsTimecode());
		}
		assertEquals(0x17, packets.get(3).getData()[0]);
		assertEquals(0, packets.get(3).getData()[1]);
	}

	// a NAL unit filter on the stream (its property key is hidden: blank) writes the units of its type and up
	// and leaves out the ones below
	@Test
	public void nalUnitFilterWritesUnitsFromItsType() throws Exception
	{
		Loop loop = new Loop("rtpnalfilter", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264");
		loop.live.getProperties().put("", 6);
		byte[] sei = nalu(0x06, 12);
		byte[] slice = nalu(0x41, 40);
		slice[1] = (byte)0x98;
		byte[] frame = h264Frame(false, sei, slice);
		com.lanteza.wms.rtp.depacketizer.RTPPacket packet = new com.lanteza.wms.rtp.depacketizer.RTPPacket(1, 0);
		packet.addFragment(new com.lanteza.wms.rtp.depacketizer.RTPPacketFragment(frame, 5, frame.length - 5));
		packet.setSize(frame.length - 5);
		packet.write(loop.inTrack, 1000);
		List<AMFPacket> packets = loop.close();
		assertEquals(1, packets.size());
		assertArrayEquals(h264Frame(false, sei), java.util.Arrays.copyOf(packets.get(0).getData(), packets.get(0).getSize()));
	}

	// a data packet (type 18) writes its fragments into the stream
	@Test
	public void dataPacketWritesItsFragments() throws Exception
	{
		Loop loop = new Loop("rtpdata", 9, "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264");
		byte[] data = nalu(0x02, 20);
		com.lanteza.wms.rtp.depacketizer.RTPPacket packet = new com.lanteza.wms.rtp.depacketizer.RTPPacket(1, 0);
		packet.setType(18);
		packet.addFragment(new com.lanteza.wms.rtp.depacketizer.RTPPacketFragment(data, 0, data.length));
		packet.setSize(data.length);
		packet.write(loop.inTrack, 1000);
		List<AMFPacket> packets = loop.close();
		assertEquals(1, packets.size());
		assertArrayEquals(data, java.util.Arrays.copyOf(packets.get(0).getData(), packets.get(0).getSize()));
	}

	// on-demand play without a start time starts the stream when its player is not the internal RTP player
	@Test
	public void vodPlayWithoutStartTimeNeedsNoRTPPlayer() throws Exception
	{
		new Server();
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", proxy(IVHost.class, new HashMap<String, Object>()));
		appAnswers.put("getApplication", proxy(com.lanteza.wms.application.IApplication.class, new HashMap<String, Object>()));
		final IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		RTPStream vod = new RTPStream(null, "vod")
		{
			public IApplicationInstance getAppInstance()
			{
				return appInstance;
			}
		};
		java.lang.reflect.Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(vod, proxy(com.lanteza.wms.stream.IMediaStream.class, new HashMap<String, Object>()));
		RTPSession session = new RTPSession("1");
		session.setAppInstance(appInstance);
		session.setVHost(new VHost("rtpvodplay"));
		vod.setSession(session);
		vod.play(new RTPRequestStatus());
		assertTrue(vod.isStreamStarted());
	}

	// an MP3 frame larger than a packet goes out in fragments, each with its offset in the MPEG audio header (RFC 2250)
	@Test
	public void mp3FragmentsCarryTheirOffset()
	{
		final List<byte[]> sent = new ArrayList<byte[]>();
		RTPTrack track = new RTPTrack("trackID=2")
		{
			public void sendRTPMessage(java.io.OutputStream out, byte[] msg, int pos, int len)
			{
				sent.add(java.util.Arrays.copyOfRange(msg, pos, pos + len));
			}
		};
		new RTPStream(null, "out").addTrack(track);
		track.setRTCP(false);
		IRTPPacketizer packetizer = init(new com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3(), new RTPSession("1"));
		packetizer.handleAMFPacket(null, null, track, packet(8, nalu(0x2F, 2001)), 0);
		assertEquals(2, sent.size());
		assertEquals(1356, BufferUtils.byteArrayToInt(sent.get(1), 14, 2));
	}

	// the codec config packet made from SPS and PPS is an AVC sequence header (0x17 0x00)
	@Test
	public void h264CodecConfigPacketIsSequenceHeader()
	{
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0x84};
		byte[] config = com.lanteza.wms.util.RTPUtils.formatH264CodecConfigPacket(sps, java.util.Arrays.asList(new byte[] {0x68, (byte)0xCE, 0x3C, (byte)0x80}), null);
		assertTrue(com.lanteza.util.FLVUtils.isVideoCodecConfig(packet(9, config)));
	}
}
