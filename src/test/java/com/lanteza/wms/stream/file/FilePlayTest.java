package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.h264.H264ReadAheadRequest;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * An RTMP client plays an MP3 file (40 frames of 26 ms) from the application's storage folder,
 * through ModuleCore.play, MediaStreamFilePlay, PlaylistPlayer and MediaReaderMP3, and seeks in it.
 * The stream type and the reader are looked up under the name the code computes: the default stream
 * type and the stream extension are hidden (blank) strings, so both are registered under "". The
 * reader's file extension comes from its definition ("mp3"), as the vhost's config gives it.
 */
public class FilePlayTest
{
	private static final int FRAMES = 40;

	private static AMFDataList call(String name, Object arg)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(new AMFDataItem());
		if (arg instanceof String)
			params.add((String)arg);
		else if (arg != null)
			params.add(((Double)arg).doubleValue());
		return params;
	}

	private static Client player() throws Exception
	{
		return player(FRAMES, -2.0);
	}

	// a file of frameCount frames, played from start (ms; -2 is the default of play)
	private static Client player(int frameCount, double start) throws Exception
	{
		File storage = Files.createTempDirectory("dvod").toFile();
		FileOutputStream fos = new FileOutputStream(new File(storage, "a.mp3"));
		for (int i = 0; i < frameCount; i++)
		{
			// MPEG-1 layer 3, 128 kbps, 44.1 kHz: 417 bytes a frame, the frame number at byte 10
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[10] = (byte)i;
			fos.write(frame);
		}
		fos.close();

		new Server();
		VHost vhost = new VHost("dvod");
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderItem mp3 = new MediaReaderItem("", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", mp3);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());

		Client player = new Client(vhost, 2);
		player.init(appInstance);
		player.setIsConnected(true);
		RequestFunction function = new RequestFunction();
		ModuleCore.createStream(player, function, call("createStream", null));
		function.setSrc(1);
		// a one-letter name: the folder separator the file mapper splits names on is hidden (blank)
		AMFDataList params = call("play", "a");
		params.add(start);
		ModuleCore.play(player, function, params);
		return player;
	}

	// the frame numbers found in what the player wrote, in order
	private static List<Integer> frames(byte[] out)
	{
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i + 10 < out.length; i++)
		{
			if (out[i] == (byte)0xFF && out[i + 1] == (byte)0xFB && out[i + 2] == (byte)0x90 && out[i + 3] == 0)
				found.add((int)out[i + 10]);
		}
		return found;
	}

	private static byte[] respond(Client player, int passes) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < passes; i++)
		{
			player.getPlayResponse();
			player.getRespStreams().output(out, player);
		}
		return out.toByteArray();
	}

	@Test
	public void mp3FileIsPlayedToTheEnd() throws Exception
	{
		Client player = player();
		List<Integer> found = frames(respond(player, 4));
		assertEquals(FRAMES, found.size());
		for (int i = 0; i < FRAMES; i++)
			assertEquals(i, (int)found.get(i));
	}

	@Test
	public void seekStartsAtTheFrameOfTheOffset() throws Exception
	{
		Client player = player();
		respond(player, 1);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		ModuleCore.seek(player, function, call("seek", 522.0));
		List<Integer> found = frames(respond(player, 4));
		assertTrue(found.size() > 0);
		// 522 ms falls in frame 19 (496.3 to 522.4 ms at 26.12 ms a frame)
		assertEquals(19, (int)found.get(0));
		assertEquals(FRAMES - 1, (int)found.get(found.size() - 1));
	}

	// a read ahead of an MP4 reader that holds no packets completes at once
	@Test(timeout = 5000)
	public void emptyReadAheadCompletes()
	{
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.run();
		request.waitForComplete();
	}

	// rewind (direction -1) of an MP4 file goes to the fast play writer, which steps backwards
	@Test
	public void mp4RewindIsWrittenByTheFastPlayWriter()
	{
		MediaReaderH264 reader = new MediaReaderH264()
		{
			{
				container = new QTMediaContainer("", 0, 0, 0);
			}

			public int writePackets(IMediaStream s, OutputStream o, AMFObj a, AMFObj v, AMFObj d, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] st, boolean debug)
			{
				return 1;
			}

			public int writePacketsFastPlay(IMediaStream s, OutputStream o, AMFObj a, AMFObj v, AMFObj d, PlaylistCursor c, PlaylistWriteControl w, PlaylistReaderWriteResults r, long[] st, FastPlaySettings f, boolean debug)
			{
				return 2;
			}
		};
		assertEquals(2, reader.writePackets(null, null, null, null, null, null, null, null, null, new FastPlaySettings(4.0, -1), false));
	}

	// play from 9 s of a 10.4 s file: the first pass fills the one second buffer from frame 345 (9012 ms) on
	@Test
	public void playFromAStartPastEightSecondsFillsTheBuffer() throws Exception
	{
		List<Integer> found = frames(respond(player(400, 9000.0), 1));
		assertTrue(found.size() > 30);
		assertEquals((byte)345, (int)found.get(0));
	}

	// a second seek asked for while the seeker thread still seeks the first starts it over at the new location
	@Test(timeout = 5000)
	public void seekDuringASeekEndsAtTheNewLocation() throws Exception
	{
		final CountDownLatch seeking = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[]{IMediaReader.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args) throws Exception
			{
				if (!m.getName().equals("seek"))
					return null;
				seeking.countDown();
				release.await();
				return new PlaylistSeekResult((Long)args[0]);
			}
		});
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(new MediaStreamRecord(), reader, cursor);
		seeker.seek(1000, 2);
		Thread thread = new Thread(seeker);
		thread.start();
		seeking.await();
		seeker.seek(5000, 2);
		release.countDown();
		thread.join();
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(5000, cursor.getSeekResLocation());
	}
}
