/*
 * Manages the DVR side of one live stream. It merges configuration from the application, the
 * packetizer and the DVR store definition, checks or creates the storage area, and keeps versioned
 * stream stores in a map keyed by the version parsed from each store name. It drives recording
 * start, stop, pause, resume and reset, and tells recording and store listeners about each change.
 * It also keeps a sequence-numbered list of repeater holders for state changes, initial manifests,
 * purges and added entries, which callers poll by sequence. init must run before anything else: it
 * fills the properties, then runs initProperties, initEncryption and initStorage in that order,
 * and subclasses supply constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

	/**
	 * Starts false and is only set from properties at the end of initProperties, so the debug log
	 * at the top of init always sees this initial value unless a subclass changes it first.
	 */
	protected boolean debugMethods = false;
	protected static final boolean debugRepeater = false;
	/**
	 * Static, so switching either notification flag affects every manager in the JVM.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Only set while isRecorder is true; setRecordingStreamStore warns and ignores the call
	 * otherwise.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store handed out as the default for streaming; startRecording points it at the store
	 * being recorded, and stopRecording leaves it unchanged.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version number parsed from the store name; being a TreeMap, lastKey() gives the
	 * highest version for getHighestVersion and createNextStreamName.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	protected String dvrStorageDirectory = "";
	protected String archiveStrategy = "";
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties never lets this drop below 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * These initial class-name values are all replaced in initProperties, where each falls back to
	 * an empty string when its property is absent.
	 */
	protected String chunkReaderClass = FileChunk.toString(15 * 3, "");
	protected String chunkWriterClass = FileChunk.toString(902 / 238, "");
	protected String dvrFileSystemClass = FileChunk.toString(893 / 211, "");
	protected String manifestPersisterClass = Base64.equals("", 43 * 23);
	protected String manifestWriterClass = FileChunk.toString(54 - 37, "");
	protected String manifestReaderClass = Base64.equals("", 57 * 41);
	protected String chunkMemoryCacheClass = FileChunk.toString(813 / 182, "");
	protected String dvrRecordingsLoaderClass = FileChunk.toString(13 * 33, "");
	/**
	 * Consulted by startRecording both to find an existing store to record into and to decide
	 * which other stores to delete; setStreamVersionHandler can replace it, including with null.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

	protected int nextVersion = 0;
	/**
	 * Guards the repeater holder list, repeaterSequence, and the store resets done by resetStream
	 * and initialManifest.
	 */
	protected Object lock = new Object();

	/**
	 * Incremented once for each holder appended, so holder sequence numbers rise by exactly one
	 * per entry; getRepeaterItemsDvr relies on this to turn a sequence into a list index.
	 */
	private long repeaterSequence = 0;
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;

	public DvrStreamManagerBase()
	{
		// 5 * 60 * 1000 = 300000 ms of inactivity, and 1 * 60 * 1000 = 60000 ms to receive the
		// first update, both checked in checkTimeout.
		this.streamTimeout = 5 * 60 * 1000;
		this.streamStartupTimeout = 1 * 60 * 1000;
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(72 + 122, ""), Base64.equals("", -45 - -14), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// The application DVR properties go in before super.init so the base initialisation can
		// already see them; initProperties adds them again last so they win over packetizer and
		// store properties.
		this.properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();

		// The storage directory template is expanded with the variables from
		// buildExpansionVariables before being stored.
		Map<String, String> expansionVariableMap = buildExpansionVariables();
		String dvrStorageDir = dvrAppCtx.getStorageDir();
		dvrStorageDir = SystemUtils.expandEnvironmentVariables(dvrStorageDir, expansionVariableMap);

		this.dvrStorageDirectory = dvrStorageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(15 * 13, ""), FileChunk.toString(30 + 111, ""), getContextStr(), dvrStorageDir));

		// With no store name, or a name missing from the vhost store list, dvrStoreItem stays null
		// and initStorage reports no storage.
		storeItemName = dvrAppCtx.getStoreName();

		DvrStoreList storeList = vhost.getDvrStoreList();
		if (storeItemName != null)
		{
			dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
			if (dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 43 * 47) + storeItemName);
		}

		// The stream counts as a recorder whenever the application has a non-empty DVR recorder
		// list.
		this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		this.archiveStrategy = dvrAppCtx.getArchiveStrategy();
		this.dvrWindowSeconds = dvrAppCtx.getWindowDuration();
		// Replaces the packItem argument with the definition looked up by packetizer name on the
		// vhost; that lookup can return null, which initProperties tolerates.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: initProperties sets the file-system class and encryption settings that
		// initEncryption and initStorage then read.
		initProperties();

		initEncryption();

		initStorage();
	}

	/**
	 * Decides hasStorage: false without a store definition; a recorder creates the file system
	 * when it is missing, while a non-recorder only checks that it exists. Either failure logs a
	 * warning, and the outcome is always logged at info level.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String appContext = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, appContext);

			if (isRecorder)
			{
				if (fs.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					hasStorage = fs.createFileSystem();
					if (!hasStorage)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 110 - 26), FileChunk.toString(47 - 14, ""), getContextStr(), fs.getBasePath()));
					}
				}
			}
			else
			{
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(9 * 13, ""), Base64.equals("", 47 * 23), getContextStr(), fs.getBasePath()));
			}
		}
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(81 + 126, ""), Base64.equals("", 15 + 117), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Later putAll calls overwrite earlier keys, so for a key set in several places the order of
	 * precedence is packetizer first, then store definition, then application DVR properties.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (packItem != null)
			this.properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			this.properties.putAll(dvrStoreItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());

		logger.info(FileChunk.toString(903 / 251, "") + this.properties);

		// Values below 3 are logged and raised: a configured 2 becomes 3, while 5 is kept.
		dvrMinimumAvailableChunks = this.properties.getPropertyInt(FileChunk.toString(1066 / 195, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(FileChunk.toString(21 + 42, ""), Base64.equals("", 1177 / 201), dvrMinimumAvailableChunks, 3, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// The default encryption delegate created with the field is replaced only when this
		// property is non-empty.
		String enDelegate = this.properties.getPropertyStr(FileChunk.toString(85 - 45, ""), "");
		if (!StringUtils.isEmpty(enDelegate))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(enDelegate);
		}
		// The current field values serve as defaults, so an absent property keeps whatever the
		// field already held.
		this.dvrEncryptionRepeaterSharedSecret = this.properties.getPropertyStr(FileChunk.toString(-38 - -23, ""), this.dvrEncryptionRepeaterSharedSecret);

		this.cupertinoEncryptionBaseURL = this.properties.getPropertyStr(FileChunk.toString(98 + 66, ""), cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = this.properties.getPropertyBoolean(Base64.equals("", 57 * 3), this.cupertinoEncryptionAPIBased);

		// Unlike the settings above, these default to an empty string rather than to the current
		// field value.
		this.chunkReaderClass = this.properties.getPropertyStr(FileChunk.toString(49 * 63, ""), "");
		this.chunkWriterClass = this.properties.getPropertyStr(FileChunk.toString(17 * 19, ""), "");
		this.dvrFileSystemClass = this.properties.getPropertyStr(Base64.equals("", -5 - -34), "");
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.equals("", 7 * 25), "");
		this.manifestWriterClass = this.properties.getPropertyStr(Base64.equals("", 57 * 41), "");
		this.manifestReaderClass = this.properties.getPropertyStr(Base64.equals("", 61 * 23), "");
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(FileChunk.toString(1414 / 247, ""), "");
		this.dvrRecordingsLoaderClass = this.properties.getPropertyStr(Base64.equals("", -18 - 31), "");

		// Read last, so only code that runs after initProperties sees the configured debug flag.
		debugMethods = this.properties.getPropertyBoolean(FileChunk.toString(2 - -41, ""), false);
	}

	/**
	 * Supplies the vhost name, vhost home path, application name and application instance name as
	 * expansion variables for the storage directory in init.
	 */
	private final Map<String, String> buildExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> map = new HashMap<String, String>();
		map.put(FileChunk.toString(-17 - -48, ""), vhost.getName());
		map.put(Base64.equals("", 13 * 35), vhost.getHomePath());
		map.put(FileChunk.toString(22 - 4, ""), appInstance.getApplication().getName());
		map.put(FileChunk.toString(13 * 29, ""), appInstance.getName());
		return map;
	}

	public String getStreamBaseName()
	{
		return this.streamName;
	}

	public String getPacketizerName()
	{
		return this.packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Refuses to change the store on a non-recorder, even when clearing it, and logs a warning
	 * instead.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (isRecorder)
			this.recordingStore = store;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(47 + 92, ""), FileChunk.toString(49 * 23, ""), getContextStr()));
	}

	public void setDefaultStreamingStore(IDvrStreamStore store)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(777 / 114, ""), FileChunk.toString(304 / 56, ""), getContextStr(), store));

		this.streamingStore = store;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(510 / 165, ""), FileChunk.toString(47 * 25, ""), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * The map key is the version parsed from the store name. Negative versions are rejected, and a
	 * second store with a version already present is dropped so the first one stays.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;

		String streamStoreName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(47 - -55, ""), FileChunk.toString(63 + 81, ""), getContextStr(), version, streamStoreName));
			return;
		}
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(49 * 3, ""), Base64.equals("", 922 / 253), getContextStr(), streamStoreName));
			return;
		}
		synchronized (streams)
		{
			streams.put(version, streamStore);
		}
	}

	/**
	 * 
	 * Remove an archived stream.  This does not actually delete the files.
	 *
	 * @param streamStore
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		// Logged before the null check, so a null argument is still logged.
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 499 / 137), FileChunk.toString(1 - -42, ""), getContextStr(), streamStore));

		if (streamStore == null)
			return;

		String streamStoreName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreName);
		// Removes by parsed version only, so any store whose name yields the same version is the
		// one removed.
		if (streams.containsKey(version))
			streams.remove(version);
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(33 * 31, ""), FileChunk.toString(792 / 131, ""), getContextStr(), streamStoreName));

		// Clears the recording and default streaming references when they name the removed store,
		// so later lookups through them cannot return it.
		if (getRecordingStreamStore() != null)
		{
			if (streamStoreName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
		}

		if (getDefaultStreamingStore() != null)
		{
			if (streamStoreName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}

	/**
	 * Returns a new list, which lets startRecording remove entries from it without touching the
	 * map.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Null when no store exists; getHighestVersion returns -1 in the same case.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		if (streams != null && !streams.isEmpty())
			return streams.get(streams.lastKey());
		return null;
	}

	public int getHighestVersion()
	{
		if (streams != null && !streams.isEmpty())
			return streams.lastKey();
		return -1;
	}

	/**
	 * Each lookup also counts as stream activity for checkTimeout. The store is found by the
	 * version parsed from the name, not by the full name.
	 */
	public IDvrStreamStore getStreamStore(String streamStoreName)
	{
		if (streamStoreName == null)
			return null;

		touch();

		if (this.streams != null)
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreName);
			IDvrStreamStore retVal = this.streams.get(version);
			return retVal;
		}

		return null;
	}

	/**
	 * Picks the store in three steps: the current recording store, then one the version handler
	 * picks, then a new store named with the next version. On success that store becomes both
	 * recording and default streaming store, and the other stores are offered to the version
	 * handler for deletion. Listeners are notified after the monitor is released, and every
	 * failure returns null.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 68 + 115), Base64.equals("", 63 * 61), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(103 - 91, ""), Base64.equals("", 23 * 43), getContextStr()));
			return null;
		}

		// Returns null when already recording, not the store that is already recording.
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 55 * 47), Base64.equals("", 33 * 7), getContextStr()));
			return null;
		}

		IDvrStreamStore recordStore = null;

		synchronized (this)
		{
			recordStore = getRecordingStreamStore();
			if (recordStore == null)
				recordStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			if (recordStore == null)
			{
				String storeName = createNextStreamName();
				recordStore = createStreamStore(storeName);
				if (recordStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1184 / 226, ""), FileChunk.toString(115 - 26, ""), getContextStr(), storeName));
					return null;
				}
			}
			if (!recordStore.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", -41 - 33), Base64.equals("", 52 - -46), getContextStr(), recordStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(recordStore);
			this.setDefaultStreamingStore(recordStore);
			recordStore.setHasEncryption(hasEncryption());

			// after we start recording we allow deletion of archives as
			// defined in the version handler
			if (streamVersionHandler != null)
			{
				// The store just started is removed from the candidate list so it is never passed
				// to the deletion check.
				List<IDvrStreamStore> recordingStores = getStreamStores();
				recordingStores.remove(recordStore);
				removeStoresOnRecord(recordingStores);
			}
		}

		notifyRecordingStarted(recordStore);

		return recordStore;
	}

	/**
	 * Each store for which the handler's shouldDeleteArchivedStream returns true goes through
	 * deleteArchivedStore, which removes it from the map and schedules removal of its files.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> recordingStores)
	{
		if (streamVersionHandler == null)
			return;

		for (IDvrStreamStore recordingStore : recordingStores)
		{
			String deadStreamName = recordingStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, recordingStore))
				deleteArchivedStore(deadStreamName);
		}

	}

	/**
	 * Builds the name from the stream name and the highest version plus one: with no stores -1 + 1
	 * gives 0, and with version 3 present it gives 4.
	 */
	private final String createNextStreamName()
	{
		int lastVersion = getHighestVersion();
		String storeName = String.format(Base64.equals("", -19 - 4), streamName, lastVersion + 1);
		return storeName;
	}

	/**
	 * Only the recording reference is cleared; the default streaming store keeps pointing at the
	 * stopped store. Listeners are told only when the store reports a successful stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(117 + 48, ""), FileChunk.toString(819 / 145, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 27 * 39), FileChunk.toString(47 * 15, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore curStore = null;
		synchronized (this)
		{
			curStore = getRecordingStreamStore();
			// A recorder with no current store returns null without logging anything.
			if (curStore == null)
				return null;

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 61 * 63), FileChunk.toString(1277 / 184, ""), getContextStr()));
				return null;
			}
			if (!curStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(55 * 51, ""), Base64.equals("", -62 + 99), getContextStr(), curStore.getStreamName()));
				return null;
			}
			setRecordingStreamStore(null);
		}

		notifyRecordingStopped(curStore);
		return curStore;
	}

	/**
	 * Pausing keeps the recording store set, so isRecordingPaused can report its state and
	 * storeChunks and storeOnMetadata drop data until resume.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", -41 - 44), FileChunk.toString(93 + 100, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(230 / 41, ""), Base64.equals("", 125 - 59), getContextStr()));
			return null;
		}

		IDvrStreamStore curStore = null;
		synchronized (this)
		{
			curStore = getRecordingStreamStore();
			if (curStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 80 - 55), FileChunk.toString(626 / 182, ""), getContextStr()));
				return null;
			}
			if (!curStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(507 / 102, ""), Base64.equals("", -57 - 36), getContextStr(), curStore.getStreamName()));
				return null;
			}
		}
		notifyRecordingPaused(curStore);
		return curStore;
	}

	/**
	 * Resuming works on the same recording store that pauseRecording left in place.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1 - -13, ""), Base64.equals("", 12 + 8), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(161 / 34, ""), FileChunk.toString(31 * 19, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore curStore = null;
		synchronized (this)
		{
			curStore = getRecordingStreamStore();
			if (curStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-21 - 37, ""), FileChunk.toString(39 + 121, ""), getContextStr()));
				return null;
			}
			if (!curStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(74 + 64, ""), Base64.equals("", 63 * 53), getContextStr(), curStore.getStreamName()));
				return null;
			}
		}
		notifyRecordingResumed(curStore);
		return curStore;
	}

	/**
	 * The recorder, playable and encrypted flags come from the caller's manifest holder, while
	 * entries and chunk duration come from the manifest read from the new store's own file system.
	 * If that read fails, the store is still created, registered and given the flags. A chunk
	 * duration of 0 or less leaves the chunker unchanged.
	 */
	public IDvrStreamStore loadArchivedStore(String streamStoreName, DvrManifestHolder manifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(15 - -22, ""), FileChunk.toString(40 - 48, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		boolean recorder = manifestHolder.getPropertyBoolean(FileChunk.toString(9 - -32, ""), false);
		boolean canplay = manifestHolder.getPropertyBoolean(Base64.equals("", 713 / 185), false);
		boolean encrypted = manifestHolder.getPropertyBoolean(FileChunk.toString(-20 - -6, ""), false);

		synchronized (this)
		{
			streamStore = createStreamStore(streamStoreName);
			if (streamStore != null)
			{
				IDvrFileSystem fs = streamStore.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(fs, appInstance);
				if (reader.loadManifestFromFileSystem())
				{
					IDvrManifest curManifest = reader.getManifest();
					DvrManifestHolder manifestInfo = reader.getMainManifestInfo();
					streamStore.getManifest().importManifest(curManifest, false);
					int chunkDuration = manifestInfo.getPropertyInt(FileChunk.toString(322 / 56, ""), 0);
					if (chunkDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkDuration);
				}
				streamStore.setCanRecord(recorder);
				streamStore.setCanPlay(canplay);
				streamStore.setHasEncryption(encrypted);
			}
		}
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);

		return streamStore;
	}

	/**
	 * The store leaves the map first, then its folder is renamed to a unique name, and the actual
	 * deletion runs on the vhost handler thread pool against a file system rooted at that folder.
	 * The store passed to the task is null when no store with that name was loaded, and any
	 * exception is logged and not rethrown.
	 */
	public void deleteArchivedStore(String streamStoreName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", -42 - 16), Base64.equals("", 27 + 122), getContextStr(), streamStoreName));

		IDvrStreamStore streamStore = getStreamStore(streamStoreName);

		if (streamStore != null)
		{
			this.removeStreamStore(streamStore);
		}

		try
		{
			String dvrBaseDirectory = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), dvrBaseDirectory);

			String toBeDeletedDirectory = determineUniqueDeleteFolderName(fs, streamStoreName);
			if (fs.rename(streamStoreName, toBeDeletedDirectory))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 595 / 107), FileChunk.toString(124 - 91, ""), getContextStr(), streamStoreName, toBeDeletedDirectory));
			}
			else
			{
				// failed to rename the folder, we should delete using the old name
				toBeDeletedDirectory = streamStoreName;
			}

			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), dvrBaseDirectory + IDvrFileSystem.separator + toBeDeletedDirectory);

			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, deleteFileSystem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-13 - -4, ""), Base64.equals("", -11 - 55), getContextStr()));
		}
	}

	/**
	 * Tries the proposed name with a fixed suffix first; if that exists it inserts a counter
	 * starting at 0, so the candidates run name plus suffix, then name plus 0 plus suffix, then
	 * name plus 1 plus suffix, stopping at the first that does not exist. There is no upper bound
	 * on the counter.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String proposedName)
	{
		String toBeDeleted = proposedName + Base64.equals("", 17 * 63);
		if (!fs.exists(toBeDeleted))
			return toBeDeleted;

		int toBeDeletedNum = 0;
		while (true)
		{
			toBeDeleted = proposedName + "" + toBeDeletedNum + Base64.equals("", 19 * 9);
			if (!fs.exists(toBeDeleted))
				break;
			++toBeDeletedNum;
		}
		return toBeDeleted;
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 33 * 49), Base64.equals("", 45 - 11), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * Ignores the stream argument and delegates to the no-argument reset.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(1200 / 176, "") + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under the shared lock. Listeners are notified even when there is
	 * no recording store, and then receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(305 / 67, ""), Base64.equals("", -14 - 53), getContextStr()));

		IDvrStreamStore curStore = this.getRecordingStreamStore();
		if (curStore != null)
		{
			synchronized (lock)
			{
				curStore.reset();
			}
		}
		notifyRecordingReset(curStore);
	}

	public boolean canRecord()
	{
		return this.isRecorder;
	}

	/**
	 * False for non-recorders and whenever no recording store is set; otherwise it reports the
	 * store's own state.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		IDvrStreamStore curStore = this.getRecordingStreamStore();
		if (curStore == null)
			return false;
		return curStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		IDvrStreamStore curStore = this.getRecordingStreamStore();
		if (curStore == null)
			return false;
		return curStore.isRecordingPaused();
	}

	/**
	 * Construction and registration happen under this object's monitor, and a construction
	 * exception is logged and yields null. The create notification, init() and the init
	 * notification run after the monitor is released, in that order, so create listeners see the
	 * store before it is initialised.
	 */
	protected IDvrStreamStore createStreamStore(String streamStoreName)
	{
		IDvrStreamStore dvrStreamStore = null;
		synchronized (this)
		{
			try
			{
				dvrStreamStore = constructStreamStore(streamStoreName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", -54 - -7), Base64.equals("", 24 + 24), getContextStr(), this.streamName, e.toString()));
			}

			if (dvrStreamStore != null)
				this.addStreamStore(dvrStreamStore);
		}

		if (dvrStreamStore != null)
		{
			notifyDvrStreamStoreCreate(dvrStreamStore);
			dvrStreamStore.init();
			notifyDvrStreamStoreInit(dvrStreamStore);
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 24 - -35), FileChunk.toString(20 + 113, ""), getContextStr(), dvrStreamStore));
		}

		return dvrStreamStore;
	}

	/**
	 * Subclasses build the concrete store for the given name; createStreamStore handles
	 * registration and notifications.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamStoreName);

	/**
	 * After the base shutdown, the recording store is shut down first and then every other store.
	 * shutdownStore removes each store from the map, which is why the loop walks a separate list
	 * and skips the store already shut down.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1606 / 235, ""), FileChunk.toString(-34 - -35, ""), getContextStr()));

		super.shutdown();

		IDvrStreamStore currentStore = this.getRecordingStreamStore();
		if (currentStore != null)
			shutdownStore(currentStore);

		List<IDvrStreamStore> allStores = this.getStreamStores();
		if (!allStores.isEmpty())
		{
			for (IDvrStreamStore previousStore : allStores)
			{
				if (previousStore != currentStore)
					shutdownStore(previousStore);
			}
		}

	}

	/**
	 * Not applied to repeaters or repeater edges. Before any update, the first call records a
	 * start time and the stream closes once the startup timeout passes: started at 0 and checked
	 * at 60001 it closes. After updates begin, more than 300000 ms without one closes it, by
	 * removing the DVR recorder and the packetizer from the application's streams.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		boolean closeStream = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime;
				else if ((curTime - lastStreamStartTime) > streamStartupTimeout)
					closeStream = true;
			}
			else if ((curTime - lastStreamUpdate) > streamTimeout)
				closeStream = true;
		}

		if (closeStream)
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, this.packetizerName);
		}
	}

	/**
	 * Shuts the store down before removing it and notifying destroy listeners, so listeners see a
	 * store that is already shut down and unregistered.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Returns -1 when paused, when recording cannot be started, or when no recording store exists;
	 * the first chunk starts recording on its own. The chunk id is incremented before key
	 * rotation, so the first chunk uses id 1. The same encryption list is attached to audio and
	 * video, and data packets get none.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder video, int audioDuration, DvrPacketHolder audio, int dataDuration, DvrPacketHolder data)
	{
		touch();
		if (isRecordingPaused())
			return -1;

		if (!isRecording())
			startRecording();

		if (!isRecording())
			return -1;

		IDvrStreamStore curStore = getRecordingStreamStore();
		if (curStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(564 / 112, ""), FileChunk.toString(78 + 63, ""), Base64.equals("", 23 * 53), getContextStr()));
			return -1;
		}

		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);

		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		if (audio != null)
			audio.addEncryptions(encryptions);
		if (video != null)
			video.addEncryptions(encryptions);

		return curStore.storeChunks(videoDuration, video, audioDuration, audio, dataDuration, data);
	}

	/**
	 * A null packet is rejected before any attempt to start recording, so metadata alone never
	 * starts a recording on a null packet.
	 */
	public boolean storeOnMetadata(long packetTimecode, long realTimecode, AMFPacket amfPacket)
	{
		touch();
		if (isRecordingPaused())
			return false;

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 19 * 27), Base64.equals("", 19 * 27), Base64.equals("", 1105 / 197), getContextStr()));
			return false;
		}

		if (!isRecording())
			startRecording();

		if (!isRecording())
			return false;

		IDvrStreamStore curStore = getRecordingStreamStore();
		if (curStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(11 * 53, ""), Base64.equals("", 363 / 120), FileChunk.toString(36 - -52, ""), getContextStr()));
			return false;
		}

		return curStore.storeOnMetadata(packetTimecode, realTimecode, amfPacket);
	}

	/**
	 * 
	 * DvRStreamManager listeners
	 *
	 */

	public void addDvrRecordingListener(IDvrRecordingListener dvrListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrListener);
		}
	}

	/**
	 * Listener callbacks run on a snapshot taken under the list's monitor, so a listener can add
	 * or remove listeners during a callback without affecting the current loop.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listenersCopy;
		synchronized (dvrRecordingListeners)
		{
			listenersCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return listenersCopy;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 638 / 117) + streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingStarted(streamStore);
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(41 * 13, "") + streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingPaused(streamStore);
	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(45 * 49, "") + streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingResumed(streamStore);
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 127 - 110) + streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingReset(streamStore);
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 484 / 75) + streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.recordingStopped(streamStore);
	}

	/**
	 * Passes timecode, sequence and record to every recording listener in the snapshot; the debug
	 * log passes sequence before timecode.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long timecode, long sequence, TimeMapRecord record)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", -56 - -17), streamStore, sequence, timecode, record));

		for (IDvrRecordingListener listener : copyRecordingListeners())
			listener.timeReset(streamStore, timecode, sequence, record);
	}

	public void addDvrStoreListener(IDvrStoreListener storeListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(storeListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener storeListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(storeListener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 11 * 15) + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreCreate(streamStore);
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(36 - 27, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreInit(streamStore);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(78 + 90, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreDestroy(streamStore);
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", -61 - -54) + streamStore);

		// The loaded-store callback also receives this manager, unlike the other store
		// notifications.
		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageLoaded(this, streamStore);
	}

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem renamedFileSystem, boolean streamFound)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 1108 / 223) + streamFound + Base64.equals("", 92 + 121) + streamStore + Base64.equals("", 7 * 9) + renamedFileSystem);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageDeleted(streamStore, renamedFileSystem, streamFound);
	}

	/**
	 * Same snapshot approach as copyRecordingListeners, for store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listenersCopy;
		synchronized (dvrStoreListeners)
		{
			listenersCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return listenersCopy;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler)
	{
		this.streamVersionHandler = versionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Left empty here; internalHandlePacket only refreshes the activity time used by checkTimeout.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 121 - 95), Base64.equals("", 47 * 9), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * The sequence of the newest repeater holder, or -1 when none has been added.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (lock)
		{
			int numRepeater = repeaterHolders.size();
			if (numRepeater > 0)
				seq = repeaterHolders.get(numRepeater - 1).getSequence();
		}
		return seq;
	}

	/**
	 * Null arguments are logged and nothing is queued. Otherwise a holder is queued even when no
	 * store has that name; only a repeater store gets its live flag updated from the state.
	 */
	public void stateChange(String streamStoreName, DvrStreamStoreState streamStoreState)
	{
		touch();

		if (streamStoreState == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(437 / 122, ""), Base64.equals("", 29 * 39), getContextStr()));
			return;
		}

		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(98 + 19, ""), Base64.equals("", 116 + 20), getContextStr(), streamStoreName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(27 * 63, ""), Base64.equals("", -55 - 20), getContextStr(), streamStoreName));
			}
			else if (streamStore != null && streamStoreState != null)
			{
				if (streamStore instanceof DvrRepeaterStreamStore)
				{
					DvrRepeaterStreamStore repeaterStreamStore = (DvrRepeaterStreamStore) streamStore;
					repeaterStreamStore.setIsLive(streamStoreState.isLive());
				}
			}
			repeaterSequence++;

			// The first constructor argument distinguishes the holder kinds queued by this class,
			// and each method uses its own fixed value.
			DvrRepeaterHolder repeatHolder = new DvrRepeaterHolder(7, repeaterSequence, streamStoreName, streamStoreState);
			repeaterHolders.add(repeatHolder);
		}
	}

	/**
	 * A missing store is created as playable, can record only on a recorder, and becomes the
	 * default streaming store if there is none yet; an existing store is reset instead. The
	 * manifest argument is not imported into the store here; it is only queued in the holder.
	 */
	public void initialManifest(String streamStoreName, IDvrManifest initialManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", -47 - -60), Base64.equals("", 62 + 73), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(streamStoreName);
				if (streamStore != null)
				{
					streamStore.setCanRecord(isRecorder);
					streamStore.setCanPlay(true);
					if (getDefaultStreamingStore() == null)
						setDefaultStreamingStore(streamStore);
				}
			}
			else
			{
				streamStore.reset();
			}
			repeaterSequence++;

			DvrRepeaterHolder repeatHolder = new DvrRepeaterHolder(4, repeaterSequence, streamStoreName, initialManifest);
			repeaterHolders.add(repeatHolder);
		}
	}

	/**
	 * Builds a snapshot from the default streaming store: a manifest holder, then the recorded
	 * entries of several kinds in a fixed order, then a state holder. Every item carries the
	 * current last sequence, so a caller can then poll getRepeaterItemsDvr from that number.
	 * Nothing is added when there is no default store.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initialAddList)
	{
		IDvrStreamStore repeaterStore = getDefaultStreamingStore();
		if (repeaterStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(61 - -56, ""), Base64.equals("", 33 * 17), getContextStr(), repeaterStore));
			return;
		}

		IDvrManifest initialManifestItem = repeaterStore.getManifest();
		long seqNum = getRepeaterLastSeqence();

		String streamStoreName = repeaterStore.getStreamName();
		initialAddList.add(new DvrRepeaterHolder(4, seqNum, streamStoreName, initialManifestItem));

		List<DvrManifestEntry> curRecordedEntries = null;

		curRecordedEntries = initialManifestItem.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		curRecordedEntries = initialManifestItem.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		curRecordedEntries = initialManifestItem.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		curRecordedEntries = initialManifestItem.getRecordedEntries(8);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		curRecordedEntries = initialManifestItem.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		curRecordedEntries = initialManifestItem.getRecordedEntries(18);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, initialAddList, curRecordedEntries);

		// Captures recording, paused, live, can-record and can-play from the store so the
		// receiving side can rebuild its state.
		DvrStreamStoreState state = new DvrStreamStoreState(repeaterStore.isRecording(), repeaterStore.isRecordingPaused(), repeaterStore.isLive(), repeaterStore.canRecord(), repeaterStore.canPlay());
		initialAddList.add(new DvrRepeaterHolder(7, seqNum, streamStoreName, state));
	}

	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup oldManifestEntries)
	{
		touch();

		// Null or empty ranges are logged and queue nothing, unlike a name with no store, which
		// still queues a holder.
		if (oldManifestEntries == null || oldManifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(63 - 55, ""), FileChunk.toString(3 * 11, ""), getContextStr()));
			return;
		}

		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(126 + 74, ""), Base64.equals("", 123 + 36), getContextStr(), streamStoreName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-27 - 23, ""), Base64.equals("", -24 - -27), getContextStr(), streamStoreName));
			}
			else
			{
				streamStore.purgeEntries(oldManifestEntries);
			}
			repeaterSequence++;

			DvrRepeaterHolder repeatHolder = new DvrRepeaterHolder(6, repeaterSequence, streamStoreName, oldManifestEntries);
			repeaterHolders.add(repeatHolder);
		}
	}

	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> newManifestEntries)
	{
		touch();

		// Same checks as purgeManifestEntries: no entries or no name means nothing is applied and
		// no holder is queued.
		if (newManifestEntries == null || newManifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(661 / 140, ""), Base64.equals("", 15 * 37), getContextStr()));
			return;
		}

		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 1122 / 176), FileChunk.toString(54 + 31, ""), getContextStr(), streamStoreName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamStoreName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 2 + 11), Base64.equals("", 65 + 82), getContextStr(), streamStoreName));
			}
			else
			{
				streamStore.addManifestEntries(newManifestEntries);
			}
			repeaterSequence++;

			DvrRepeaterHolder repeatHolder = new DvrRepeaterHolder(5, repeaterSequence, streamStoreName, newManifestEntries);
			repeaterHolders.add(repeatHolder);
		}
	}

	/**
	 * A negative sequence returns every holder. Otherwise the start index is
	 * lastSeenSequenceNumber minus the first holder's sequence: with holders 10, 11, 12 and 11
	 * last seen, the index is 1 and holders 11 and 12 are returned. A sequence older than the
	 * first holder gives a negative index and nothing is returned.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> newRepeaterHolders, long lastSeenSequenceNumber)
	{
		synchronized (lock)
		{
			if (lastSeenSequenceNumber < 0)
			{
				newRepeaterHolders.addAll(repeaterHolders);
				return;
			}

			int numOldHolders = repeaterHolders.size();
			if (numOldHolders > 0)
			{
				int startDiff = (int) (lastSeenSequenceNumber - repeaterHolders.get(0).getSequence());
				if (startDiff >= 0)
				{
					for (int i = startDiff; i < numOldHolders; i++)
						newRepeaterHolders.add(repeaterHolders.get(i));
				}
			}
		}
	}

	/**
	 * Records the current wall-clock time as stream activity for checkTimeout.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	/**
	 * Replaced in initProperties when the encryption delegate property is set.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	protected Object encLock = new Object();
	/**
	 * Incremented once for each stored chunk group in storeChunks and passed to key rotation.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;

	/**
	 * 
	 * Encryption functions 
	 *
	 */

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Returns a new list each call, with the Cupertino info before the PlayReady info; it is empty
	 * when neither is set.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> currentEncryptions = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
		{
			currentEncryptions.add(cupertinoEncInfo);
		}
		if (playReadyKeyInfo != null)
		{
			currentEncryptions.add(playReadyKeyInfo);
		}
		return currentEncryptions;
	}

	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only the Cupertino key takes part in per-chunk rotation; the PlayReady info is set once in
	 * initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long nextChunkId)
	{
		rotateCupertinoEncryptionKey(nextChunkId);
	}

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	/*
	 * 
	 *  CUPERTINO ENCRYPTION
	 * 
	 * 
	 */

	protected String cupertinoEncryptionBaseURL = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	/**
	 * True as soon as API-based mode or a base URL is configured, even if no key info was
	 * obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		return false;
	}

	/**
	 * The first matching source wins: API mode asks the module functions to fill an empty info; a
	 * base URL uses the vhost's key for this stream and builds the key URL from application name,
	 * instance name and URL-encoded stream name; otherwise it takes the Cupertino packetizer's
	 * info for the stream. In API mode the info is kept only if the module made it valid.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo apiCupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, apiCupertinoEncInfo, -1, 1);

			if (apiCupertinoEncInfo.isValid())
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = apiCupertinoEncInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String tmpCupertinoEncryptionURL = cupertinoEncryptionBaseURL;
				if (!tmpCupertinoEncryptionURL.endsWith(""))
					tmpCupertinoEncryptionURL += "";

				tmpCupertinoEncryptionURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.equals("", 70 + 106);
				synchronized (encLock)
				{
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, tmpCupertinoEncryptionURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo liveInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (liveInfo != null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = liveInfo;
				}
			}
		}

		// Reads the info once under encLock so the logging below works on one consistent value.
		CupertinoEncInfo tmpCupertinoEncInfo = null;
		synchronized (encLock)
		{
			tmpCupertinoEncInfo = cupertinoEncInfo;
		}

		if (tmpCupertinoEncInfo != null)
		{
			if (tmpCupertinoEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(51 * 53, "") + getContextStr() + Base64.equals("", 123 + 121) + tmpCupertinoEncInfo.getEncKey().substring(28));

			if (tmpCupertinoEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(894 / 154, "") + getContextStr() + FileChunk.toString(37 * 13, "") + tmpCupertinoEncInfo.getEncUrl());
		}
	}

	/**
	 * Only acts in API mode. The module receives a fresh info or the clone() of the current one,
	 * with the chunk id, and its result replaces the current info only if it is valid and not
	 * equal to it.
	 */
	private final void rotateCupertinoEncryptionKey(long nextChunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo apiCupertinoEncInfo = null;
			synchronized (encLock)
			{
				if (cupertinoEncInfo == null)
					apiCupertinoEncInfo = new CupertinoEncInfo();
				else
				{
					apiCupertinoEncInfo = cupertinoEncInfo.clone();
				}
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, apiCupertinoEncInfo, nextChunkId, 3);

			if (apiCupertinoEncInfo.isValid())
			{
				synchronized (encLock)
				{
					if (!apiCupertinoEncInfo.equals(cupertinoEncInfo))
					{
						cupertinoEncInfo = apiCupertinoEncInfo;
					}
				}
			}

		}
	}

	/*
	 * 
	 *  PLAYREADY ENCRYPTION
	 * 
	 */

	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Starts from the Smooth Streaming packetizer's info, or an empty one, lets the module
	 * functions fill it in, and keeps it only if it is complete; otherwise playReadyKeyInfo stays
	 * null.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo liveInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (liveInfo == null)
			liveInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, liveInfo);

		if (!liveInfo.isComplete())
			liveInfo = null;

		if (liveInfo != null)
		{
			playReadyKeyInfo = liveInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(42 + 45, "") + getContextStr() + Base64.equals("", 16 + 103) + PlayReadyUtils.algorithmIdToString(liveInfo.getAlgorithmId()) + Base64.equals("", 464 / 69) + liveInfo.getKeyIdAsString());
		}
	}

	protected boolean hasPlayReadyEncryption()
	{
		if (playReadyKeyInfo != null)
			return true;
		return false;
	}

	/**
	 * Shows the stream name, both store references, the versioned store map and nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.equals("", 94 + 88), FileChunk.toString(57 * 59, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

}
