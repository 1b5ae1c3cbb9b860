package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrStreamManager;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records packets through LiveStreamDvrRecorder into a DVR stream manager whose stores live in a temporary folder.
 * The stores' purge controller is set directly: the configured class name of the purge controller is a hidden
 * (blank) string, so the factory makes none at run time.
 */
public class DvrRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class TestStore extends DvrRecordableStreamStore
	{
		TestStore(IDvrStreamManager manager, String name)
		{
			super(manager, name);
		}

		@Override
		protected void initPurgeController()
		{
			purgeController = new DvrPurgeController();
			purgeController.init(this);
		}
	}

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

		@Override
		protected IDvrStreamStore constructStreamStore(String streamStoreName)
		{
			return new TestStore(this, streamStoreName);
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

	@Test
	public void recordsChunksIntoManifestAndPlaylistCoversRange() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		LiveStreamDvrRecorder recorder = recorder(manager);
		assertTrue(recorder.startRecording());
		for (int i = 0; i < 5; i++)
			recordChunk(recorder, i, 10000 + i * 2000);

		IDvrStreamStore store = manager.getRecordingStreamStore();
		assertEquals("myStream.0", store.getStreamName());
		List<DvrManifestEntry> video = store.getManifest().getRecordedEntries(9);
		assertEquals(5, video.size());
		assertEquals(0, video.get(0).getStartTimecode());
		assertEquals(2000, video.get(1).getStartTimecode());
		assertEquals(1, store.getManifest().getTimeMap().getTimeMap().size());

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME, 12000, 16000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
		assertEquals(2000, dvrRequest.getPlaylistStart());
		List<DvrManifestEntry> range = store.getManifest().getManifestChannel(9).getRecordedEntries(dvrRequest.getPlaylistStart(), dvrRequest.getPlaylistEnd());
		assertEquals(2, range.size());
	}

	@Test
	public void discontinuityStartsNewTimeMappingAndManifestSurvivesSerialization() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 0);
		LiveStreamDvrRecorder recorder = recorder(manager);
		recorder.startRecording();
		recordChunk(recorder, 0, 0);
		recordChunk(recorder, 1, 50000);

		IDvrManifest manifest = manager.getRecordingStreamStore().getManifest();
		assertEquals(2, manifest.getTimeMap().getTimeMap().size());
		assertEquals(2000, manifest.getRecordedEntryByIndex(9, 1).getStartTimecode());
		assertEquals(2000, manifest.getTimeMap().ptToDvr(50000));

		DvrManifestBase copy = new com.lanteza.wms.dvr.io.manifest.DvrInternalManifest();
		copy.deserialize(manifest.serialize());
		assertEquals(2, copy.getRecordedEntries(9).size());
		assertEquals(2, copy.getNextChunkIndex());
	}

	@Test
	public void purgeRemovesEntriesPastTheWindow() throws Exception
	{
		TestManager manager = new TestManager(appInstance(), tmp.getRoot().getAbsolutePath(), 4);
		LiveStreamDvrRecorder recorder = recorder(manager);
		recorder.startRecording();
		for (int i = 0; i < 6; i++)
			recordChunk(recorder, i, i * 2000);

		IDvrStreamStore store = manager.getRecordingStreamStore();
		List<DvrManifestEntry> video = store.getManifest().getRecordedEntries(9);
		assertFalse(video.isEmpty());
		assertTrue(video.get(0).getStartTimecode() > 0);
		assertEquals(6000, store.getPurgeController().getLastPurgeTime());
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
}
