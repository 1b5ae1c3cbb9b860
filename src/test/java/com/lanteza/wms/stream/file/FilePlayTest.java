package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class FilePlayTest
{
	@Test
	public void mp3FileIsPlayedToTheClient() throws Exception
	{
		File storage = Files.createTempDirectory("dvod").toFile();
		FileOutputStream fos = new FileOutputStream(new File(storage, "a.mp3"));
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = 0x00;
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
		Application application = new Application("vod", vhost);
		ApplicationInstance appInstance = (ApplicationInstance)application.getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());

		Client player = new Client(vhost, 2);
		player.init(appInstance);
		RequestFunction function = new RequestFunction();
		AMFDataList create = new AMFDataList();
		create.add("createStream"); create.add(0.0); create.add(new com.lanteza.wms.amf.AMFDataItem());
		ModuleCore.createStream(player, function, create);
		function.setSrc(1);
		AMFDataList play = new AMFDataList();
		play.add("play"); play.add(0.0); play.add(new com.lanteza.wms.amf.AMFDataItem()); play.add("a");
		ModuleCore.play(player, function, play);
		IMediaStream stream = appInstance.getStreams().getStream(player, 1);
		System.out.println(stream + " " + stream.getPlayer() + " " + appInstance.getStreamStoragePath());
		int total = 0;
		for (int i = 0; i < 20; i++)
		{
			player.getPlayResponse();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int bytes = player.getRespStreams().output(out, player);
			total += bytes;
			System.out.println("bytes " + bytes);
			Thread.sleep(50);
		}
		System.out.println("total "+total);
	}
}
