package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Recording through ModuleCore.publish on a real vhost and application instance: the publish type and
 * the stream extension are hidden (blank) strings, so a blank publish type asks for record (and
 * append) and the writer is looked up under "" (MediaWriterH264 registered there). The record
 * writer's packet map is keyed by hidden (blank) names, so its entries fall onto one key and the
 * write fails as the code computes it: unpublishing still ends, and no file is left.
 */
public class RecordPublishTest
{
	/**
	 * Fails the test instead of blocking the run if ending the publish hangs after the failed
	 * write.
	 */
	@Test(timeout = 10000)
	public void recordedPublishEndsOnUnpublish() throws Exception
	{
		// The last assertion looks for the recording in this directory.
		File storage = Files.createTempDirectory("drec").toFile();
		new Server();
		VHost vhost = new VHost("drec");
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		vhost.getMediaWriters().getMediaWriterDefs().put("", new MediaWriterItem("", MediaWriterH264.class.getName()));
		ApplicationInstance appInstance = (ApplicationInstance)new Application("rec", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());

		Client publisher = new Client(vhost, 1);
		publisher.init(appInstance);
		publisher.setIsConnected(true);
		AMFDataList params = new AMFDataList();
		params.add("createStream");
		params.add(0.0);
		params.add(new AMFDataItem());
		// createStream must run before publish so that stream 1 exists to publish on.
		ModuleCore.createStream(publisher, new RequestFunction(), params);
		// The list is reused: the command name becomes publish, then the stream name and the blank
		// publish type follow.
		params.set(0, new AMFDataItem("publish"));
		params.add("r");
		params.add("");
		RequestFunction function = new RequestFunction();
		// The stream ID that getStream reads back below.
		function.setSrc(1);
		ModuleCore.publish(publisher, function, params);

		IMediaStream stream = appInstance.getStreams().getStream(publisher, 1);
		assertTrue(stream.isRecord());
		byte[] audio = new byte[]{(byte)0xAF, 0x01, 0x21, 0x22};
		// Timecodes 0, 23, 46, 69 and 92; size and timecode are set before each packet starts.
		for (int i = 0; i < 5; i++)
		{
			stream.setAudioSize(audio.length);
			stream.setAudioTC(i * 23);
			stream.startAudioPacket();
			stream.addAudioData(audio, 0, audio.length);
		}
		stream.publish();
		assertFalse(new File(storage, "r.mp4").exists());
	}
}
