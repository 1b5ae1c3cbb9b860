package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamVODTest;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The demo publishers and the VOD load-test stream type. The demo publisher looks up the
 * vhost whose name is a hidden (blank) string, so the test registers the vhost under "".
 */
public class DemoPublisherTest
{
	// a VOD test stream that keeps the last audio packet handed to it
	public static class AudioKeepingStream extends MediaStreamVODTest
	{
		/**
		 * Static and volatile: the stream's worker writes it, and the test thread reads it.
		 */
		static volatile byte[] lastAudio = null;

		@Override
		public void addAudioData(byte[] audioData, int audioOffset, int audioLength)
		{
			super.addAudioData(audioData, audioOffset, audioLength);
			// Copied, so the kept bytes do not depend on what later happens to the caller's array.
			lastAudio = Arrays.copyOfRange(audioData, audioOffset, audioOffset + audioLength);
		}
	}

	private static IApplicationInstance appInstance(Server server, File storage) throws Exception
	{
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("", true);
		// "vodtest" publishes into AudioKeepingStream and plays files with MediaStreamFilePlay.
		vhost.getStreamTypes().getStreamDefs().put("vodtest", new StreamItem("vodtest", AudioKeepingStream.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderItem mp3 = new MediaReaderItem("", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", mp3);
		// the vhost has no home path here, so it looks for the application's folder at getHomePath() + "live"
		new File(vhost.getHomePath() + "live").mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// Streams made on this instance are VOD test streams.
		appInstance.setStreamType("vodtest");
		((ApplicationInstance)appInstance).setStreamStorageDir(storage.getAbsolutePath());
		return appInstance;
	}

	private static File mp3File() throws Exception
	{
		File storage = Files.createTempDirectory("ddemo").toFile();
		FileOutputStream fos = new FileOutputStream(new File(storage, "a.mp3"));
		for (int i = 0; i < 40; i++)
		{
			// Frames are 417 bytes each, all zero after the 3-byte header.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			fos.write(frame);
		}
		fos.close();
		return storage;
	}

	/**
	 * The listener's demo streams are configured in a blank-named server property whose entries and
	 * parameters it splits on blank separators: every entry is one character, read as an application
	 * name "" with no stream name (ServerListenerStreamDemoPublisher.java:54-80), so nothing is
	 * published. What it does for a complete entry (Stream.createInstance, setRepeat, play) publishes
	 * the playlist file into the application's stream of that name, here a VOD test stream.
	 */
	@Test(timeout = 10000)
	public void demoPublisherConfigAndItsStream() throws Exception
	{
		Server server = new Server();
		IApplicationInstance appInstance = appInstance(server, mp3File());
		// The demo config goes under the blank-named property.
		server.getProperties().setProperty("", "app=live,stream=demo,playlist=a.mp3");
		ServerListenerWebMDemoPublisher listener = new ServerListenerWebMDemoPublisher();
		listener.onServerInit(server);
		assertNull(appInstance.getStreams().getStream("demo"));

		Stream demo = Stream.createInstance(appInstance.getVHost(), "live", "demo");
		demo.setRepeat(true);
		// "a" names a.mp3 in the storage folder.
		demo.play("a", 0, -1, true);
		try
		{
			IMediaStream stream = appInstance.getStreams().getStream("demo");
			assertTrue(stream instanceof MediaStreamVODTest);
			long deadline = System.currentTimeMillis() + 3000;
			// Waits up to 3 s for 200 ms of audio to pass through the stream.
			while (stream.getAudioTC() < 200 && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertTrue(stream.getAudioTC() >= 200);
			// an MP3 packet: its header byte, the frame's 4-byte sync header, the 413 bytes after it
			byte[] audio = AudioKeepingStream.lastAudio;
			assertEquals(1 + 4 + 413, audio.length);
			// The header byte 0x2F, the 3 sync header bytes set in mp3File(), then the frame's
			// zero fourth byte.
			assertArrayEquals(new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0}, Arrays.copyOfRange(audio, 0, 5));
		}
		finally
		{
			// The demo stream is closed and waited for before the vhost is removed. The vhost
			// under "" is removed so the next test registers a new one.
			demo.closeAndWait();
			listener.onServerShutdownStart(server);
			VHostSingleton.remove("");
		}
		// Closing the demo stream takes it out of the stream map.
		assertNull(appInstance.getStreams().getStream("demo"));
	}

	/**
	 * Finds a worker by its thread name.
	 */
	private static boolean threadAlive(String name)
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals(name) && thread.isAlive())
				return true;
		return false;
	}

	// once the playlist is done its worker ends; an item played after that is published by a new one
	@Test(timeout = 10000)
	public void itemPlayedAfterThePlaylistEndedIsPublished() throws Exception
	{
		Server server = new Server();
		IApplicationInstance appInstance = appInstance(server, mp3File());
		Stream stream = Stream.createInstance(appInstance, "again");
		try
		{
			// "missing" has no file, so the playlist ends and its worker thread stops. The test
			// timeout bounds the wait.
			stream.play("missing", 0, -1, true);
			while (threadAlive("Stream-again"))
				Thread.sleep(20);
			// Played after the worker ended, this item has to start a new one to be published.
			stream.play("a", 0, -1, false);
			IMediaStream published = appInstance.getStreams().getStream("again");
			long deadline = System.currentTimeMillis() + 3000;
			while (published.getAudioTC() < 200 && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertTrue(published.getAudioTC() >= 200);
		}
		finally
		{
			stream.closeAndWait();
			VHostSingleton.remove("");
		}
	}

	private static AMFDataList call(String name, String arg)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(new AMFDataItem());
		if (arg != null)
			params.add(arg);
		return params;
	}

	private static void audio(IMediaStream stream, long timecode)
	{
		// Each audio message is 3 bytes long.
		byte[] data = new byte[]{0x2F, 0x11, 0x22};
		stream.setAudioSize(data.length);
		stream.setAudioTC(timecode, true);
		stream.startAudioPacket();
		stream.addAudioData(data, 0, data.length);
	}

	/**
	 * A client publishes into the VOD test stream type (ModuleCore.createStream/publish). Once its audio
	 * passes 2.5 s it compares the timecodes with the time since then: a stream less than 0.5 s ahead
	 * joins the behind list, one further ahead leaves it and adds its time behind to the total.
	 */
	@Test
	public void vodTestStreamTracksStreamsFallingBehind() throws Exception
	{
		Server server = new Server();
		IApplicationInstance appInstance = appInstance(server, Files.createTempDirectory("dvodtest").toFile());
		try
		{
			Client client = new Client(appInstance.getVHost(), 1);
			client.init(appInstance);
			client.setIsConnected(true);
			ModuleCore.createStream(client, new RequestFunction(), call("createStream", null));
			RequestFunction function = new RequestFunction();
			function.setSrc(1);
			ModuleCore.publish(client, function, call("publish", "load1"));
			IMediaStream stream = appInstance.getStreams().getStream(client, 1);
			assertTrue(stream instanceof MediaStreamVODTest);

			// The behind counters are static and shared by all VOD test streams, so the test
			// checks changes from these values.
			int total = MediaStreamVODTest.getBehindTotalCount();
			int current = MediaStreamVODTest.getBehindCurrCount();
			// a packet is judged when the next one starts
			audio(stream, 2600);
			audio(stream, 2700); // the clock starts
			audio(stream, 100);  // 2.7 s ahead: not behind
			assertEquals(current, MediaStreamVODTest.getBehindCurrCount());
			audio(stream, 9000); // 0.1 s ahead: behind
			assertEquals(total + 1, MediaStreamVODTest.getBehindTotalCount());
			assertEquals(current + 1, MediaStreamVODTest.getBehindCurrCount());
			// Read while the stream is behind; leaving after the sleep adds at least those 20 ms.
			long behindTime = MediaStreamVODTest.getBehindTime();
			Thread.sleep(20);
			audio(stream, 9100); // 9 s ahead: leaves the list
			assertEquals(current, MediaStreamVODTest.getBehindCurrCount());
			assertTrue(MediaStreamVODTest.getBehindTime() >= behindTime + 20);
		}
		finally
		{
			VHostSingleton.remove("");
		}
	}
}
