package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LivePublishPlayTest
{
	private static AMFDataList call(String name, Object... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(0.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		for (Object arg : args)
			params.add(String.valueOf(arg));
		return params;
	}

	@Test
	public void publishedPacketsReachALivePlayer() throws Exception
	{
		new Server();
		VHost vhost = new VHost("dlive");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		Application application = new Application("live", vhost);
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		appInstance.setStreamType("live");

		IMediaStream published = com.lanteza.wms.stream.MediaStreamFactory.createStream("live", appInstance.getStreams(), 9);
		published.setOpen(true);
		published.setName("cam1");
		published.startPublishing();
		appInstance.getStreams().notifyPlayPublish(published);
		Client player = new Client(vhost, 2);
		player.init(appInstance);
		RequestFunction playFunction = new RequestFunction();
		ModuleCore.createStream(player, playFunction, call("createStream"));
		playFunction.setSrc(1);
		ModuleCore.play(player, playFunction, call("play", "cam1"));
		IMediaStream playStream = appInstance.getStreams().getStream(player, 1);
		System.out.println("play " + playStream + " " + playStream.getName()+" "+playStream.isPlay());

		byte[] keyFrame = new byte[]{0x17, 0x01, 0x00, 0x00, 0x00, 0x11, 0x22};
		byte[] audio = new byte[]{(byte)0xAF, 0x01, 0x21, 0x22};
		published.setVideoSize(keyFrame.length);
		published.setVideoTC(40);
		published.startVideoPacket();
		published.addVideoData(keyFrame, 0, keyFrame.length);
		published.setAudioSize(audio.length);
		published.setAudioTC(60);
		published.startAudioPacket();
		published.addAudioData(audio, 0, audio.length);
		((MediaStreamLive)published).flush();

		player.getPlayResponse();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bytes = player.getRespStreams().output(out, player);
		System.out.println("bytes " + bytes+" "+java.util.Arrays.toString(out.toByteArray()));
	}
}
