/*
 * Records the audio, video and data chunks of one stream into DVR storage and reads them back for
 * playback. init() loads the tunables from the stream manager's properties, then has the subclass
 * set up storage and purging, and builds the memory cache, packet converter, chunker and manifest.
 * Last it seeds the time mapper from the latest DVR time already in the manifest. storeChunks
 * validates each group of packet holders and maps their packet timecodes to DVR time, re-anchoring
 * the mapping when timecodes jump. It writes each chunk into a container chosen by DVR time and
 * passes the resulting manifest entries to the stream manager. Reads go from the memory cache to
 * the subclass store and then to a repeater origin, and most state changes run while holding the
 * instance lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Base class for concrete implementations of {@link IDvrStreamStore} 
 * 
 * {@link #init()} creates the following:
 * <ul>
 * <li>An {@link IDvrChunkMemoryCache} instance</li>
 * <li>A {@link DvrTimeMapper} instance</li>
 * <li>A {@link IDvrChunker} instance</li>
 * <li>A {@link IDvrPacketConverter} instance</li>
 * <li>A {@link IDvrPurgeController} instance</li>
 * <li>A {@link IDvrManifest} instance</li>
 * </ul>
 * 
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	/**
	 * Class handed to WMSLoggerFactory by every log call in this class.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

	// Initialized during init()
	/**
	 * Manages the mapping from packet timecodes to DVR time
	 */
	private DvrTimeMapper timeMapper;
	
	/**
	 * Set by initPacketConverter; when it is null the store methods create no chunk and return
	 * after logging a warning.
	 */
	protected IDvrPacketConverter packetConverter;
	
	// Maximum difference between audio and video packet timecodes before a chunk is rejected
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound on a single audio or video chunk duration; a larger value rejects the whole
	 * storeChunks call, so no track of that group is stored.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	
	// log invalid AV chunks encountered during store operation
	// 0 indicates to capture an unlimited amount
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Limit on detailed invalid-chunk dumps; compared against numInvalidChunksLogged, which only
	 * grows and is never reset in this class.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	

	// Difference between the expected and the actual packet timecode that makes the timeMapper reset due to discontinuity
	protected int packetDeltaToTriggerTimeReset = 200;
	
	// Time in ms between packet timecode and the expected time to declare it should be notified via DvrManager
	protected int packetDeltaToNotify = 200;
	
	// Overall Properties
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Key under which the stream manager tracks this store in state changes and manifest updates.
	 */
	protected String streamName;
	/**
	 * Built by the subclass's createManifest during init; most accessors and the store methods
	 * dereference it directly, so they need init to have completed.
	 */
	protected IDvrManifest manifest;


	/**
	 * Passed to the chunker to group chunk files into containers by DVR time; initProperties
	 * replaces the default with the configured value before the chunker is built.
	 */
	protected int chunkGroupingSeconds = 600;
	
	/**
	 * Starting value only; initProperties overwrites it with the configured value, or an empty
	 * string when none is set, before initChunkCaching reads it.
	 */
	protected String chunkMemoryCacheClass = FileChunk.toString(1146 / 220, "");
	protected String purgeControlClass = Base64.equals("", -39 - 19);
	
	/**
	 * Supplied by the subclass in initPurgeController; changeCurrentTime skips all work while it
	 * is null.
	 */
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	/**
	 * Used by createChunkArtifact to test for, create and size containers and chunk files, so it
	 * must exist before the first chunk is stored.
	 */
	protected IDvrFileSystem fileSystem;
	

	protected IDvrManifestPersister manifestWriter;
	/**
	 * Read from properties during initProperties; an empty string when not configured.
	 */
	protected String manifestPersisterClass;
	

	// Internal State
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	/**
	 * Set together with isLive by startRecording and cleared with isLive and isRecordingPaused by
	 * stopRecording; setCanRecord is refused while it is true.
	 */
	protected boolean isRecording = false;
	protected boolean isLive = false;
	
	
	/**
	 * Prefix for every log line, built in init from the manager's context and the stream name;
	 * empty until init runs.
	 */
	protected String contextString = "";
	/**
	 * Guarded by its own monitor rather than the instance lock, so listeners can be added or
	 * removed while a store operation holds the instance lock.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Packet timecode the next video chunk should start at, or -1 before the first chunk, which
	 * forces a time reset. Example: a chunk at 10000 lasting 2000 sets 12000; a next start of
	 * 12150 differs by 150, under the default 200, so no reset.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;


	/**
	 * Created by the factory in initChunkCaching; every use checks for null, so a store without a
	 * cache still works, reading only from storage.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;


	/**
	 * Origin consulted by retrieveChunkFromRepeater; taken from the application context, falling
	 * back to the application instance.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Once set, the two repeater-failure warnings are not logged again by this store, so a missing
	 * origin produces one warning rather than one per read.
	 */
	private boolean repeaterWarningLogged = false;
	
	/**
	 * Only stores the manager and name; init must be called before any recording, reading or flag
	 * changes.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		this.dvrManager = dvrManager;

		this.streamName = streamName;
	}


	/**
	 * The setup order matters: later steps use fields that earlier steps fill in, as the inline
	 * notes below trace.
	 */
	public void init() {
		synchronized(this) {

			// Built first so the log messages of every later step carry the stream's context.
			contextString = dvrManager.getContextStr() + "" + streamName;
			
			
			recordEvent(Base64.equals("", 51 + 117));

			// Must come first: it sets chunkGroupingSeconds and chunkMemoryCacheClass, which the
			// chunker and initChunkCaching read.
			initProperties();
			
			// Storage comes up before caching and the manifest, so containers and files can be
			// reached once chunks arrive.
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			
			initPurgeController();
			
			// Uses the grouping value that initProperties just loaded.
			chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
			
			// The manifest has to exist before the time mapper is seeded, since
			// getNextDvrTimeFromManifest reads it and yields 0 when it is null.
			createManifest();
			
			// init timeMapper with next starting time from manifest
			long nextDvrTime = this.getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}
		
	}

	/**
	 * Subclass hook that init calls after initProperties, so configured values are available to
	 * it.
	 */
	protected abstract void initializeStorageSystem();

	
	/**
	 * Subclass hook that init calls after the cache and converter exist; the purgeController it
	 * provides receives the store's current DVR time through changeCurrentTime.
	 */
	protected abstract void initPurgeController();
	
	
	/**
	 * Default converter turning packet holders and metadata packets into DvrChunk objects;
	 * subclasses may override to supply another.
	 */
	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
		
	}


	/**
	 * The factory receives the class name loaded by initProperties, which is an empty string when
	 * nothing is configured.
	 */
	protected void initChunkCaching() {
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	

	/**
	 * Copies the manager's properties into this store's own set, then reads each tunable with its
	 * built-in default, so a missing key keeps the same value as the field initializer.
	 */
	protected void initProperties() {

		String propKey = null;
		DvrApplicationContext dvrContext = getApplicationContext();

		if (dvrManager != null)
			properties.putAll(dvrManager.getProperties());
		
		propKey = Base64.equals("", 84 + 106);
		// Falls back to 600 when the key is missing.
		this.chunkGroupingSeconds = properties.getPropertyInt(propKey, 600);
		
		propKey = FileChunk.toString(224 / 65, "");
		this.allowableAVPacketDelta = properties.getPropertyInt(propKey, 2000);
		
		propKey = FileChunk.toString(54 - -58, "");
		this.allowableMaximumChunkDuration = properties.getPropertyInt(propKey, 120000);
		
		propKey = Base64.equals("", 280 / 48);
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(propKey, 200);
		
		propKey = FileChunk.toString(39 * 11, "");
		this.packetDeltaToNotify = properties.getPropertyInt(propKey, 200);

		
		propKey = FileChunk.toString(375 / 66, "");
		this.maxInvalidChunksLogged = properties.getPropertyInt(propKey, 10);
		
		propKey = Base64.equals("", 298 / 78);
		// The current field value, false by default, serves as the fallback, so an absent key
		// leaves detailed logging off.
		this.logInvalidChunkDetails = properties.getPropertyBoolean(propKey, this.logInvalidChunkDetails);
		
		// The application context's origin wins; only a null or empty value falls back to the
		// application instance's repeater origin URL.
		this.repeaterChunkOriginUrl = dvrContext.getRepeaterChunkOriginUrl();
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals("")) {
			this.repeaterChunkOriginUrl  = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}
		
		// Overwrites the field even when the key is missing, leaving an empty string for the cache
		// factory.
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.equals("", 53 * 11), "");
		
		
		propKey = Base64.equals("", -44 - -64);
		this.manifestPersisterClass = properties.getPropertyStr(propKey, "");	
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Logged unconditionally at info so the chosen repeater origin is always visible.
		logger.info(String.format(FileChunk.toString(34 - 8, ""), Base64.equals("", 49 * 49), getContextStr(), this.repeaterChunkOriginUrl));
		
		
		// The message list is built only when info logging is on, avoiding the formatting cost
		// otherwise.
		if (logger.isInfoEnabled()) {
			List<String> loggerMessages = new ArrayList<String>();
			loggerMessages.add(String.format(Base64.equals("", 38 - 12), Base64.equals("", 204 / 58), this.chunkGroupingSeconds));				
			loggerMessages.add(String.format(Base64.equals("", 1196 / 195), Base64.equals("", 55 * 15), this.allowableAVPacketDelta));
			loggerMessages.add(String.format(Base64.equals("", 221 / 37), Base64.equals("", 18 - -28), this.packetDeltaToTriggerTimeReset));
			loggerMessages.add(String.format(FileChunk.toString(63 * 35, ""), Base64.equals("", 247 / 76), this.packetDeltaToNotify));
			logger.info(String.format(Base64.equals("", 2 - -26), Base64.equals("", 49 - 8), getContextStr(), loggerMessages));										
		}
	}


	/**
	 * Without an application instance a context constructed with null is used, so initProperties
	 * always has an object to ask for the repeater origin.
	 */
	private final DvrApplicationContext getApplicationContext() {
		DvrApplicationContext dvrContext;
		
		IApplicationInstance instance = getAppInstance();
		if (instance == null) {
			dvrContext = new DvrApplicationContext(null);
		} else {
			dvrContext = instance.getDvrApplicationContext();
		}
		return dvrContext;
	}

	
	// Override in concrete class to perform custom shutdown activities
	// does nothing on base
	public void shutdown() {
	}
	
	/**
	 * Returns the larger of the DVR times held by manifest channels 8 and 9, or 0 when the
	 * manifest or both channels are absent. Example: channel 8 at 60000 and channel 9 at 59800
	 * give 60000, so new data starts after the further-advanced channel.
	 */
	protected long getNextDvrTimeFromManifest() {
		long nextDVRTime = 0;
		long nextAudioDVRTime = 0;
		long nextVideoDVRTime = 0;
		
		if (manifest != null) {
			DvrChannelManifest channelManifest;
			
			channelManifest = manifest.getManifestChannel(8);
			if (channelManifest != null) {
				nextAudioDVRTime = channelManifest.getDvrTime();
			}
			channelManifest = manifest.getManifestChannel(9);
			if (channelManifest != null) {
				nextVideoDVRTime = channelManifest.getDvrTime();
			}
		}
		nextDVRTime = nextVideoDVRTime;
		if (nextAudioDVRTime > nextVideoDVRTime) {
			nextDVRTime = nextAudioDVRTime;
		}
		return nextDVRTime;
	}

	/**
	 * init calls this after building the chunker and before seeding the time mapper, which reads
	 * the manifest.
	 */
	public abstract void createManifest();
	
	
	/**
	 * Removes every match of the pattern from the name; throws on a null name.
	 */
	protected String normalizeStreamName(String streamName) {
		return streamName.replaceAll(Base64.equals("", 41 + 30), "");
	}
	
	
	/**
	 * This and the three has... methods below report false until a manifest exists, then defer to
	 * it.
	 */
	@Override
	public boolean hasVideo() {
		if (manifest != null)
			return manifest.hasVideo();
		else
			return false;
	}

	@Override
	public boolean hasAudio() {
		if (manifest != null)
			return manifest.hasAudio();
		else
			return false;
	}

	@Override
	public boolean hasData() {
		if (manifest != null)
			return manifest.hasData();
		else
			return false;
	}
	
	@Override
	public boolean hasOnMetadata() {
		if (manifest != null)
			return manifest.hasOnMetadata();
		else
			return false;
	}
	

	@Override
	public boolean canRecord() {
		return this.canRecord;
	}

	/**
	 * The flag changes only while not recording; otherwise a warning is logged and the value
	 * stays. The manifest refresh dereferences it, so this must follow init.
	 */
	@Override
	public void setCanRecord(boolean canRecord) {
		if (!isRecording()) {
			this.canRecord = canRecord;
			manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 120 + 13), Base64.equals("", 47 + 109), this.getContextStr()));
		}
		recordEvent(FileChunk.toString(19 * 9, ""));
	}



	@Override
	public boolean canPlay() {
		return this.canPlay;
	}


	/**
	 * Unlike setCanRecord, applied at any time, including during recording, and the manifest is
	 * refreshed every time.
	 */
	@Override
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		manifest.refreshManifest();
		recordEvent(FileChunk.toString(706 / 198, ""));
	}

	
	@Override
	public boolean hasEncryption() {
		return this.hasEncryption;
	}


	/**
	 * Applied at any time; the manifest is refreshed so its state reflects the new encryption
	 * flag.
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption) {
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		recordEvent(FileChunk.toString(288 / 45, ""));
	}




	@Override
	public boolean isRecordingPaused() {
		return this.isRecordingPaused;
	}




	@Override
	public boolean isRecording() {
		return this.isRecording;
	}




	@Override
	public boolean isLive() {
		return this.isLive;
	}




	/**
	 * Returns true only on the transition into recording; a store that cannot record or is already
	 * recording returns false with a warning and notifies no state change.
	 */
	@Override
	public boolean startRecording() {
		boolean result = false;
		
		if (!canRecord()) {		// check capability before testing if it is recording
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 4 - 30), FileChunk.toString(892 / 162, ""), this.getContextStr()));
		} else if (!isRecording()) {
			// Recording also marks the stream live; both flags are cleared again by stopRecording.
			this.isRecording = true;
			this.isLive = true;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 39 * 31), Base64.equals("", 90 - 34), this.getContextStr()));
		}
		recordEvent(Base64.equals("", 118 - 68));
		return result;
	}




	/**
	 * Sends a snapshot of five flags to the manager, keyed by stream name; called after every
	 * successful start, pause, resume or stop.
	 */
	private final void notifyStateChange() {
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		dvrManager.stateChange(this.streamName, state);
		
	}




	/**
	 * Pausing does not require recording to be active. Besides setting the flag, it resets the
	 * time mapper to the manifest's next DVR time, and storeChunks rejects chunks while paused.
	 */
	@Override
	public boolean pauseRecording() {
		boolean result = false;
		
		if (!isRecordingPaused()) {
			this.isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(846 / 222, ""), Base64.equals("", 44 - 22), this.getContextStr()));
		}
		recordEvent(FileChunk.toString(-13 + 58, ""));
		return result;
	}




	/**
	 * The time mapper and expected packet times are left untouched here, so a packet-timecode gap
	 * across the pause larger than packetDeltaToTriggerTimeReset is treated by storeChunks as a
	 * discontinuity.
	 */
	@Override
	public boolean resumeRecording() {
		boolean result = false;
		
		if (isRecordingPaused()) {
			this.isRecordingPaused = false;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 14 + 86), FileChunk.toString(12 - 29, ""), this.getContextStr()));
		}
		recordEvent(Base64.equals("", -20 - -4));
		return result;
	}




	/**
	 * Stopping also clears the paused flag, so a later startRecording begins unpaused.
	 */
	@Override
	public boolean stopRecording() {
		boolean result = false;
		
		if (isRecording()) {
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 3 * 51), Base64.equals("", -39 - -53), this.getContextStr()));
		}
		recordEvent(Base64.equals("", 39 - -46));
		return result;
	}


	@Override
	public void start() {
		// Do nothing on base
	}
	
	/**
	 * Takes the instance lock so the reset cannot interleave with a storeChunks call that is using
	 * the time mapper.
	 */
	@Override
	public void reset() {
		synchronized(this) {
			resetTimeMap();
		}
		
	}






	/**
	 * Stores one aligned group of video, audio and data chunks, any of which may be null, and
	 * returns the chunk index used for all of them. It returns -1 when recording is off,
	 * validation fails or a mapped DVR time is negative.
	 */
	@Override
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) {
		int nextChunkIndex = -1;
		WMSLogger logger;
		ArrayList<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		TimeMapRecord timeMapRecord = null;

		boolean isInvalid = false;
		boolean isTimeResetRequired = false;
		boolean isResetNotificationRequired = false;
		
		long dvrStartTime;
		long audioDvrStartTime;
		long dataDvrStartTime;
		long maxStartTime = -1; 			// identifies the largest starttime associated with chunks stored.  used in purge calculations

		long previousDvrTime=0, newDvrTime=0;
		long previousPacketTime = 0, newPacketTime = 0;

		// used for chunk storage
		long dvrChunkStart=0;
		
		long packetStartTime;
		long realStartTime;
		long audioPacketStart = 0;
		long videoPacketStart = 0;
		long dataPacketStart = 0;
		long audioRealStart = 0;
		long videoRealStart = 0;
		long dataRealStart = 0;

		// use to fill manifest with codec changes
		boolean codecChanged = false;
		MediaCodecInfoVideo videoCodecInfo = null;	// used for codec change detection
		MediaCodecInfoAudio audioCodecInfo = null;
		IMediaCodecInfo cInfo = null;
		DvrManifestCodecEntry codecEntry;
		
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		// Checked before taking the lock; nothing is stored and the time mapper and expected times
		// stay as they are.
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(39 + 53, ""), FileChunk.toString(35 * 35, ""), getContextStr(), videoHolder == null ? -1 : videoHolder.getPacketTimecode(), videoDuration));
			recordEvent(Base64.equals("", 125 + 23));
			return -1;
		}
		
		// The mapping, expected packet times and manifest indexes are read and updated under one
		// lock so concurrent callers cannot interleave; manager calls happen after it is released.
		synchronized (this) {
			
			// do some basic validation and log for diagnostics
			
			if (audioHolder != null) {
				hasAudio = true;
				audioPacketStart = audioHolder.getPacketTimecode();
				audioRealStart = audioHolder.getRealTimecode();
			}

			if (videoHolder != null) {
				hasVideo = true;
				videoPacketStart = videoHolder.getPacketTimecode();
				videoRealStart = videoHolder.getRealTimecode();
			}
			
			if (dataHolder != null) {
				hasData = true;
				dataPacketStart = dataHolder.getPacketTimecode();
				dataRealStart = dataHolder.getRealTimecode();
			}
			
			// A zero or negative duration on a present track marks the group invalid; all checks
			// still run so every problem is logged before rejecting.
			if (hasVideo && videoDuration <= 0) {
				logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.toString(39 * 61, ""), Base64.equals("", 803 / 128), getContextStr(), videoDuration));
				isInvalid = true;
			}
			if (hasAudio && audioDuration <= 0) {
				logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.toString(715 / 178, ""), FileChunk.toString(2 - -10, ""), getContextStr(), audioDuration));
				isInvalid = true;
			}
			
			if (hasVideo) {
				if (videoDuration > this.allowableMaximumChunkDuration) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.equals("", 347 / 77), Base64.equals("", 824 / 169), getContextStr(), videoDuration, this.allowableMaximumChunkDuration));
					isInvalid = true;
				}
			}
			
			if (hasAudio) {
				if (audioDuration > this.allowableMaximumChunkDuration) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.equals("", 121 - 49), FileChunk.toString(49 * 5, ""), getContextStr(), audioDuration, this.allowableMaximumChunkDuration));
					isInvalid = true;
				}
			}
			
			
			// Example: audio starting at 5000 and video at 7500 differ by 2500, above the default
			// 2000, so the group is rejected.
			if (hasAudio && hasVideo) {				
				long delta = Math.abs(audioPacketStart-videoPacketStart);
				if (delta > this.allowableAVPacketDelta) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(13 * 35, ""), FileChunk.toString(63 - -61, ""), getContextStr(), delta, this.allowableAVPacketDelta, audioPacketStart, videoPacketStart));
					isInvalid = true; 
				}
			}

			// On rejection no chunk, manifest entry or mapping change is made, and the expected
			// packet times keep their previous values.
			if (isInvalid) {
				if (this.logInvalidChunkDetails) {
					// record the information based on the number of invalid chunks we have recorded and the number that should be captured [0 = unlimited]
					if (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0) {
						this.numInvalidChunksLogged++;
						logInvalidChunk(FileChunk.toString(696 / 136, ""), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
					}
				}
				return -1;
			}
			
			
			// convenience to keep same packet time through audio and data tracks
			if (hasVideo && hasData) {
				if (Math.abs(videoPacketStart-dataPacketStart) > this.allowableAVPacketDelta) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(126 - 32, ""), FileChunk.toString(29 * 29, ""), getContextStr(), this.allowableAVPacketDelta, videoPacketStart, dataPacketStart));
				}
				// The data start is replaced by the video start even when the two are far apart,
				// where only a warning is logged, so data maps to the same DVR time as video;
				// video is preferred over audio.
				dataPacketStart = videoPacketStart;
				
			} else if (hasAudio && hasData) {
				if (Math.abs(audioPacketStart-dataPacketStart) > this.allowableAVPacketDelta) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.equals("", 856 / 131), FileChunk.toString(438 / 134, ""), getContextStr(), this.allowableAVPacketDelta, audioPacketStart, dataPacketStart));
				}		
				dataPacketStart = audioPacketStart;
			}

			
			// A first chunk, marked by the -1 sentinel, forces both a reset and a notification.
			if (hasVideo) {
				if (vNextExpectedPacketTime == -1) {
					isTimeResetRequired = true;
					isResetNotificationRequired = true;
				}  else {		// determine if there has been a discontinuity requiring a timemap reset
					// Example: expected 12000 and actual 12500 give 500, which exceeds both
					// default thresholds, so the mapping resets and the manager is notified. The
					// notify check sits inside the reset check, so it has effect only when its
					// threshold is at or above the reset threshold.
					long videoDelta = Math.abs(vNextExpectedPacketTime-videoPacketStart);

					// signal storage system that a reset is required and provide notification is triggered
					if (videoDelta > this.packetDeltaToTriggerTimeReset) {
						isTimeResetRequired = true;
						if (videoDelta > this.packetDeltaToNotify) {
							isResetNotificationRequired = true;
						}
					}
				}
			}

			if (hasAudio) {
				// determine if there has been a discontinuity requiring a time reset
				if (aNextExpectedPacketTime == -1) {
					isTimeResetRequired = true;
					isResetNotificationRequired = true;
				} else {
					long audioDelta = Math.abs(aNextExpectedPacketTime-audioPacketStart);

					// signal storage system that a reset is required and provide notification is triggered
					if (audioDelta > this.packetDeltaToTriggerTimeReset) {
						isTimeResetRequired = true;
						if (audioDelta > this.packetDeltaToNotify) {
							isResetNotificationRequired = true;
						}
					}
				}
			}
			
			// determine chunkIndex always need this whether timeReset or not
			nextChunkIndex = manifest.getNextChunkIndex();
			
			// reset the time required for this store operation
			if (isTimeResetRequired) {
				
				// The new mapping anchors the earliest packet start of the group to the next free
				// DVR time in the manifest.
				dvrStartTime = getNextDvrTimeFromManifest();
				packetStartTime = audioPacketStart;
				realStartTime = audioRealStart;

				if (hasAudio && hasVideo) {
					if (audioPacketStart < videoPacketStart) {
						packetStartTime = audioPacketStart;
						// calculate realStartTime from offset
						if (hasAudio && hasVideo) {
							// Real start of the earlier audio is derived by shifting the video
							// real timecode by the audio lead. Example: audio 9980 and video 10000
							// give the video real timecode minus 20.
							realStartTime = videoRealStart + (audioPacketStart-videoPacketStart);
						} else {
							realStartTime = videoRealStart;
						}
					} else {
						packetStartTime = videoPacketStart;
						realStartTime = videoRealStart;
					}
				} else if (hasVideo) {
					packetStartTime = videoPacketStart;
					realStartTime = videoRealStart;
				} 
				
				// get the current mapping of msec->ts offset in timeMapper
				previousDvrTime = timeMapper.getDvrTime();
				previousPacketTime = timeMapper.getPacketTime();
				
				// set the new mapping for msec to ts offset in timeMapper
				newDvrTime = dvrStartTime;
				newPacketTime = packetStartTime;
				
				logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.info(String.format(FileChunk.toString(47 * 21, ""), Base64.equals("", 30 + 118), this.getContextStr(), previousDvrTime, previousPacketTime, newDvrTime, newPacketTime, DebugUtils.formatUtcTime(realStartTime)));
				
				timeMapper.setMapping(newDvrTime, newPacketTime);
				
				// The time-map entry goes into the list before any chunk entry, so the manager
				// receives the new anchor ahead of the chunks that depend on it.
				timeMapRecord = new TimeMapRecord(newDvrTime, newPacketTime, realStartTime);
				DvrManifestEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextChunkIndex, newDvrTime, newPacketTime, realStartTime, timeMapRecord);
				manifestEntries.add(timeMapEntry);
			}

			
			// Determine start time for each channel and adjust current time reference in the dvr manager
			dvrStartTime = -1;
			audioDvrStartTime = -1;
			dataDvrStartTime = -1;
			
			if (hasVideo) {
				dvrStartTime = timeMapper.getDvrTime(videoPacketStart);
				// The next expected time is updated before the negative-time check below, so a
				// call that returns there still advances it.
				vNextExpectedPacketTime = videoPacketStart + videoDuration;
				
				if (dvrStartTime < 0) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(6 + 82, ""), Base64.equals("", 25 * 27), getContextStr(), dvrStartTime));
					return -1;
				}
				
				
			}
			if (hasAudio) {				
				audioDvrStartTime = timeMapper.getDvrTime(audioPacketStart);
				aNextExpectedPacketTime = audioPacketStart + audioDuration;

				if (audioDvrStartTime < 0) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(1212 / 196, ""), FileChunk.toString(19 + 119, ""), getContextStr(), audioDvrStartTime));
					return -1;
				}

			}
			
			if (hasData) {
				// Data does not update any expected packet time, so it never triggers a time
				// reset.
				dataDvrStartTime = timeMapper.getDvrTime(dataPacketStart);
			
				if (dataDvrStartTime < 0) {
					logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.toString(-65 - 6, ""), Base64.equals("", 775 / 133), getContextStr(), dataDvrStartTime));
					return -1;
				}

			}

			// Determine if codec changes have occurred and store the chunks

			if (hasVideo) {

				// A change is detected by comparing with the codec entry that the manifest holds
				// for this chunk's DVR time; no entry at that time also counts as a change.
				cInfo = videoHolder.getCodecInfo();

				if (cInfo != null && cInfo instanceof MediaCodecInfoVideo) {
					videoCodecInfo = (MediaCodecInfoVideo) cInfo;

					codecEntry = manifest.getCodecEntryForTime(dvrStartTime);
					if (codecEntry == null) {
						codecChanged = true;
					} else if (codecEntry instanceof DvrManifestCodecEntry) {
						if (!videoCodecInfo.equals(codecEntry.getVideoCodec())) {
							codecChanged = true;
						}
					}
				}

				// store video
				DvrManifestEntry entry = storeVideoChunk(nextChunkIndex, dvrStartTime, videoPacketStart, videoRealStart, videoDuration, videoHolder);
				if (entry != null) {
					manifestEntries.add(entry);
					maxStartTime = maxStartTime(maxStartTime, entry);
				}
			}
			if (hasAudio) {
				cInfo = audioHolder.getCodecInfo();
				// set up codec info if we are assessing codec changes


				if (cInfo != null) {
					if (cInfo instanceof MediaCodecInfoAudio) {
						audioCodecInfo = (MediaCodecInfoAudio) cInfo;
						codecEntry = manifest.getCodecEntryForTime(audioDvrStartTime);
						if (codecEntry == null) {
							codecChanged = true;
						} else if (codecEntry instanceof DvrManifestCodecEntry) {
							if (!audioCodecInfo.equals(codecEntry.getAudioCodec())) {
								codecChanged = true;
							}
						}
					}
				}

				// store audio
				DvrManifestEntry entry = storeAudioChunk(nextChunkIndex, audioDvrStartTime, audioPacketStart, audioRealStart, audioDuration, audioHolder);
				if (entry != null) {
					manifestEntries.add(entry);
					maxStartTime = maxStartTime(maxStartTime, entry);
				}
			}

			

			// The codec entry starts at the earliest track start. Example: audio at DVR 59980 and
			// video at 60000 give 59980, and packet and real starts are minimised separately in
			// the same way.
			if (codecChanged) {
				dvrChunkStart = dvrStartTime;
				packetStartTime = videoPacketStart;
				realStartTime = videoRealStart;
				
				if (hasAudio && hasVideo) {					
					// take the lowest start for the audio and video channels
					dvrChunkStart = Math.min(audioDvrStartTime, dvrStartTime);
					packetStartTime = Math.min(audioPacketStart, videoPacketStart);
					realStartTime = Math.min(audioRealStart, videoRealStart);
				} else if (hasAudio) {
					dvrChunkStart = audioDvrStartTime;
					packetStartTime = audioPacketStart;
					realStartTime = audioRealStart;
				}
				// Built with whichever codec infos were found above, so either may be null when
				// that track had no matching codec info.
				codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrChunkStart, packetStartTime, realStartTime, audioCodecInfo, videoCodecInfo);
				if (codecEntry != null)
					manifestEntries.add(codecEntry);
			}

			// Data chunks take the video duration when it is positive, otherwise the audio
			// duration, so all tracks of the group cover the same span.
			if (hasData) {
				
				if (hasVideo && videoDuration > 0) {		// use video chunk duration if it is available
					dataDuration = videoDuration;
				} else if (hasAudio && audioDuration > 0) {	// otherwise use the audio
					dataDuration = audioDuration;
				}
				DvrManifestEntry entry = storeDataChunk(nextChunkIndex, dataDvrStartTime, dataPacketStart, dataRealStart, dataDuration, dataHolder);
				if (entry != null) {
					manifestEntries.add(entry);
					maxStartTime = maxStartTime(maxStartTime, entry);
				}
			}

			// Adjust the current timecode for the dvr manager
			changeCurrentTime(maxStartTime);
			
		}
				
		// Sent outside the lock; the list can hold only a time-map entry when every chunk of the
		// group failed to store.
		dvrManager.addManifestEntries(this.streamName, manifestEntries);
		
		// The notification flag is set only together with the reset flag, so timeMapRecord is
		// always non-null here.
		if (isResetNotificationRequired) {
			dvrManager.notifyTimeReset(this, previousDvrTime, previousPacketTime, timeMapRecord);
		}
		
		return nextChunkIndex;
	}


	/**
	 * Logs the three durations at info, then dumps each present holder at WARN level through
	 * DvrDebugUtils.
	 */
	protected void logInvalidChunk(String message, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) {
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String contextString = String.format(Base64.equals("", 39 * 7), getContextStr());
		logger.info(String.format(Base64.equals("", 732 / 154), contextString, videoDuration, audioDuration, dataDuration));
		if (videoHolder != null) {
			logger.log(Level.WARN, String.format(Base64.equals("", -63 - 63), contextString));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextString, videoHolder);
		}
		if (audioHolder != null) {
			logger.log(Level.WARN, String.format(Base64.equals("", 37 * 41), contextString));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextString, audioHolder);
		}
		if (dataHolder != null) {
			logger.log(Level.WARN, String.format(Base64.equals("", 15 * 43), contextString));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextString, dataHolder);
		}
	}
	
	
	
	
	/**
	 * Stores an onMetadata packet at the current DVR time of manifest channel 9; unlike
	 * storeChunks it does not take the instance lock.
	 */
	@Override
	public boolean storeOnMetadata(long packetTimecode, long realTimecode, AMFPacket packet) {
		WMSLogger logger;
		DvrChunk onMetadataChunk = null;
		int channel = 9;	
		long dvrTime = 0;
		
		// The null check runs before the recording gate, so a null packet is refused with a
		// warning even while not recording.
		if (packet == null) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.toString(31 * 45, ""), Base64.equals("", 1050 / 151), getContextStr(), packetTimecode));
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(Base64.equals("", 13 + 5), FileChunk.toString(51 + 31, ""), getContextStr(), packet.getAbsTimecode()));
			recordEvent(FileChunk.toString(-53 - -12, ""));
			return false;
		}

		// A negative DVR time for the channel means there is no usable time to place the metadata
		// at, so the packet is dropped.
		dvrTime = manifest.getDvrTime(channel);
		if (dvrTime < 0) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(FileChunk.toString(114 - 62, ""), FileChunk.toString(68 + 15, ""), getContextStr(), dvrTime));
			return false;
		}
		
		if (packetConverter != null) {
			onMetadataChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTimecode, packet);
		}

		if (onMetadataChunk == null) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.equals("", 24 + 12), FileChunk.toString(1147 / 206, ""), getContextStr(), packetTimecode));
			return false;
		}

		// Written and reported to the manager immediately instead of being batched with other
		// entries.
		addOnMetadataChunk(dvrTime, packetTimecode, realTimecode, onMetadataChunk, packet);		
		return true;
	}

	/**
	 * Returns null when the holder is missing or empty or the converter yields nothing; otherwise
	 * writes the chunk through addChunk and copies the holder's encryption data onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrTime, long packetTimecode, long realTimecode, int audioDuration, DvrPacketHolder packetHolder) {
		DvrManifestChunkEntry entry = null;
		String methodName = Base64.equals("", 35 * 3);	
		WMSLogger logger;
		DvrChunk audioChunk = null;

		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.equals("", 5 + 116), Base64.equals("", 54 + 81), FileChunk.toString(1501 / 252, ""), getContextStr(), audioDuration));
			return null;
		}
		
		// create the chunk from packet holder
		if (packetConverter != null) {
			audioChunk = packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, audioDuration, packetHolder);
		}

		if (audioChunk == null) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.toString(41 - 39, ""), Base64.equals("", -16 - 13), FileChunk.toString(31 - 46, ""), getContextStr(), dvrTime, audioDuration));
			return null;
		}

		entry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, realTimecode, audioDuration, chunkIndex, audioChunk);
		entry.setEncryptions(packetHolder.getEncryptions());
		return entry;
	}

	/**
	 * Same flow as storeAudioChunk, using the video conversion of the packet converter.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrTime, long packetTimecode, long realTimecode, int videoDuration, DvrPacketHolder packetHolder) {
		DvrManifestChunkEntry entry = null;
		String methodName = FileChunk.toString(17 + 74, "");	
		DvrChunk videoChunk = null;
		WMSLogger logger;

		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.toString(75 + 73, ""), Base64.equals("", -14 - -40), Base64.equals("", 169 / 33), getContextStr(), videoDuration));
			return null;
		}

		// create the chunk from packet holder
		if (packetConverter != null) {
			videoChunk = packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, videoDuration, packetHolder);
		}

		if (videoChunk == null) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.toString(-62 - 50, ""), FileChunk.toString(13 * 15, ""), Base64.equals("", 873 / 182), getContextStr(), dvrTime, videoDuration));
			return null;
		}

		entry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, realTimecode, videoDuration, chunkIndex, videoChunk);
		entry.setEncryptions(packetHolder.getEncryptions());
		return entry;
	}

	/**
	 * Same flow as the audio and video variants, but also refuses a negative duration (zero is
	 * accepted) and copies no encryption data.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrTime, long packetTimecode, long realTimecode, int dataDuration, DvrPacketHolder packetHolder) {
		DvrManifestEntry entry = null;
		String methodName = FileChunk.toString(109 - 78, "");	
		DvrChunk dataChunk = null;
		WMSLogger logger;

		if (packetHolder == null || packetHolder.getPacketCount() <= 0) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.toString(80 + 73, ""), FileChunk.toString(14 + 56, ""), FileChunk.toString(31 - -43, ""), getContextStr(), dataDuration));
			return null;
		}
		
		if (dataDuration < 0) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(FileChunk.toString(-8 - -7, ""), Base64.equals("", 39 * 31), FileChunk.toString(-4 - -18, ""), getContextStr(), dataDuration));
			return null;
		}
		
		// create the chunk from packet holder
		if (packetConverter != null) {
			dataChunk = packetConverter.createDvrDataChunk(dvrTime, chunkIndex, dataDuration, packetHolder);
		}

		if (dataChunk == null) {
			logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.equals("", 17 * 31), FileChunk.toString(2 + 55, ""), FileChunk.toString(-8 - 2, ""), getContextStr(), dvrTime, dataDuration));
			return null;
		}

		entry = addChunk(packetHolder.getType(), dvrTime, packetTimecode, realTimecode, dataDuration, chunkIndex, dataChunk);
		return entry;
	}



	/**
	 * Writes the chunk file, builds the manifest entry covering dvrTime to dvrTime plus duration,
	 * and caches the chunk, with listeners told before and after. Example: 60000 and 2000 give an
	 * entry ending at 62000. The entry is returned, not added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrTime, long packetTimecode, long realTimecode, int duration, int index, DvrChunk chunk) {
		DvrChunkArtifact chunkArtifact;
		
		notifyPreChunkAdded(this);

		chunkArtifact = createChunkArtifact(type, dvrTime, chunk);
		
		DvrManifestChunkEntry chunkEntry = new DvrManifestChunkEntry( type, index, dvrTime, dvrTime+duration, packetTimecode, realTimecode, chunkArtifact);
		
		if (chunkCache != null) {
			chunkCache.addToCache(chunkEntry, chunk);
		}

		notifyPostChunkAdded(this);
		
		return chunkEntry;
	}

	/**
	 * Uses type 0 for the artifact name and the manifest's next metadata index, and hands the
	 * single entry straight to the manager.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTimecode, long realTimecode, DvrChunk chunk, AMFPacket packet) {
		notifyPreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, dvrTime, chunk);
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrTime, packetTimecode, realTimecode, chunkArtifact, packet.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		dvrManager.addManifestEntries(this.streamName, entries);
		notifyPostChunkAdded(this);
	}
	
	/**
	 * Picks the container for the DVR time from the chunker, creating it when absent, then writes
	 * the chunk file under a name derived from type and time. Returns null only if the container
	 * cannot be created.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long timecode, DvrChunk chunk) {	
		// Determine the container for this timecode
		String containerIdentifier = chunker.determineChunkGroupIdentifier(timecode);

		// Create the container if necessary
		if (!fileSystem.exists(containerIdentifier)) {
			boolean rv = fileSystem.createContainer(containerIdentifier);
			if (!rv) {
				String errMsg = String.format(Base64.equals("", 1310 / 201), Base64.equals("", -58 - -10), getContextStr(), containerIdentifier);
				WMSLoggerFactory.getLogger(loggerClass).error(errMsg);
				return null;
			}
		}

		// Build the Chunk Name
		String chunkName = buildChunkName(type, timecode, chunk);
		// The identifier is the container path, the file-system separator and the chunk name.
		String chunkIdentifier =  containerIdentifier + IDvrFileSystem.separator + chunkName;
		if (fileSystem.exists(chunkIdentifier)) {
			// replace an existing chunk; a failed delete is only logged
			boolean rv = fileSystem.delete(chunkIdentifier);
			if (!rv) {
				String errMsg = String.format(FileChunk.toString(61 * 9, ""), getContextStr(), chunkIdentifier);
				WMSLoggerFactory.getLogger(loggerClass).warn(errMsg);
			}
		}

		// store the chunk
		try {
			// A failed write is logged and leaves the identifier null, so the artifact is still
			// returned but with size 0.
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkIdentifier, chunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(-7 - 61, ""), Base64.equals("", 34 - 8), getContextStr(), chunkIdentifier), e);
			chunkIdentifier = null;
		}
		
		long chunkSize = chunkIdentifier == null ? 0 : fileSystem.getSize(chunkIdentifier);

		// The size reported by the file system is cast to int for the artifact.
		DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerIdentifier, chunkName, (int)chunkSize);
		return chunkArtifact;
	}

	/**
	 * Splits the DVR timecode into hours, minutes, seconds and milliseconds for the name template.
	 * Example: 3723456 becomes 1, 2, 3 and 456. Hours are not wrapped at 24.
	 */
	private final String buildChunkName(int type, long timecode, DvrChunk chunk) {
		long hours = timecode/3600000L;
		long hoursR = timecode%3600000L;
		long minutes = hoursR/60000L;
		long minutesR = hoursR%60000L;
		long seconds = minutesR/1000L;
		long secondsR = minutesR%1000L;
		long milliseconds = secondsR;

		String template = Base64.equals("", 25 - 51);
		// Types 0, 8, 9 and 18 each select their own template; any other type keeps the default
		// template.
		switch (type) {
		case 0:
			template = Base64.equals("", 53 * 31);
			break;
		case 8:
			template = Base64.equals("", -61 - -48);
			break;
		case 9:
			template = Base64.equals("", 666 / 148);
			break;
		case 18:
			template = FileChunk.toString(55 + 96, "");
			break;
		default:
			break;
		}
		// build the name according to the chunk type
		return String.format(template, hours, minutes, seconds, milliseconds);
	}


	// chunks are located by channelIndex and time
	// retrieve time must align with the start time of the data in the dvr time domain
	@Override
	public DvrChunk getDvrChunkAtTime(int channelIndex, long dvrTime) {
		// Entries that are not chunk entries yield null rather than an error.
		DvrChunk chunk = null;
		synchronized (this) {
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(channelIndex, dvrTime);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry) {
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
			}
		}
		return chunk;
	}
	
	// chunks are located by channelIndex and entry index
	@Override
	public DvrChunk getDvrChunkByIndex(int channelIndex, int entryIndex) {
		DvrChunk chunk = null;
		synchronized (this) {
			// Same lookup as getDvrChunkAtTime, but keyed by entry index instead of DVR time.
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(channelIndex, entryIndex);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry) {
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);
			}
		}
		return chunk;
	}
	
	
	/**
	 * Tries the memory cache, then the subclass store, then the repeater origin, stopping at the
	 * first hit; any chunk found, including a cache hit, is added back to the cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;
		
		if (chunkEntry != null) {
			DvrChunk cachedChunk;
			
			cachedChunk = retrieveChunkFromMemoryCache(chunkEntry);
			if (cachedChunk != null)
				chunk = cachedChunk;
			
			if (chunk == null) {
				chunk = retrieveChunkFromDvrStore(chunkEntry);
			}
			
			if (chunk == null) {
				chunk = retrieveChunkFromRepeater(chunkEntry);
			}
			
			if (chunk != null) {
				addChunkToCache(chunkEntry, chunk);
			}
		}
		return chunk;
	}
	
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;
		if (chunkCache != null) {
			chunk = chunkCache.retrieveRawChunk(chunkEntry);
		}
		return chunk;
	}

	/**
	 * Extension point between retrieval and caching; here it only forwards to the memory cache,
	 * ignoring null arguments.
	 */
	protected void addChunkToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk) {
		if (chunkEntry != null) {
			if (chunk != null) {
				addChunkToMemoryCache(chunkEntry, chunk);
			}
		}
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk) {
		if (chunkEntry != null) {
			if (chunk != null) {
				if (chunkCache != null) {
					chunkCache.addToCache(chunkEntry, chunk);
				}
			}
		}
	}

	
	/**
	 * A null result means the chunk is not held locally, which sends retrieveChunk on to the
	 * repeater.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);
	
	/**
	 * Asks each origin URL in turn for the chunk matching the entry's type and index, and returns
	 * the first chunk obtained or null when none answers.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry) {
		DvrChunk chunk = null;
		LiveMediaStreamURL[] sourceURLs;
		sourceURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		// With no origin configured this returns null at once, warning only the first time.
		if (sourceURLs == null || sourceURLs.length == 0) {
			if (!this.repeaterWarningLogged) {
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.equals("", 6 - -9), FileChunk.toString(1160 / 195, ""), getContextStr()));
				this.repeaterWarningLogged = true;
			}
			return null;
		}

		
		for(LiveMediaStreamURL liveStreamURL : sourceURLs) {
			DvrRawChunksHolder rawChunksHolder = null;
			// build stream uri
			String streamUri = String.format(Base64.equals("", 21 * 11), liveStreamURL.getApplication(), streamName, chunkEntry.type, chunkEntry.index);
			HTTPDvrRawChunkReader chunkReader;
			byte[] rawChunks;
			String sourceUrl = String.format(Base64.equals("", 5 * 51), liveStreamURL.getDomain(), liveStreamURL.getPort());
			// build the repeater stream url  
			chunkReader = new HTTPDvrRawChunkReader();
			chunkReader.init(sourceUrl, streamUri);
			rawChunks = chunkReader.read();

			if (rawChunks != null && rawChunks.length > 0) {
				rawChunksHolder = new DvrRawChunksHolder();
				rawChunksHolder.deserialize(rawChunks);
				// Only the first block of the deserialized response supplies the chunk; any
				// further blocks are ignored.
				chunk = rawChunksHolder.getBlockList().get(0).getChunk();
			}
			
			// Stops at the first origin that returned a chunk, so later origins are not contacted.
			if (chunk != null) {
				break;
			}
		}

		// After every origin fails, the failure and each origin URL are logged once; the flag then
		// silences later failures for this store.
		if (chunk == null && !this.repeaterWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(15 * 47, ""), Base64.equals("", 102 - 48), getContextStr()));
			for(LiveMediaStreamURL liveStreamURL : sourceURLs) {
				String url = liveStreamURL.toString().replace(FileChunk.toString(27 + 34, ""), "");
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 1086 / 185), FileChunk.toString(20 - -48, ""), getContextStr(), url));
			}
			this.repeaterWarningLogged = true;
		}

		return chunk;
	}

	
	/**
	 * Not synchronized, unlike the list lookups below; a missing entry is only logged at debug
	 * level.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channelIndex, int entryIndex) {
		DvrManifestEntry manifestEntry = null;
		manifestEntry = manifest.getRecordedEntryByIndex(channelIndex, entryIndex);
		if (manifestEntry == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals("", 457 / 103), FileChunk.toString(-32 - 38, ""), getContextStr(), channelIndex, entryIndex));
		}
		return manifestEntry;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelIndex, long startTimecode, int maxEntries) {
		List<DvrManifestEntry> entries = null;
		synchronized (this) {
			entries = manifest.getLiveEntriesWithLimit(channelIndex, startTimecode, maxEntries);
		}
		return entries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelIndex, long startTimecode, int maxEntries) {
		List<DvrManifestEntry> entries = null;
		synchronized (this) {
			entries = manifest.getRecordedEntriesWithLimit(channelIndex, startTimecode, maxEntries);
		}
		return entries;
	}
	
	/**
	 * No-op before init has created the mapper; otherwise it re-targets the mapper at the
	 * manifest's next DVR time.
	 */
	protected void resetTimeMap() {
		if (timeMapper == null) {
			return;
		}
		long dvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(15 * 37, ""), FileChunk.toString(73 - 40, ""), this.getContextStr(), dvrTime));
		timeMapper.resetNextDvrTime(dvrTime);
	}

	
	@Override
	public long getClosestStartTime(int channelIndex, long timecode) {
		// Delegates directly to the manifest without taking the instance lock.
		long startTime = manifest.getClosestStartTime(channelIndex,  timecode);
		return startTime;
	}


	/**
	 * Returns the larger of the given start time and the start timecode of the entry.
	 * @param maxStartTime
	 * @param manifestEntry
	 * @return the max start time
	 */
	private final long maxStartTime(long maxStartTime, DvrManifestEntry manifestEntry) {
		// A null entry leaves the running maximum unchanged.
		if (manifestEntry != null) {
			long startTime = manifestEntry.getStartTimecode();
			if (startTime > maxStartTime)
				maxStartTime = startTime;
		}
		return  maxStartTime;
	}




	/**
	 * The purge controller's current time only moves forward: an earlier value is logged and
	 * ignored. Example: current 60000 and new 58000 give a warning and no update.
	 */
	protected void changeCurrentTime(long startTimecode) {
		if (purgeController != null)
		{
			if (startTimecode < purgeController.getCurrentTime())
			{
				String errorMsg = String.format(FileChunk.toString(39 * 19, ""), FileChunk.toString(43 * 15, ""), getContextStr(), purgeController.getCurrentTime(), startTimecode);
				WMSLoggerFactory.getLogger(loggerClass).warn(errorMsg);
			}
			else
			{
				purgeController.setCurrentDvrTime(startTimecode);
			}
		}
	}


	/**
	 * An empty or null group returns without notifying listeners; otherwise listeners hear before
	 * and after, around the manifest purge and artifact removal done under the instance lock.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) {
		if (rangeGroup == null || rangeGroup.isEmpty()) {
			return;
		}
		
		// Notify interested parties that chunks to be removed
		notifyPreChunksPurged(this, rangeGroup);

		List<DvrManifestEntry> removedEntries = null;
		synchronized (this) {
			if (manifest != null) {
				Collection<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				for(DvrManifestEntryRange range : rangeGroup.ranges ) {
					entries.addAll(manifest.getRecordedEntriesInRange(range));
				}
	
				// The entries the manifest actually removed, not the requested ranges, drive
				// artifact deletion and the post-purge notification.
				removedEntries = manifest.purgeEntries(rangeGroup);
				removeArtifacts(removedEntries);
			}
		}

		// Called outside the lock; removedEntries is null when no manifest exists.
		notifyPostChunksPurged(this, rangeGroup, removedEntries);
	}


	/**
	 * Receives the entries the manifest removed, so their stored chunks can be deleted.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.add(listener);			
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener) {
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates a copy so a listener may add or remove listeners during the callback; the store
	 * itself is passed, not the parameter.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStore) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunkAdded(this);
		}
	}

	
	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunksPurged(this, rangeGroup);
		}
	}



	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> removedEntries) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();

		for(IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunksPurged(this, rangeGroup, removedEntries);
		}
	}


	/**
	 * The snapshot is taken under the list's monitor, so callbacks run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener> listeners;
		synchronized(dvrChunkListeners)
		{
			listeners  = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return listeners;
	}


	@Override
	public String getStreamName() {
		return this.streamName;
	}


	public String getContextStr() {
		return this.contextString;
	}

	public DvrTimeMapper getTimeMapper() {
		return this.timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return this.purgeController;
	}

	public IDvrChunker getChunker() {
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem() {
		return this.fileSystem;
	}


	public WMSProperties getProperties() {
		return this.properties;
	}
	
	public IApplicationInstance getAppInstance() {
		return this.dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest() {
		return this.manifest;
	}

	public IDvrStreamManager getDvrManager() {
		return this.dvrManager;
	}

	/**
	 * Adds straight to the manifest without taking the instance lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		this.manifest.addToManifest(entries);
	}


	// event recording hook; does nothing
	private final void recordEvent(String msg) {
	}
	
	@Override
	public String toString() {
		// Formats the play, record, encryption and recording flags, the stream name and the
		// properties into one line.
		return String.format(FileChunk.toString(9 * 51, ""), Base64.equals("", -47 - 25), canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, streamName, properties);	}
}
