package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Live publish and play through the program's own joins: a real vhost, application instance and clients; ModuleCore
 * creates the streams and starts play; the stream type "live" (MediaStreamLive with
 * MediaStreamLivePlay) is registered as the vhost's stream type config would.
 */
public class LivePublishPlayTest
{
	private static final byte[] KEY_FRAME = new byte[]{0x17, 0x01, 0x00, 0x00, 0x00, 0x11, 0x22};
	private static final byte[] AUDIO = new byte[]{(byte)0xAF, 0x01, 0x21, 0x22, 0x23};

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

	private static IApplicationInstance appInstance()
	{
		new Server();
		VHost vhost = new VHost("dlive");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamType("live");
		return appInstance;
	}

	private static Client client(IApplicationInstance appInstance, int id)
	{
		Client client = new Client(appInstance.getVHost(), id);
		client.init(appInstance);
		client.setIsConnected(true);
		ModuleCore.createStream(client, new RequestFunction(), call("createStream", null));
		return client;
	}

	// a media message as the RTMP request handler hands it to the stream
	private static void publish(IMediaStream stream, int type, long timecode, byte[] data)
	{
		if (type == 8)
		{
			stream.setAudioSize(data.length);
			stream.setAudioTC(timecode);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setVideoSize(data.length);
			stream.setVideoTC(timecode);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
	}

	private static boolean contains(byte[] out, byte[] data)
	{
		for (int i = 0; i + data.length <= out.length; i++)
		{
			int j = 0;
			while (j < data.length && out[i + j] == data[j])
				j++;
			if (j == data.length)
				return true;
		}
		return false;
	}

	private static byte[] respond(Client player)
	{
		player.getPlayResponse();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.getRespStreams().output(out, player);
		return out.toByteArray();
	}

	private static Client play(IApplicationInstance appInstance, String name)
	{
		Client player = client(appInstance, 2);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		ModuleCore.play(player, function, call("play", name));
		return player;
	}

	/**
	 * The licence check of the first packet is passed the way the code allows it: the publishing
	 * stream is made by the stream factory on the instance's stream map but not indexed in it, so
	 * no licence holder is made for it (with a client stream, see below, the check refuses).
	 * A player asking for an alias reaches the stream through the instance's alias provider.
	 */
	@Test
	public void publishedPacketsReachAPlayerOfTheAlias()
	{
		IApplicationInstance appInstance = appInstance();
		appInstance.setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name)
			{
				return name.equals("front") ? "cam1" : name;
			}

			public String resolveStreamAlias(IApplicationInstance appInstance, String name)
			{
				return name;
			}
		});
		MediaStreamLive published = (MediaStreamLive)MediaStreamFactory.createStream("live", appInstance.getStreams(), 9);
		published.setOpen(true);
		published.setName("cam1");
		published.startPublishing();
		appInstance.getStreams().notifyPlayPublish(published);

		Client player = play(appInstance, "front");
		assertEquals("cam1", appInstance.getStreams().getStream(player, 1).getName());

		publish(published, 9, 40, KEY_FRAME);
		publish(published, 8, 60, AUDIO);
		published.flush();
		byte[] out = respond(player);
		assertTrue(contains(out, KEY_FRAME));
		assertTrue(contains(out, AUDIO));
	}

	// a client's published stream is in the stream map: without a licence key its first packet is refused
	@Test
	public void clientPublishWithoutLicenceIsRefused()
	{
		IApplicationInstance appInstance = appInstance();
		Client publisher = client(appInstance, 1);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		ModuleCore.publish(publisher, function, call("publish", "cam2"));
		MediaStreamLive published = (MediaStreamLive)appInstance.getStreams().getStream("cam2");
		Client player = play(appInstance, "cam2");
		try
		{
			publish(published, 9, 40, KEY_FRAME);
		}
		catch (RuntimeException e)
		{
			// the refusal's log message is built by a decoder of a hidden (blank) string
		}
		publish(published, 8, 60, AUDIO);
		published.flush();
		assertEquals(0, published.getPlayPackets().size());
		assertFalse(contains(respond(player), AUDIO));
	}

	// a clientless stream's create listeners are told once, not again when it is looked up
	@Test
	public void clientlessLookupOfAnExistingStreamNotifiesNoCreate()
	{
		IApplicationInstance appInstance = appInstance();
		final int[] creates = new int[1];
		appInstance.getStreams().addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				creates[0]++;
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});
		IMediaStream stream = appInstance.getStreams().getStreamClientless(7, "live");
		assertTrue(stream == appInstance.getStreams().getStreamClientless(7, "live"));
		assertEquals(1, creates[0]);
	}

	// a player switched (play type 12) to a stream that has no metadata provider gets the new stream's packets
	@Test
	public void switchToAStreamWithoutMetaDataProvider()
	{
		IApplicationInstance appInstance = appInstance();
		MediaStreamLive[] published = new MediaStreamLive[2];
		for (int i = 0; i < 2; i++)
		{
			published[i] = (MediaStreamLive)MediaStreamFactory.createStream("live", appInstance.getStreams(), 9 + i);
			published[i].setOpen(true);
			published[i].setName("cam" + (i + 1));
			published[i].startPublishing();
			appInstance.getStreams().notifyPlayPublish(published[i]);
		}
		published[1].setMetaDataProvider(null);
		Client player = play(appInstance, "cam1");
		publish(published[0], 9, 40, KEY_FRAME);
		publish(published[0], 8, 60, AUDIO);
		published[0].flush();
		respond(player);

		AMFDataList params = call("play", "cam2");
		params.add(-2.0);
		params.add(-1.0);
		params.add(12.0);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		ModuleCore.play(player, function, params);
		byte[] keyFrame2 = new byte[]{0x17, 0x01, 0x00, 0x00, 0x00, 0x33, 0x44};
		// both streams carry key frames at 100 and 140 ms: the switch happens at 140
		for (int i = 1; i >= 0; i--)
		{
			publish(published[i], 9, 100, i == 0 ? KEY_FRAME : keyFrame2);
			publish(published[i], 9, 140, i == 0 ? KEY_FRAME : keyFrame2);
			published[i].flush();
		}
		assertTrue(contains(respond(player), keyFrame2));
	}
}
