package com.lanteza.wms.mediareader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediareader.mp3.MP3StreamPosition;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File readers made, opened and read the way the playlist player does it (MediaReaderFactory, init with
 * the storage folder, open), on files the test writes into the application's storage folder. The
 * application instance and virtual host are proxies that answer only what the readers ask.
 */
public class MediaReaderFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] SYNC = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x44};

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
				return null;
			}
		});
	}

	private IApplicationInstance appInstance;
	private MediaStreamDisconnected stream;

	private IMediaReader openReader(String ext, Class<?> readerClass, String name) throws Exception
	{
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", proxy(IVHost.class, new HashMap<String, Object>()));
		appAnswers.put("getStreamStoragePath", folder.getRoot().getPath());
		appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 1, new WMSProperties());

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem(ext, readerClass.getName());
		item.setFileExtension(ext);
		readers.getMediaReaderDefs().put(ext, item);
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, readers, ext);
		String storageDir = appInstance.getStreamStoragePath();
		reader.init(appInstance, stream, ext, storageDir, name);
		reader.open(storageDir, name);
		return reader;
	}

	@Test
	public void mp3FramesPlayAsRtmpAudioChunksAndSeek() throws Exception
	{
		// ten MPEG-1 layer III frames, 128 kbit/s, 44100 Hz, joint stereo: 417 bytes each
		byte[] file = new byte[10 * 417];
		for (int i = 0; i < 10; i++)
		{
			System.arraycopy(SYNC, 0, file, i * 417, 4);
			file[i * 417 + 4] = (byte)i;
		}
		// the stream file mapper splits the name at a hidden (blank) separator, one folder a character:
		// a one character name stays a plain file name
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a.mp3"));
		out.write(file);
		out.close();

		MediaReaderMP3 reader = (MediaReaderMP3)openReader("mp3", MediaReaderMP3.class, "a");
		assertTrue(reader.isOpen());
		// 10 frames of 1152 samples at 44100 Hz
		assertEquals(261, reader.getDuration());
		// no ID3 tags, so only the metadata call with the duration in seconds (its names are hidden, blank)
		assertEquals(1, reader.getMetadata().size());
		AMFDataList onMetaData = new AMFDataList(((java.nio.ByteBuffer)reader.getMetadata().get(0)).array());
		assertEquals(0.261, onMetaData.getObject(1).getDouble(""), 0);

		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setChunkSize(128);
		cursor.getWriteControl().setMaxTC(50);
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		AMFObj audioObj = new AMFObj(4, 0);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		long[] accDataRead = new long[2];
		int size = reader.writePackets(stream, played, audioObj, null, null, cursor, cursor.getWriteControl(), results, accDataRead, null, false);

		// three frames (0, 26, 52 ms) until the 50 ms asked for
		assertEquals(3, results.getAudioPackets());
		assertEquals(52, results.getLastTC());
		byte[] bytes = played.toByteArray();
		assertEquals(size, bytes.length);
		// first chunk: full header on chunk stream 4, 418 byte audio message from stream 1
		assertEquals(0x04, bytes[0]);
		assertEquals(418, ((bytes[4] & 0xff) << 16) | ((bytes[5] & 0xff) << 8) | (bytes[6] & 0xff));
		assertEquals(8, bytes[7]);
		assertEquals(1, bytes[8]);
		// MP3 44 kHz 16 bit stereo, then the frame header and its first byte
		assertEquals(0x2f, bytes[12]);
		assertArrayEquals(SYNC, java.util.Arrays.copyOfRange(bytes, 13, 17));
		assertEquals(0, bytes[17]);
		// the frame continues in chunks of 128 bytes, each after a one byte header
		assertEquals((byte)0xc4, bytes[12 + 128]);
		// later frames: no stream id, 8 byte header, timecode delta 26 ms
		int second = 12 + 5 + 413 + 3;
		assertEquals(0x44, bytes[second]);
		assertEquals(26, bytes[second + 3]);
		assertEquals(1, bytes[second + 9 + 4]);
		assertEquals(second + 2 * (8 + 5 + 413 + 3), bytes.length);

		// a seek lands on the frame that starts after the probe point
		PlaylistSeekResult seek = reader.seek(130, 1);
		MP3StreamPosition position = (MP3StreamPosition)seek.getStreamPos();
		assertEquals(4 * 417, position.getFilePos());
		assertEquals(130, seek.getResultTimecode());
		reader.close();
		assertFalse(reader.isOpen());
	}

	// the packet list form counts each frame's bytes once in the data read total
	@Test
	public void mp3PacketListCountsDataReadOnce() throws Exception
	{
		byte[] file = new byte[10 * 417];
		for (int i = 0; i < 10; i++)
			System.arraycopy(SYNC, 0, file, i * 417, 4);
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "c.mp3"));
		out.write(file);
		out.close();

		MediaReaderMP3 reader = (MediaReaderMP3)openReader("mp3", MediaReaderMP3.class, "c");
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(50);
		java.util.List<com.lanteza.wms.amf.AMFPacket> packets = new java.util.ArrayList<com.lanteza.wms.amf.AMFPacket>();
		long[] accDataRead = new long[2];
		int size = reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), accDataRead, null);
		reader.close();

		// three frames of 417 bytes, each after the one byte audio type
		assertEquals(3, packets.size());
		assertEquals(3 * 418, size);
		assertEquals(size, accDataRead[0]);
		assertEquals(3, accDataRead[1]);
	}

	// a stream may hand over fewer bytes than asked for in one read: the FLV tag is read whole all the same
	@Test
	public void flvTagReadWholeFromAStreamOfShortReads() throws Exception
	{
		// audio tag: type 8, size 3, timecode 5, data 1 2 3, previous tag size 14
		byte[] tag = {8, 0, 0, 3, 0, 0, 5, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 14};
		java.io.InputStream in = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(tag))
		{
			public int read(byte[] b, int off, int len) throws java.io.IOException
			{
				return super.read(b, off, Math.min(len, 2));
			}
		};
		com.lanteza.wms.amf.AMFPacket packet = com.lanteza.util.FLVUtils.readChunk(in);
		assertEquals(5, packet.getTimecode());
		assertArrayEquals(new byte[] {1, 2, 3}, packet.getData());
	}

	@Test
	public void mp4AtomTypeDecodedWithTheHiddenCharsetName() throws Exception
	{
		// ftyp, then an empty moov
		byte[] file = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 1, 0, 0, 0, 8, 'm', 'o', 'o', 'v'};
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "b.mp4"));
		out.write(file);
		out.close();

		// QTUtils.readAtomHeader decodes the four type bytes with a hidden charset name, blank at run
		// time: new String(bytes, 0, 4, "") throws, so no atom is read and the reader stays closed
		IMediaReader reader = openReader("mp4", MediaReaderH264.class, "b");
		assertFalse(reader.isOpen());

		IRandomAccessReader in = RandomAccessReaderFactory.createInstance(appInstance, null, folder.getRoot().getPath(), "b", "mp4", stream);
		in.open();
		try
		{
			QTUtils.readAtomHeader(in);
			org.junit.Assert.fail();
		}
		catch (UnsupportedEncodingException e)
		{
			// the size and type were read before the decode
			assertEquals(8, in.getFilePointer());
		}
		in.close();
	}
}
