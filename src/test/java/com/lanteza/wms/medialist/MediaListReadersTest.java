package com.lanteza.wms.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderAMLST;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaListReaderNGRP;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Adaptive-bitrate media lists read through MediaListUtils and MediaListReaderFactory, with the
 * readers registered by extension as the vhost's media reader config gives them (content type 2, a list).
 */
public class MediaListReadersTest
{
	private static ApplicationInstance appInstance(File storage)
	{
		new Server();
		VHost vhost = new VHost("dlist");
		register(vhost, "smil", MediaListReaderSMIL.class);
		register(vhost, "amlst", MediaListReaderAMLST.class);
		register(vhost, "ngrp", MediaListReaderNGRP.class);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("abr", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());
		return appInstance;
	}

	private static void register(VHost vhost, String ext, Class<?> reader)
	{
		MediaReaderItem item = new MediaReaderItem(ext, reader.getName());
		item.setFileExtension(ext);
		// Content type 2 marks the reader as one that yields a media list.
		item.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put(ext, item);
	}

	private static MediaList twoRenditions(String name)
	{
		MediaList list = new MediaList();
		list.setName(name);
		MediaListSegment segment = new MediaListSegment();
		for (int i = 1; i <= 2; i++)
		{
			MediaListRendition rendition = new MediaListRendition();
			// Rendition names and video bitrates scale with i: cam_400 at 400000, then cam_800 at
			// 800000.
			rendition.setName("cam_" + (i * 400));
			rendition.setType(9);
			rendition.setBitrateVideo(i * 400000);
			segment.addRendition(rendition);
		}
		list.addSegment(segment);
		return list;
	}

	/**
	 * The AMLST reader asks the application's media list provider; starting the list's streams puts
	 * the list in a name group of the stream map, where the NGRP reader finds it by group name. The
	 * media caster named is not registered, so no stream is pulled, but the group is made first.
	 */
	@Test
	public void amlstListFromProviderIsGroupedAndReadBackByNgrp() throws Exception
	{
		ApplicationInstance appInstance = appInstance(Files.createTempDirectory("dlist").toFile());
		final String[] asked = new String[1];
		appInstance.setMediaListProvider(new IMediaListProvider()
		{
			public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream, String mediaName)
			{
				// Records the reader's extension, the media name and the name of the stream the
				// reader was given.
				asked[0] = mediaListReader.getMediaExtension() + ":" + mediaName + ":" + stream.getName();
				return twoRenditions(mediaName);
			}
		});

		MediaList amlst = MediaListUtils.parseMediaList(appInstance, "abr", "amlst", null);
		// The stream handed to the provider is named after the media.
		assertEquals("amlst:abr:abr", asked[0]);
		assertEquals(2, amlst.getFirstSegment().getRenditions().size());

		// Before the list's streams are started there is no name group, so NGRP finds nothing.
		assertNull(MediaListUtils.parseMediaList(appInstance, "abr", "ngrp", null));
		// False because no caster "none" is registered, yet the name group is already made.
		assertFalse(appInstance.startMediaCasterStream("abr", "amlst", "none"));
		MediaList grouped = MediaListUtils.parseMediaList(appInstance, "abr", "ngrp", null);
		assertNotNull(grouped);
		assertEquals("cam_400", grouped.getFirstSegment().getRenditions().get(0).getName());
		assertEquals(800000, grouped.getFirstSegment().getRenditions().get(1).getBitrateVideo());
		// NGRP hands back the very list stored in the name group, not a copy.
		assertSame(grouped, appInstance.getStreams().getNameGroupByGroupName("abr").getMediaList());
		assertTrue(appInstance.getStreams().getNameGroupByGroupName("abr").getNames().contains("cam_800"));

		// an extension with no reader gives no list
		assertNull(MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "m3u8"));
	}

	/**
	 * The SMIL reader, made by the factory and set up as MediaListUtils does, opens the file the test
	 * wrote in the storage folder; the XPath of its renditions
	 * is a hidden (blank) string, and compiling "" fails (MediaListReaderSMIL.java:329), so the list
	 * keeps its name and no segment.
	 */
	@Test
	public void smilFileIsOpenedButItsRenditionPathIsBlank() throws Exception
	{
		File storage = Files.createTempDirectory("dsmil").toFile();
		FileOutputStream out = new FileOutputStream(new File(storage, "s.smil"));
		out.write(("<smil><body><switch><video src=\"mp4:cam_400.mp4\" system-bitrate=\"400000\"/>"
			+ "<video src=\"mp4:cam_800.mp4\" system-bitrate=\"800000\"/></switch></body></smil>").getBytes("UTF-8"));
		out.close();
		ApplicationInstance appInstance = appInstance(storage);

		// The extension is given as "SMIL" but resolves the reader registered under "smil".
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "SMIL");
		assertTrue(reader instanceof MediaListReaderSMIL);
		IMediaStream stream = new com.lanteza.wms.stream.MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new com.lanteza.wms.application.WMSProperties());
		stream.setName("s", null, "smil", null, 0.0, -1.0, 1);
		reader.init(appInstance, stream, "smil", appInstance.getStreamStoragePath(), "s", null);
		reader.open(appInstance.getStreamStoragePath(), "s");
		assertTrue(reader.isOpen());
		// The path is the storage folder, the name and the extension.
		assertEquals(new File(storage, "s.smil").getAbsolutePath(), reader.getPath());
		MediaList list = reader.getMediaList();
		assertEquals("s", list.getName());
		assertNull(list.getFirstSegment());
		reader.close();
		assertFalse(reader.isOpen());
	}
}
