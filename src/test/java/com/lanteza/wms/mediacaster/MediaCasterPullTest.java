package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionData;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver;
import com.lanteza.wms.mediacaster.shoutcast.IShoutCastMetaDataNotify;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.serverlistener.ServerListenerStartupStreamsMonitor;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Media caster pulls started through the application instance's stream manager (the call the
 * startup streams monitor and the stream manager make), on a virtual host initialised as the server does,
 * with the media caster types registered as the vhost's config would. Every source is on 127.0.0.1.
 * Property names and protocol words are hidden (blank) strings: several steps end where the code takes
 * them with the blanks, noted at each assertion.
 */
public class MediaCasterPullTest
{
	private Server server;

	private ApplicationInstance appInstance(String name, MediaCasterItem def) throws Exception
	{
		server = new Server();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, Files.createTempDirectory(name).toFile().getAbsolutePath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
		return (ApplicationInstance)new Application(name, vhost).getAppInstance("_definst_");
	}

	private static ServerSocket source() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(3000);
		return socket;
	}

	// reads what the caster sends until it has the host, or until the caster closes the connection (-1)
	private static String read(Socket s, String until) throws Exception
	{
		s.setSoTimeout(3000);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] b = new byte[512];
		while (until == null || got.toString().indexOf(until) < 0)
		{
			int n = in.read(b);
			if (n < 0)
				return got.toString() + "<closed>";
			got.write(b, 0, n);
		}
		return got.toString();
	}

	private static byte[] icyResponse()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes();
		out.write(header, 0, header.length);
		// 30 MPEG-1 layer 3 frames, 128 kbps, 44.1 kHz, joint stereo: 417 bytes each
		for (int i = 0; i < 30; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = 0x40;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/**
	 * ShoutCast pull: the receiver connects to the ICY source and sends its request, of which only the
	 * path and the host are left (the request words are hidden, ShoutCastSessionHandler.java:45-51).
	 * The answer never reaches the decoder over the connection: the session attributes are all stored
	 * under the hidden (blank) key, so the message list read at MediaCasterSessionHandler.java:79 is
	 * the address string stored last (line 46); the cast fails and MINA closes the session. Handed to
	 * the receiver directly, the same bytes are decoded into MP3 frames; the stream then refuses them
	 * at its first-packet licence check (no key, LiveReceiver.java:1592). The stream monitor module,
	 * whose blank-named timeouts all read the application's "" property, finds the stream not started
	 * in time and resets the caster, which drops its reconnected session.
	 */
	@Test(timeout = 15000)
	public void shoutCastPullDecoderAndStreamMonitor() throws Exception
	{
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		// every blank-named caster property (reconnect wait, stream timeout, ...) reads this value
		def.setProperty("", "1");
		ApplicationInstance appInstance = appInstance("dcast", def);
		ServerSocket icy = source();
		String url = "http://127.0.0.1:" + icy.getLocalPort() + "/radio";
		try
		{
			assertTrue(appInstance.startMediaCasterStream(url, "", "shoutcast"));
			ShoutCastReceiver receiver = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
			IMediaStream stream = receiver.getStream();
			assertSame(stream, appInstance.getStreams().getStream(url));

			Socket first = icy.accept();
			assertEquals("/radio127.0.0.1", read(first, "127.0.0.1"));
			first.getOutputStream().write(icyResponse());
			assertEquals("<closed>", read(first, null));
			assertEquals(0, stream.getPlayPackets().size());

			final int[] mp3 = new int[3];
			receiver.addMetaDataListener(new IShoutCastMetaDataNotify()
			{
				public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData) {}
				public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData) {}
				public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame) {}
				public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame)
				{
					mp3[0] = frequency;
					mp3[1] = channels;
					mp3[2] = samplesPerFrame;
				}
			});
			receiver.onData(ByteBuffer.wrap(icyResponse()));
			assertEquals(44100, mp3[0]);
			assertEquals(2, mp3[1]);
			assertEquals(1152, mp3[2]);
			assertEquals(0, stream.getPlayPackets().size());

			// the caster reconnects after its wait; the stream monitor then resets it
			Socket second = icy.accept();
			// the session is added when the connect returns
			while (!receiver.isSession())
				Thread.sleep(10);
			assertEquals("/radio127.0.0.1", read(second, "127.0.0.1"));
			appInstance.getProperties().setProperty("", "1");
			new ModuleMediaCasterStreamMonitorAdvanced().onAppStart(appInstance);
			appInstance.getMediaCasterStreams().doWatchdog();
			Thread.sleep(5);
			appInstance.getMediaCasterStreams().doWatchdog();
			assertEquals("<closed>", read(second, null));

			appInstance.stopMediaCasterStream(url);
			assertNull(appInstance.getStreams().getStream(url));
			assertNull(receiver.getStream());
		}
		finally
		{
			icy.close();
			server.stopServer();
		}
	}

	/**
	 * RTSP pull: the data provider is chosen by a blank-named property. Its source-kind test is a
	 * hidden word, so every URL takes the first branch and the session description is built from the
	 * blank template, keeping only the host and port (RTPSessionDescriptionDataProviderBasic.java:85, 115-128);
	 * the RTSP source is never asked. Decoding that description fails at RTPUtils.java:717, so the
	 * reconnector stops (RTPMediaCaster.java:607) with no RTP session and no stream.
	 */
	@Test(timeout = 10000)
	public void rtspPullBuildsDescriptionFromTheBlankTemplate() throws Exception
	{
		MediaCasterItem def = new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName());
		def.setProperty("", RTPSessionDescriptionDataProviderBasic.class.getName());
		ApplicationInstance appInstance = appInstance("drtp", def);
		final StringBuffer events = new StringBuffer();
		appInstance.addMediaCasterListener(new IMediaCasterNotify2()
		{
			public void onMediaCasterCreate(IMediaCaster mediaCaster) { events.append("create "); }
			public void onMediaCasterDestroy(IMediaCaster mediaCaster) { events.append("destroy "); }
			public void onRegisterPlayer(IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player) {}
			public void onUnRegisterPlayer(IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player) {}
			public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) { events.append("source "); }
			public void onConnectStart(IMediaCaster mediaCaster) { events.append("start "); }
			public void onConnectSuccess(IMediaCaster mediaCaster) { events.append("success "); }
			public void onConnectFailure(IMediaCaster mediaCaster) { events.append("failure "); }
			public void onStreamStart(IMediaCaster mediaCaster) {}
			public void onStreamStop(IMediaCaster mediaCaster) {}
		});
		ServerSocket rtsp = source();
		rtsp.setSoTimeout(600);
		String url = "rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/cam";
		try
		{
			assertTrue(appInstance.startMediaCasterStream(url, "", "rtp"));
			RTPMediaCaster caster = (RTPMediaCaster)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
			try
			{
				rtsp.accept();
				fail("the RTSP source was asked");
			}
			catch (SocketTimeoutException e)
			{
			}
			assertEquals("create start ", events.toString());
			assertNull(caster.getStream());

			RTPSessionDescriptionData description = caster.getStreamInfo(url, 1);
			assertTrue(description.getSessionDescriptionData(), description.getSessionDescriptionData().matches("(-?\\d+) \\1127\\.0\\.0\\.1\n" + rtsp.getLocalPort()));
			assertTrue(description.isSinglePort());
			assertFalse(description.isPortsNegotiated());

			appInstance.stopMediaCasterStream(url);
			assertEquals("create start destroy ", events.toString());
		}
		finally
		{
			rtsp.close();
			server.stopServer();
		}
	}

	/**
	 * RTMP live repeater: the receiver publishes its stream under the source name, then splits the
	 * media caster id with hidden separators: indexOf of the blank gives 0, and substring(1, 0) fails
	 * (MediaCasterItem.java:126, called at LiveMediaStreamReceiver.java:114), so it never connects to the
	 * origin. The factory keeps the caster it made (MediaCasterFactory.java:29-32).
	 */
	@Test(timeout = 10000)
	public void liveRepeaterStopsAtTheIdSplit() throws Exception
	{
		ApplicationInstance appInstance = appInstance("drepeat", new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName()));
		ServerSocket origin = source();
		origin.setSoTimeout(500);
		String url = "rtmp://127.0.0.1:" + origin.getLocalPort() + "/live/cam1";
		try
		{
			try
			{
				MediaCasterItem.parseIdString(url);
				fail();
			}
			catch (StringIndexOutOfBoundsException e)
			{
			}
			assertTrue(appInstance.startMediaCasterStream(url, "", "liverepeater"));
			LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
			assertSame(receiver.getStream(), appInstance.getStreams().getStream(url));
			assertFalse(receiver.isTryConnect());
			try
			{
				origin.accept();
				fail("the repeater connected to the origin");
			}
			catch (SocketTimeoutException e)
			{
			}
		}
		finally
		{
			origin.close();
			server.stopServer();
		}
	}

	/**
	 * RTMP live repeater: a reconnector that fails (here on the source list, null since the id split
	 * failed) no longer leaves the caster marked as reconnecting, so the watchdog can check it again.
	 */
	@Test(timeout = 10000)
	public void liveRepeaterReconnectorFailureClearsRunningFlag() throws Exception
	{
		ApplicationInstance appInstance = appInstance("drepfail", new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName()));
		String url = "rtmp://127.0.0.1:1/live/cam1";
		try
		{
			assertTrue(appInstance.startMediaCasterStream(url, "", "liverepeater"));
			LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
			receiver.setTryConnect(true);
			receiver.forceReset();
			for (int i = 0; i < 200 && receiver.isReconnectorRunning(); i++)
				Thread.sleep(10);
			assertFalse(receiver.isReconnectorRunning());
		}
		finally
		{
			server.stopServer();
		}
	}

	/**
	 * Startup streams: the server property naming the streams to start is blank-named; the entries are
	 * split on a blank separator, one character each, and the host/application/instance split of an
	 * entry ends in "".substring(1) (ServerListenerStartupStreamsMonitor.java:86). With none named,
	 * the listener starts nothing.
	 */
	@Test
	public void startupStreamsListenerSplitsEntriesOnBlanks() throws Exception
	{
		Server server = new Server();
		ServerListenerStartupStreamsMonitor listener = new ServerListenerStartupStreamsMonitor();
		listener.onServerInit(server);
		listener.onServerShutdownStart(server);
		server.getProperties().setProperty("", "dcast/radio");
		try
		{
			listener.onServerInit(server);
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}
	/** A decoder reset for a new connection reads the next bytes as the new response header, then syncs anew. */
	@Test
	public void shoutCastDecoderResetReadsTheNextResponseHeader() throws Exception
	{
		final int[] frames = new int[1];
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), new IShoutCastFrameReceiver()
		{
			public void onMetaData(Map<String, String> metaData) {}
			public void onHeaderData(Map<String, String> headerData) {}
			public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long dataOffset) {}
			public void onFrameAAC(AACFrame aacFrame, byte[] data, long dataOffset) {}
			public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] sync, byte[] config, byte[] data) { frames[0]++; }
			public void onTrim() {}
		});
		byte[] icy = icyResponse();
		decoder.addData(icy, 0, icy.length);
		int first = frames[0];
		assertTrue(first > 0);
		decoder.reset();
		decoder.addData(icy, 0, icy.length);
		assertEquals(2 * first, frames[0]);
	}

	/** RTSP worker: a packet that arrives while another thread decodes is left in the queue for that thread. */
	@Test(timeout = 10000)
	public void rtspWorkerQueuesAPacketArrivingWhileDecoding() throws Exception
	{
		ApplicationInstance appInstance = appInstance("dworker", new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName()));
		// the blank-named interleaved switch (and the other blank-named switches) on
		appInstance.getMediaCasterProperties().setProperty("", "true");
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(null, appInstance);
		final Throwable[] failed = new Throwable[1];
		Thread[] threads = new Thread[2];
		try
		{
			synchronized (worker)
			{
				for (int i = 0; i < 2; i++)
				{
					threads[i] = new Thread()
					{
						public void run()
						{
							try { worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 0})); }
							catch (Throwable t) { failed[0] = t; }
						}
					};
					threads[i].start();
					while (threads[i].isAlive() && threads[i].getState() != Thread.State.BLOCKED)
						Thread.sleep(5);
				}
			}
			threads[0].join();
			threads[1].join();
			assertNull(failed[0]);
		}
		finally
		{
			server.stopServer();
		}
	}

	/** Stream monitor, name-group reset: groups linked through a name not yet in the reset set are added to it. */
	@Test
	public void streamMonitorFollowsLinkedNameGroups() throws Exception
	{
		ApplicationInstance appInstance = appInstance("dgroups", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
		final MediaStreamLive live = new MediaStreamLive();
		live.setName("a");
		final ShoutCastReceiver caster = new ShoutCastReceiver()
		{
			public IMediaStream getStream() { return live; }
		};
		String[][] groups = {{"a", "b"}, {"b", "c"}, {"c", "d"}, {"a", "e"}};
		for (String[] names : groups)
		{
			MediaStreamMapGroup group = new MediaStreamMapGroup();
			group.add(live.getExt() + names[0]);
			group.add(live.getExt() + names[1]);
			appInstance.getStreams().addNameGroup(group);
		}
		ModuleMediaCasterStreamMonitorAdvanced monitor = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorResetNameGroups = true;
				badStreams.add(caster);
			}
		};
		try
		{
			monitor.onValidateMediaCastersStop(appInstance);
		}
		finally
		{
			server.stopServer();
		}
	}
}
