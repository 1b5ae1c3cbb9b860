package com.lanteza.wms.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Publishing into a live stream and reading it back the way a live player does (its play packets
 * and last key frame), and the rules of the common stream state. The application instance and
 * virtual host are answered by proxies that know only what the stream asks of them.
 */
public class MediaStreamLiveTest
{
	/**
	 * A method found in answers gets the stored value whatever its arguments; otherwise boolean,
	 * int, long and double methods get false or zero so unboxing works, and the rest get null.
	 */
	private static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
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
				if (r == double.class)
					return 0.0;
				return null;
			}
		});
	}

	private static MediaStreamMap streamMap()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		IVHost vhost = (IVHost)proxy(IVHost.class, vhostAnswers);
		// The pool needs the vhost, so it is made first; the answers map is read on each call, so
		// adding it afterwards still works.
		ThreadPool pool = new ThreadPool(vhost, "test");
		pool.init(1);
		vhostAnswers.put("getThreadPool", pool);
		vhostAnswers.put("getHandlerThreadPool", pool);
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getContextStr", "live/_test_");
		return new MediaStreamMap((IApplicationInstance)proxy(IApplicationInstance.class, appAnswers));
	}

	/**
	 * Type 8 goes to the audio setters and any other type to the video ones; the true flag sets
	 * the timecode as given, unlike false, which adds to it.
	 */
	private static void publish(IMediaStream stream, int type, long timecode, byte[] data)
	{
		if (type == 8)
		{
			stream.setAudioSize(data.length);
			stream.setAudioTC(timecode, true);
			stream.startAudioPacket();
			// the message arrives in two chunks
			stream.addAudioData(data, 0, 1);
			stream.addAudioData(data, 1, data.length - 1);
		}
		else
		{
			stream.setVideoSize(data.length);
			stream.setVideoTC(timecode, true);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, 1);
			stream.addVideoData(data, 1, data.length - 1);
		}
	}

	@Test
	public void publishedPacketsAreReadBackByThePlayerSide()
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(streamMap(), 1, new WMSProperties());
		stream.setOpen(true);
		stream.setName("cam1");
		stream.startPublishing();

		byte[] audio = new byte[]{(byte)0xAF, 0x01, 0x21, 0x22};
		byte[] keyFrame = new byte[]{0x17, 0x01, 0x00, 0x00, 0x00, 0x11};
		// Video at 40 ms is published before audio at 60 ms, and after flush the play packets keep
		// that order.
		publish(stream, 9, 40, keyFrame);
		publish(stream, 8, 60, audio);
		stream.flush();

		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(2, packets.size());
		assertEquals(9, packets.get(0).getType());
		assertEquals(40, packets.get(0).getAbsTimecode());
		assertEquals(8, packets.get(1).getType());
		// Only the first getSize bytes of the data array are compared.
		assertArrayEquals(audio, java.util.Arrays.copyOf(packets.get(1).getData(), packets.get(1).getSize()));
		assertNotNull(stream.getLastKeyFrame());
		assertEquals(40, stream.getLastKeyFrame().getAbsTimecode());
		// the published name is in the stream map for players to find
		assertTrue(stream == stream.getStreams().getStream("cam1"));
	}

	@Test
	public void accessTimecodesAndStatusMessages()
	{
		Map<String, Object> clientAnswers = new HashMap<String, Object>();
		clientAnswers.put("getStreamReadAccess", "vod/, live/");
		clientAnswers.put("getStreamWriteAccess", "");
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(streamMap(), 3, new WMSProperties());
		stream.setClient((IClient)proxy(IClient.class, clientAnswers));

		// A name under live/, a listed read entry, gives true in both places; secret/ is listed
		// nowhere and gives false in the first.
		boolean[] access = stream.getAccess(stream.getClient(), "live/cam1");
		assertTrue(access[0] && access[1]);
		assertFalse(stream.getAccess(stream.getClient(), "secret/cam1")[0]);

		stream.setAudioTC(1000, true);
		// 1000 is set as is, then 40 is added: 1040.
		stream.setAudioTC(40, false);
		assertEquals(1040, stream.getAudioTC());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = stream.sendPlayStatus(out, 5000, 2, 12.5, 4096.0);
		assertEquals(out.size(), len);
		// ISO-8859-1 maps each byte to one char, so the ASCII names can be found as substrings.
		String written = new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(written.contains("onPlayStatus"));
		assertTrue(written.contains("NetStream.Play.Complete"));
		// the user control message of a stream ends with its src id
		byte[] eof = stream.getBurstStartStop(false);
		// Byte 17 is 3, the id passed to init.
		assertEquals(3, eof[17]);
		assertEquals(MediaStream.USERCONTROL_BUFFERREADY, eof[13]);
	}
}
