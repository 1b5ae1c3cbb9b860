package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrStreamManager;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.mbr.DvrChunkSpan;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrSpanGap;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamDvrRunner;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.IOException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records packets through LiveStreamDvrRecorder into a DVR stream manager whose stores live in a temporary folder.
 * Hidden (blank) strings decide several steps; each test says which and checks what the code computes there.
 */
public class DvrRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class TestManager extends DvrStreamManager
	{
		TestManager(IApplicationInstance appInstance, String storageDir, int windowSeconds)
		{
			this.appInstance = appInstance;
			this.streamName = "myStream";
			this.hasStorage = true;
			this.isRecorder = true;
			this.dvrStorageDirectory = storageDir;
			this.dvrWindowSeconds = windowSeconds;
		}

		/** The versioned store name format is a hidden (blank) string, so the test names its store itself. */
		IDvrStreamStore recordInto(String streamStoreName)
		{
			IDvrStreamStore store = createStreamStore(streamStoreName);
			setRecordingStreamStore(store);
			return store;
		}
	}

	private static Object proxy(Class<?> type, final HashMap<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object p, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class || r == long.class || r == short.class || r == byte.class)
					return r == long.class ? (Object)0L : (Object)Integer.valueOf(0);
				return null;
			}
		});
	}

	private IApplicationInstance appInstance()
	{
		HashMap<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "live");
		HashMap<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getContextStr", "live/_definst_");
		inst.put("getApplication", proxy(IApplication.class, app));
		inst.put("getDvrProperties", new WMSProperties());
		inst.put("getRepeaterOriginUrl", "");
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, inst);
		inst.put("getDvrApplicationContext", new DvrApplicationContext(appInstance));
		return appInstance;
	}

	private static AMFPacket videoPacket(long timecode)
	{
		byte[] data = new byte[] {0x17, 0x01, 0, 0, 0, 0x65, 0x11, 0x22, 0x33};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(40);
		return packet;
	}

	/** Records one chunk of 2 s of video per call, starting at the given packet time. */
	private static void recordChunk(LiveStreamDvrRecorder recorder, int chunk, long start)
	{
		recorder.startChunk(chunk, 7, -1, start);
		for (long t = start; t < start + 2000; t += 40)
			recorder.addToChunk(new DvrPacketHolder(videoPacket(t), 9, 7, false, t, t * 90));
		recorder.endChunk(start + 2000, -1);
	}

	private LiveStreamDvrRecorder recorder(TestManager manager)
	{
		LiveStreamDvrRecorder recorder = null;
		try
		{
			recorder = new LiveStreamDvrRecorder();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		manager.recordInto("myStream.0");
		recorder.setDvrManager(manager);
		return recorder;
	}

	/** A DVR repeater edge is sent the initial manifest of a store it cannot make: the item is still queued. */
	@Test
	public void initialManifestForAStoreThatCannotBeMade() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0)
		{
			protected IDvrStreamStore constructStreamStore(String streamStoreName)
			{
				return null;
			}
		};
		manager.initialManifest("myStream.0", new DvrInternalManifest());
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		manager.getRepeaterItemsDvr(items, -1);
		assertEquals(DvrRepeaterHolder.REPEATER_MANIFEST, items.get(0).getRepeaterType());
		assertTrue(manager.getStreamStores().isEmpty());
	}

	/** Audio-only chunks: refused while the store is not recording; once it is, the time map takes the audio's real time. */
	@Test
	public void audioOnlyChunksInTheStore() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		DvrStreamStoreBase store = (DvrStreamStoreBase)manager.recordInto("myStream.0");
		DvrPacketHolder audio = new DvrPacketHolder(packet(8, 10000, 0xaf, 1, 0x21), 8, 10, false, 10000, 900000);
		audio.setRealTimecode(5000);
		assertEquals(-1, store.storeChunks(-1, null, 2000, audio, -1, null));
		manager.startRecording();
		store.packetConverter = null;	// its chunks stop at the blank atom type (see below), the time map is stored first
		assertEquals(0, manager.storeChunks(-1, null, 2000, audio, -1, null));
		assertEquals(5000, store.getManifest().getTimeMap().dvrToUtc(0));
	}

	@Test
	public void dataPacketsOfAChunkAreHandedToStorage() throws Exception
	{
		final List<DvrPacketHolder> stored = new ArrayList<DvrPacketHolder>();
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0)
		{
			public long storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
			{
				stored.add(data);
				return 0;
			}
		};
		LiveStreamDvrRecorder recorder = recorder(manager);
		assertTrue(recorder.startRecording());
		recorder.startChunk(0, 7, -1, 10000);
		recorder.addToChunk(new DvrPacketHolder(packet(18, 10000, 2, 0, 1, 0x61), 18, 0, false, 10000, 900000));
		recorder.endChunk(12000, -1);
		assertEquals(1, stored.get(0).getPacketCount());
	}

	/** One audio packet after its codec config, its end 1.9 s off the video's: the corrected duration is its own span. */
	@Test
	public void singleAudioPacketChunkDurationIsCorrected() throws Exception
	{
		final List<Integer> audioDurations = new ArrayList<Integer>();
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0)
		{
			public long storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
			{
				audioDurations.add(audioDuration);
				return 0;
			}
		};
		LiveStreamDvrRecorder recorder = recorder(manager);
		assertTrue(recorder.startRecording());
		recorder.startChunk(0, 7, 10, 10000);
		for (long t = 10000; t < 12000; t += 40)
			recorder.addToChunk(new DvrPacketHolder(videoPacket(t), 9, 7, false, t, t * 90));
		recorder.addToChunk(new DvrPacketHolder(packet(8, 10000, 0xaf, 0, 0x12, 0x10), 8, 10, true, 10000, 900000));
		recorder.addToChunk(new DvrPacketHolder(packet(8, 10100, 0xaf, 1, 0x21), 8, 10, false, 10100, 909000));
		recorder.endChunk(12000, -1);
		assertEquals(Integer.valueOf(100), audioDurations.get(0));
	}

	/** An alignment update fills a gap of the high bit rate with a low bit rate chunk: it is shifted onto the playlist time. */
	@Test
	public void updatedGapEntryIsShiftedOntoThePlaylistTime() throws Exception
	{
		HashMap<String, Object> manifest = new HashMap<String, Object>();
		manifest.put("getTimeMap", new DvrTimeMap()
		{
			public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale)
			{
				return true;
			}
		});
		manifest.put("getRecordedEntryByTimeKey", new DvrManifestChunkEntry(9, 3, 5000, 7000, 5000, 5000, null));
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		for (String name : new String[] {"low", "high"})
		{
			HashMap<String, Object> store = new HashMap<String, Object>();
			store.put("getManifest", proxy(IDvrManifest.class, manifest));
			store.put("getStreamName", name);
			stores.add((IDvrStreamStore)proxy(IDvrStreamStore.class, store));
		}
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment("a", Arrays.asList(100L, 200L), stores);
		alignment.add(new DvrPlaylistAlignmentEntry(alignment, stores.get(0), 100L));
		alignment.add(new DvrPlaylistAlignmentEntry(alignment, stores.get(1), 200L));
		DvrChunkSpans high = new DvrChunkSpans("high");
		high.addGap(new DvrSpanGap(alignment.getTimeScale(), 0, 1000));
		new DvrMbrAlignmentResolver(alignment).updatePlaylistMap(new DvrChunkSpans[] {new DvrChunkSpans("low"), high});
		assertEquals(-5000, alignment.getAlignmentByBitrate(200L).getAlignedEntryByIndex(0).delta);
	}

	/** The reader asks for the chunk's head when opened; a local socket answers any request with a 404. */
	@Test
	public void rawChunkReaderTakesTheStatusOfTheHeadRequest() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("UTF-8"));
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init("http://127.0.0.1:" + server.getLocalPort(), "/chunk");
		try
		{
			reader.open();
			fail();
		}
		catch (IOException e)
		{
		}
		server.close();
		assertFalse(reader.exists());
	}

	/** Interior gaps of the bit rates of a multi-bit-rate stream when the first bit rate has no spans yet. */
	@Test
	public void interiorGapsAfterABitRateWithoutSpans() throws Exception
	{
		DvrChunkSpans spans = new DvrChunkSpans("high");
		for (long start : new long[] {0, 5000})
		{
			DvrChunkSpan span = DvrChunkSpan.create(new TimeMapRecord(start, start, start));
			span.duration = 2000;
			spans.addSpan(span);
		}
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment("a", new ArrayList<Long>(), new ArrayList<IDvrStreamStore>());
		new DvrMbrAlignmentResolver(alignment)
		{
			void run(DvrChunkSpans[] storeSpans)
			{
				deduceInteriorGaps(storeSpans);
			}
		}.run(new DvrChunkSpans[] {new DvrChunkSpans("low"), spans});
		assertEquals(2000, spans.getGaps().first().startTime);
		assertEquals(5000, spans.getGaps().first().endTime);
	}

	/**
	 * DVR recording from the recorder: the chunk's MP4 atoms are closed with hidden (blank) atom types, so
	 * SmoothStreamingFragmentWriter.stopAtom cannot copy the 4 type bytes, DvrPacketConverter.buildMediaChunkHeader
	 * logs that and hands back no header, and concatenateFragments then throws: nothing reaches the manifest.
	 * The store's main manifest name is blank too, so the persister writes it over the store folder itself.
	 */
	@Test
	public void recordingAChunkStopsAtTheBlankAtomType() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		LiveStreamDvrRecorder recorder = recorder(manager);
		assertTrue(recorder.startRecording());
		try
		{
			recordChunk(recorder, 0, 10000);
			fail("chunk header built with blank atom types");
		}
		catch (NullPointerException e)
		{
			assertEquals("concatenateFragments", e.getStackTrace()[0].getMethodName());
		}
		IDvrManifest manifest = manager.getRecordingStreamStore().getManifest();
		assertTrue(manifest.getRecordedEntries(9).isEmpty());
		assertTrue(manifest.getTimeMap().getTimeMap().isEmpty());
		File storeFolder = new File(tmp.getRoot(), "live/_definst_/myStream.0");
		assertTrue(storeFolder.isFile());
		assertEquals(0, storeFolder.length());
	}

	/**
	 * Entries enter a store through the manager as storeChunks hands them on (and as a DVR repeater edge adds the
	 * origin's): time mapping, playlist ranges, the manifest copy sent to edges, the repeater queue and the purge.
	 */
	@Test
	public void manifestEntriesServePlaylistRangesRepeaterItemsAndPurge() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 4);
		IDvrStreamStore store = manager.recordInto("myStream.0");
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, 5000, new TimeMapRecord(0, 10000, 5000)));
		for (int i = 0; i < 6; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, 5000 + i * 2000, new DvrChunkArtifact("0000000000", "c" + i, 10)));
		manager.addManifestEntries("myStream.0", entries);

		// playlist over packet time 12 s..16 s is DVR time 2 s..6 s: the chunks starting at 2 s and 4 s
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME, 12000, 16000));
		assertEquals(2000, dvrRequest.getPlaylistStart());
		assertEquals(6000, dvrRequest.getPlaylistEnd());
		List<DvrManifestEntry> range = store.getManifest().getManifestChannel(9).getRecordedEntries(dvrRequest.getPlaylistStart(), dvrRequest.getPlaylistEnd());
		assertEquals(2, range.size());
		assertEquals(4000, range.get(1).getStartTimecode());

		// the whole manifest as sent to repeater edges
		DvrManifestBase copy = new DvrInternalManifest();
		copy.deserialize(store.getManifest().serialize());
		assertEquals(6, copy.getRecordedEntries(9).size());
		assertEquals(6, copy.getNextChunkIndex());
		assertEquals(0, copy.getTimeMap().ptToDvr(10000));

		// the container manifests cannot be written (the store folder is a file, see above), so nothing reads back
		DvrManifestReader reader = new DvrManifestReader(((DvrStreamStoreBase)store).getFileSystem(), manager.getApplicationInstance());
		reader.setArtifactDoesntNeedToExistToLoad(true);
		assertFalse(reader.loadManifestFromFileSystem());

		// the purge controller's class name is blank, so the store has none: the test runs one on the store
		assertEquals(null, store.getPurgeController());
		// a 4 s window at 10 s purges the chunks ending by 6 s from the manifest; removing their missing container then throws
		DvrPurgeController purge = new DvrPurgeController();
		purge.init(store);
		try
		{
			purge.setCurrentDvrTime(10000);
			fail("purged a container that does not exist");
		}
		catch (NullPointerException e)
		{
			assertEquals("purgeIndividualManifests", e.getStackTrace()[0].getMethodName());
		}
		assertEquals(6000, purge.getLastPurgeTime());
		assertEquals(4000, store.getManifest().getRecordedEntries(9).get(0).getStartTimecode());

		// the repeater queue (DvrLiveRepeaterPlayer polls it with the last sequence sent + 1): the added entries;
		// the purge threw before it queued its item, so edges never hear of it
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		manager.getRepeaterItemsDvr(items, -1);
		assertEquals(1, items.size());
		assertEquals(DvrRepeaterHolder.REPEATER_ENTRIES, items.get(0).getRepeaterType());
		assertEquals(7, items.get(0).getManifestEntries().size());
		items.clear();
		manager.getRepeaterItemsDvr(items, 2);
		assertTrue(items.isEmpty());
	}

	/**
	 * The loader's versioned-name separator is a hidden (blank) string: a folder not starting with the stream name is
	 * skipped, and one that does (myStream.1) makes isValidStreamStoreName cut past the end of the name.
	 */
	@Test
	public void recordingsLoaderWithBlankVersionSeparator() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		DvrRecordingsLoader loader = new DvrRecordingsLoader();
		loader.init(manager);
		assertTrue(new File(tmp.getRoot(), "live/_definst_/other").mkdirs());
		loader.loadArchivedRecordings();
		assertTrue(manager.getStreamStores().isEmpty());
		assertTrue(new File(tmp.getRoot(), "live/_definst_/myStream.1").mkdirs());
		try
		{
			loader.loadArchivedRecordings();
			fail("versioned store name parsed with a blank separator");
		}
		catch (StringIndexOutOfBoundsException e)
		{
			assertTrue(manager.getStreamStores().isEmpty());
		}
	}

	@Test
	public void recordingStateRulesOfTheManager() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		manager.recordInto("myStream.0");
		assertFalse(manager.isRecording());
		IDvrStreamStore store = manager.startRecording();
		assertNotNull(store);
		assertEquals(null, manager.startRecording());
		assertEquals(store, manager.pauseRecording());
		assertEquals(-1, manager.storeChunks(0, null, 0, null, 0, null));
		assertEquals(store, manager.resumeRecording());
		assertEquals(store, manager.stopRecording());
		assertFalse(store.isRecording());
		assertEquals(null, manager.getRecordingStreamStore());
	}

	private static AMFPacket packet(int type, long timecode, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 1, bytes.length);
		for (int b : bytes)
			packet.addData(new byte[] {(byte)b}, 0, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * ApplicationUtils reads a "dvr" application's DVR settings into its DvrApplicationContext. A recorder
	 * made and handed to the runner as LiveReceiver.startDvrRecorders does (past its licence check, and past its
	 * Class.forName of a blank name, which ends it at run time) is reset onto
	 * the stream by the runner's first packet and connects to its DVR stream manager, which finds its store
	 * definition by the context's store name and starts recording. The vhost's recorder, store and packetizer
	 * definitions are put in place as DvrUtils would load them (its element names are blank: at run time it loads
	 * none). The runner hands no packet on (the recorder's licence holder is not valid), so the test writes one chunk
	 * as the packet handler would: it reaches the manager's store and stops at the blank atom type (see above).
	 */
	@Test
	public void recorderResetByTheRunnerRecordsIntoTheStoreOfTheApplicationContext() throws Exception
	{
		new Server();
		VHost vhost = new VHost("dvrhost");
		vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvrrecorder", new DvrRecorderItem("dvrrecorder", "dvrstore"));
		DvrStoreItem storeItem = new DvrStoreItem("dvrstore");
		vhost.getDvrStoreList().getDvrStoreDefs().put("dvrstore", storeItem);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvrstore", new LiveStreamPacketizerItem("dvrstore", DvrStreamManager.class.getName()));
		IApplicationInstance appInstance = new Application("dvr", vhost).getAppInstance("_definst_");
		File config = tmp.newFile("Application.xml");
		Files.write(config.toPath(), ("<Root><Application><DVR><Recorders>dvrrecorder</Recorders><StoreName>dvrstore</StoreName><StorageDir>"
			+ tmp.getRoot() + "</StorageDir><WindowDuration>30</WindowDuration></DVR></Application></Root>").getBytes("UTF-8"));
		ApplicationUtils.loadConfigFile(appInstance, config.toURI().toString());

		HashMap<String, Object> answers = new HashMap<String, Object>();
		answers.put("getName", "myStream");
		answers.put("getStreams", appInstance.getStreams());
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, answers);
		ILiveStreamDvrRecorder recorder = appInstance.getStreams().getDvrRecorder("myStream", "dvrrecorder", true);
		answers.put("getDvrRecorder", recorder);	// stream.putDvrRecorder
		HashMap<String, ILiveStreamDvrRecorder> recorders = new HashMap<String, ILiveStreamDvrRecorder>();
		recorders.put("dvrrecorder", recorder);
		// the vhost's handler pool is not started here (execute does nothing): the test runs the runner's cycle
		LiveStreamDvrRunner runner = new LiveStreamDvrRunner(stream, new ThreadPool(vhost, "dvr"));
		runner.setLiveStreamDvrs(recorders);
		runner.handlePacket(packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1e, 0xff, 0xe1, 0, 4, 0x67, 0x64, 0, 0x1e, 1, 0, 2, 0x68, 0xee));
		runner.handlePacket(packet(8, 0, 0xaf, 0, 0x12, 0x10));
		runner.handlePacket(packet(9, 0, 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0x84));
		runner.handlePacket(packet(8, 23, 0xaf, 1, 0x21, 0x22, 0x23));
		runner.handlePacket(packet(9, 40, 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9a, 0x22));
		runner.run();

		DvrStreamManager manager = (DvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("myStream", "dvrstore", false);
		assertNotNull(manager);
		assertEquals(storeItem, manager.dvrStoreItem);
		assertEquals(tmp.getRoot().toString(), manager.dvrStorageDirectory);
		assertEquals(30, manager.dvrWindowSeconds);
		assertTrue(manager.hasStorage);
		assertTrue(recorder.isRecording());
		// the versioned store name's format is a hidden (blank) string
		assertEquals("", manager.getRecordingStreamStore().getStreamName());
		try
		{
			recordChunk((LiveStreamDvrRecorder)recorder, 0, 10000);
			fail("chunk header built with blank atom types");
		}
		catch (NullPointerException e)
		{
			assertEquals("concatenateFragments", e.getStackTrace()[0].getMethodName());
		}
	}

	@Test
	public void recordedMultiStoreRequestWithAStoreWithoutManifestIsNull() throws Exception
	{
		HashMap<String, Object> manifest = new HashMap<String, Object>();
		manifest.put("getNumberLiveEntries", 1);
		HashMap<String, Object> withManifest = new HashMap<String, Object>();
		withManifest.put("getManifest", proxy(IDvrManifest.class, manifest));
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		stores.add((IDvrStreamStore)proxy(IDvrStreamStore.class, withManifest));
		stores.add((IDvrStreamStore)proxy(IDvrStreamStore.class, new HashMap<String, Object>()));
		assertEquals(null, new DvrBasePlaylistRequestDelegate().getDvrPlaylistRequest(null, stores, null));
	}

	@Test
	public void shortenedLiveEntriesAfterPurgeDropTheNewest() throws Exception
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, true, 2, 2);
		for (int i = 0; i < 10; i++)
			channel.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 0, 0, new DvrChunkArtifact("0000000000", "c" + i, 10)));
		assertEquals(3, channel.purge(4).size());
		List<DvrManifestEntry> live = channel.getLiveEntries(0);
		assertEquals(3, live.size());
		assertEquals(5, live.get(0).getIndex());
		assertEquals(7, live.get(2).getIndex());
	}

	@Test
	public void unknownEncryptionTypeIsNotKept() throws Exception
	{
		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(new byte[] {1, 0, 0, 0, 1, 0, 0, 0, 2, 1, 9});
		assertEquals(null, holder.getEncryption(1));
		assertEquals(0, holder.size());
	}

	@Test
	public void metadataEntryWithoutMetadataBytesDeserializes() throws Exception
	{
		DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(new DvrManifestOnMetadataEntry(3, 6000, 16000, 26000, null, null).serialize());
		assertTrue(entry instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, entry.getIndex());
		assertEquals(6000, entry.getStartTimecode());
	}

	@Test
	public void purgeAgainKeepsThePlaylistWindow()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(9, false, 2, 0);
		for (int i = 0; i < 10; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, i * 2000, i * 2000, new DvrChunkArtifact("0000000000", "c" + i, 10)));
		assertEquals(4, manifest.purge(5).size());
		assertEquals(0, manifest.purge(5).size());
		assertEquals(6, manifest.getRecordedEntries().size());
	}
}
