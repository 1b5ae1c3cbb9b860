/*
 * Turns a live media stream into a rolling series of numbered chunks and publishes playlist text
 * for them, with an optional separate audio-only rendition built from the same packets. Incoming
 * packets go to a CupertinoPacketHandler that is given this object as its chunk writer. The writer
 * methods open a chunk with startChunk, convert packets in addToChunk and close the chunk with
 * endChunk. Converted blocks pass through sortTS, which interleaves audio and video by timecode,
 * then encryptTS, which holds one block back so the last block of a chunk can be encrypted as
 * final. addToChunkTS stores each block. Every step is also appended to a repeater list with
 * consecutive sequence numbers, which readers fetch through getRepeaterItems. encLock guards the
 * encryption state, repeaterLock guards the chunk maps, repeater list and bitrate figures, and
 * playlistLock guards the published strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Serves as its own default chunk writer, so the packet handler's chunk callbacks land back on
 * this instance unless setChunkWriter installs another writer before the next
 * applyPacketHandlerSettings.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes decide how addToChunk converts audio and data packets: TS mode wraps them in
	 * segment packets, while MP3 and AAC modes emit raw audio plus ID3 data.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;

	/**
	 * Target chunk length in milliseconds; getCalculatedBitrate and both playlist builders divide
	 * or scale by it.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Compiled defaults; init overwrites each one from the packetizer, application or HTTP
	 * streamer properties when the property is present.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int chunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = PLAYSTARTTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	/**
	 * A value of -1 means no AAC profile is forced; init logs the override only for values of 0 or
	 * more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * These five settings are passed to the packet handler only, through
	 * applyPacketHandlerSettings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * A non-null URL prefix makes init build an internal key URL, unless mod encryption is
	 * switched on, which takes precedence.
	 */
	private String encUrlPrefix = null;
	private boolean useModEncryption = false;
	/**
	 * When set, the encryption key is also carried in repeater entries in a derived form, and
	 * startChunkTS can turn it back into a key.
	 */
	private String repeaterKeyStr = null;		
	private boolean relativeUrls = true;
	private boolean logChunkStats = false;
	private String titleStr = "";
	private boolean cacheable = false;

	/**
	 * Guards repeaterHolders, both chunk maps, both bitrate calculators and the playlist rebuilds
	 * that read the chunk maps.
	 */
	private Object repeaterLock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is always the oldest chunk kept; audioChunks is filled
	 * only when the audio-only rendition is on.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1; the same index is
	 * used for the TS chunk, the audio-only chunk and the encryptor.
	 */
	private int chunkSeq = 0;
	/**
	 * Counts finished TS chunks, one per endChunkTS call.
	 */
	private int endedChunkCount = 0;
	
	/**
	 * Published playlist strings; they are replaced as a whole under playlistLock after each
	 * rebuild and read only through the synchronized getters.
	 */
	String playlistStr = Base64.equals("", 25 * 39);
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = FileChunk.toString(29 * 13, "");
	String audioCodecsStr = null;
	private Object playlistLock = new Object();
	
	/**
	 * Set once the first repeater-supplied key has been handled; TS and audio-only starts share
	 * it, so the key is applied at most once per packetizer.
	 */
	private boolean encKeyApplied = false;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next sequence number for a repeater entry; each append uses the current value and then
	 * increments it, so entries in the list stay consecutive.
	 */
	private long repeaterSeq = 0L;
	/**
	 * Log of chunk starts, ends, blocks, codec changes and resets for readers; entries are removed
	 * only from the front, in trimVideoChunks.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	/**
	 * These stay -1 until the first startChunk; sortTS skips interleaving while either codec id is
	 * -1.
	 */
	private int streamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private LiveStreamPacketizerCupertinoChunk currentChunkTS = null;
	private LiveStreamPacketizerCupertinoChunk currentChunkAudio = null;
	/**
	 * Codec info of the previously finished chunk, compared in endChunkTS and endChunkAudioTS to
	 * flag a codec change.
	 */
	private MediaCodecInfoVideo lastVideoInfo = null;
	private MediaCodecInfoAudio lastAudioInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyInfo = null;
	/**
	 * Exist only between createEncryptors in startChunk and closeEncryptors in endChunk, and only
	 * when valid encryption info is present.
	 */
	private CupertinoEncryptor encryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * Block held back by encryptTS or encryptAudioTS until the next one arrives, so the encryptor
	 * learns which block is the last of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;
	/**
	 * Queues used by sortTS to interleave audio and video by timecode when the stream carries
	 * both.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
	/**
	 * Rolling bitrate over the last few finished chunks, updated in endChunkTS and
	 * endChunkAudioTS.
	 */
	private BitrateCalculator chunkBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	/**
	 * ID3 frames serialized at the start (header) or end (footer) of each chunk while they are not
	 * empty; the Audio pair is used for the audio-only rendition.
	 */
	private ID3Frames headerID3 = new ID3Frames();
	private ID3Frames footerID3 = new ID3Frames();
	private ID3Frames headerID3Audio = new ID3Frames();
	private ID3Frames footerID3Audio = new ID3Frames();
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook asked to fill ID3 frames for data packets; with no handler, data packets yield
	 * no output.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	private CupertinoEncInfo encInfo = null;
	/**
	 * Largest chunk duration seen in the playlist window, carried across rebuilds; -1 until the
	 * first rebuild with chunks.
	 */
	private long maxVideoDuration = -1;
	private long maxAudioDuration = -1;
	
	class FlushResults
	{
	}
	
	/**
	 * Keeps a ring of the last AUDIOGROUPCOUNT chunk sizes and durations, with running sums, and
	 * turns them into bits per second.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int index = 0;
		long sizeSum = 0;
		long durationSum = 0;
		/**
		 * Sized by the static constant, so the audioGroupCount property does not change the window
		 * of this calculator.
		 */
		int sizes[] = new int[LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT];
		long durations[] = new long[LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT];
		
		/**
		 * Example with a window of 3: after three chunks of 1,250,000 bytes at 10000 ms each,
		 * sizeSum is 3,750,000 and durationSum is 30000, so bitrate = 3,750,000*8*1000/30000 =
		 * 1,000,000.
		 */
		public void addChunk(int size, long duration)
		{
			// Once the ring is full, the slot about to be overwritten holds the oldest chunk, so
			// its values come off the sums first; at index 3 with length 3 that is slot 0.
			if (index >= sizes.length)
			{
				sizeSum -= sizes[index % sizes.length];
				durationSum -= durations[index % sizes.length];
			}
			
			sizeSum += size;
			durationSum += duration;
			
			sizes[index % sizes.length] = size;
			durations[index % sizes.length] = duration;
			
			// Durations are in milliseconds, so multiplying by 1000 gives bits per second; a zero
			// total duration reports 1 instead of dividing by zero.
			if (durationSum > 0)
				bitrate = (sizeSum * 8 * 1000) / durationSum;
			else
				bitrate = 1;
			
			// The index only grows; the modulo above keeps slot access inside the arrays.
			index++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * Resolves the chunk duration target without a packetizer instance. Each lookup uses the value
	 * found so far as its default, so a key found later overrides earlier ones. Stream and vhost
	 * properties are read alternately for two keys, and the vhost value of the second key has the
	 * final say. Without any of the properties the result is CHUNKDURATIONTARGET.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
		WMSProperties vhostProps = appInstance.getLiveStreamPacketizerProperties();
		// Stays null when the vhost has no definition under packetizerName; the stream-level
		// lookups are then skipped.
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem streamDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		if (streamDef != null)
		{
			streamProps = streamDef.getProperties();
		}

		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(FileChunk.toString(54 - 57, ""), chunkDurationTarget);
		
		chunkDurationTarget = vhostProps.getPropertyInt(FileChunk.toString(1195 / 196, ""), chunkDurationTarget);

		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(FileChunk.toString(-51 - -48, ""), chunkDurationTarget);

		chunkDurationTarget = vhostProps.getPropertyInt(Base64.equals("", -11 + 21), chunkDurationTarget);
		return chunkDurationTarget;
	}
	
	/**
	 * Reads every setting, passes them to the packet handler and TS packetizer, logs the main
	 * values, then sets up encryption info from one of three sources. It must run before packets
	 * arrive, because applyPacketHandlerSettings fixes the handler's chunk target, tolerance and
	 * writer here.
	 */
	@Override
	public void init(String packetizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamDef)
	{
		super.init(packetizerName, streamName, appInstance, streamDef);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();
		
		titleStr = props.getPropertyStr(Base64.equals("", 599 / 195), titleStr);
		// Later reads override earlier ones, so an application property beats the packetizer
		// property for relative URLs.
		relativeUrls = props.getPropertyBoolean(Base64.equals("", 477 / 86), relativeUrls);
		relativeUrls = props.getPropertyBoolean(FileChunk.toString(1046 / 163, ""), relativeUrls);
		relativeUrls = appProps.getPropertyBoolean(FileChunk.toString(43 * 63, ""), relativeUrls);
		relativeUrls = appProps.getPropertyBoolean(Base64.equals("", 63 + 95), relativeUrls);
		
		// Most settings are read under two property keys in turn; when both are present, the
		// second key wins.
		maxChunkCount = props.getPropertyInt(Base64.equals("", 3 * 11), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.equals("", 416 / 78), maxChunkCount);
		
		chunkLogCount = props.getPropertyInt(Base64.equals("", -12 - 51), chunkLogCount);
		chunkLogCount = props.getPropertyInt(FileChunk.toString(693 / 119, ""), chunkLogCount);
		
		playlistChunkCount = props.getPropertyInt(FileChunk.toString(59 - 30, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(FileChunk.toString(-44 - 50, ""), playlistChunkCount);

		repeaterChunkCount = props.getPropertyInt(Base64.equals("", 23 - 43), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.equals("", 61 - -17), repeaterChunkCount);

		chunkDurationTarget = props.getPropertyInt(Base64.equals("", 31 + 125), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.equals("", -68 + 98), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(FileChunk.toString(5 - -55, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.equals("", 660 / 106), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(51 * 63, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(3 + 36, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(Base64.equals("", 57 - -61), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.equals("", 1000 / 179), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(15 * 41, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(124 + 47, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.equals("", 1326 / 212), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.toString(187 / 49, ""), chunkBreakOnPTS);
		
		packetSortTime = props.getPropertyInt(FileChunk.toString(45 * 51, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.toString(12 - 8, ""), packetSortTime);
		
		// HTTP streamer properties are read last here, so they override packetizer properties for
		// the forced baseline profile and, below, the audio-only rendition.
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(-20 - 52, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(950 / 145, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(FileChunk.toString(87 + 123, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(Base64.equals("", 490 / 152), forceH264BaselineProfile);

		audioOnlyRendition = props.getPropertyBoolean(Base64.equals("", 98 + 67), audioOnlyRendition);
		audioOnlyRendition = httpProps.getPropertyBoolean(Base64.equals("", 35 * 25), audioOnlyRendition);

		forceAACProfile = props.getPropertyInt(FileChunk.toString(97 + 107, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(FileChunk.toString(7 * 51, ""), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.equals("", 59 * 5), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.toString(-33 - -7, ""), debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(Base64.equals("", 1402 / 232), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.equals("", -23 - 5), debugMP3Timecodes);
		
		logChunkStats = props.getPropertyBoolean(Base64.equals("", 19 * 47), logChunkStats);
		
		cacheable = props.getPropertyBoolean(Base64.equals("", 35 * 11), cacheable);
		cacheable = props.getPropertyBoolean(Base64.equals("", 57 - 17), cacheable);

		audioGroupCount = props.getPropertyInt(Base64.equals("", 25 - 21), audioGroupCount);
		audioGroupCount = props.getPropertyInt(FileChunk.toString(9 * 55, ""), audioGroupCount);

		encUrlPrefix = props.getPropertyStr(Base64.equals("", 915 / 242), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(FileChunk.toString(-33 - 35, ""), encUrlPrefix);

		useModEncryption = props.getPropertyBoolean(Base64.equals("", 121 - 50), useModEncryption);		
		useModEncryption = appProps.getPropertyBoolean(FileChunk.toString(770 / 204, ""), useModEncryption);

		repeaterKeyStr = props.getPropertyStr(FileChunk.toString(11 * 27, ""), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.equals("", 364 / 55), repeaterKeyStr);

		// Must follow the property reads above, since the handler copies these values when they
		// are set.
		applyPacketHandlerSettings();
		
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 885 / 173) + contextStr + Base64.equals("", -55 - -6) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(56 - 39, "") + contextStr + FileChunk.toString(164 / 32, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1156 / 178, "") + contextStr + FileChunk.toString(-50 - 23, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1317 / 196, "") + contextStr + FileChunk.toString(1253 / 218, "") + playlistChunkCount);
		
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 855 / 143) + contextStr + Base64.equals("", 1271 / 199));

		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 557 / 127) + contextStr + Base64.equals("", 112 - 2) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// Encryption source order: the mod callback when mod encryption is on, otherwise an
		// internally generated key when a URL prefix is set, otherwise the utility lookup; only
		// one branch runs.
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// The callback fills the empty info object in place; it is kept only if the callback
			// made it valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, packetizerName, encInfo, -1, 1);
			if (encInfo.isValid())
			{
				synchronized (encLock)
				{
					this.encInfo = encInfo;
				}						
			}
		}
		else if (encUrlPrefix != null)
		{
			// A null key leaves encInfo null, so chunks are written unencrypted.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, packetizerName);				
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, packetizerName, encKey);
								
				// Key URL is the prefix followed by the application name, instance name and
				// URL-encoded packetizer name, then a fixed suffix.
				String encUrl = encUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";					

				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + ""			
						+ HTTPStreamerUtils.urlEncode(packetizerName) + Base64.equals("", 119 + 36);

				synchronized (encLock)
				{
					// Stores the key both as a hex string and as raw bytes, together with the URL,
					// and marks the info as internally generated.
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, packetizerName);
			if (encInfo != null)
			{
				synchronized (encLock)
				{
					this.encInfo = encInfo;
				}						
			}
		}
		
		// Takes a snapshot under encLock so the checks and logs below read one consistent object
		// even if another thread swaps encInfo.
		CupertinoEncInfo encInfo = null;
		synchronized (encLock)
		{
			encInfo = this.encInfo;
		}						
		
		if (encInfo != null)
		{
			// Only reached with non-null encInfo, which updateEncRepeaterBytes dereferences
			// whenever repeaterKeyStr is set.
			updateEncRepeaterBytes();
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 793 / 130) + contextStr + Base64.equals("", 1149 / 238) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", -3 - 13) + contextStr + FileChunk.toString(851 / 172, "") + encInfo.getEncUrl());
		}
	}
	
	/**
	 * Guards encInfo, encryptor and audioEncryptor; the chunk-writing path takes it briefly for
	 * each block it encrypts.
	 */
	private Object encLock = new Object();
	/**
	 * Derives the repeater form of the current key from repeaterKeyStr and stores it on encInfo;
	 * without repeaterKeyStr, or when the derivation returns null, encInfo keeps its existing
	 * repeater bytes. Callers must ensure encInfo is not null.
	 */
	private final void updateEncRepeaterBytes()
	{
		synchronized (encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeyStr != null)
			{
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			}
			if (encRepeaterBytes != null)
			{
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
		}
	}

	/**
	 * Closes and drops both encryptors; called at the end of each chunk and on reset, so no
	 * encryptor outlives the chunk it was made for.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (encryptor != null)
				encryptor.close();
				
			encryptor = null;
				
			if (audioEncryptor != null)
				audioEncryptor.close();

			audioEncryptor = null;
		}		
	}
	
	/**
	 * Creates a fresh encryptor for the chunk, plus one for the audio-only rendition if enabled,
	 * only when encInfo is present and valid; otherwise both stay null and blocks pass through
	 * unencrypted.
	 */
	private final void createEncryptors(long chunkSeq)
	{
		synchronized (encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encryptor = new CupertinoEncryptor();
				// The chunk sequence is narrowed to int for the encryptor's init.
				encryptor.init(encInfo, (int)chunkSeq);

				if (audioOnlyRendition)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkSeq);
				}
			}
		}
	}

	/**
	 * With mod encryption on, asks the mod callback before each chunk whether the key should
	 * change. The callback works on a copy, so a half-filled or invalid result never replaces the
	 * shared info. The copy is installed only when it is valid and differs from the current one,
	 * and its repeater bytes are then derived again.
	 */
	private final void refreshEncInfo(long chunkSeq)
	{
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = null;
			synchronized (encLock)
			{
				if (this.encInfo == null)
				{
					encInfo = new CupertinoEncInfo();
				}
				else
				{
					// Cloning keeps the callback from changing the object other threads may be
					// reading through getEncryptionInfo.
					encInfo = this.encInfo.clone();
				}
			}
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encInfo, chunkSeq, 3);
			if (encInfo.isValid())
			{
				synchronized (encLock)
				{
					if (!encInfo.equals(this.encInfo))
					{
						this.encInfo = encInfo;
						// Runs while encLock is already held; the nested synchronized block inside
						// is re-entrant on the same lock.
						updateEncRepeaterBytes();
					}
				}
			}
		}		
	}
	
	/**
	 * Copies the current settings into packetHandler; it must run again whenever packetHandler is
	 * replaced, as internalResetStream does.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encLock)
		{
			return encInfo;
		}
	}
	
	/**
	 * Forwards the stream start to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler rather than reusing it, so no buffered state from the old stream
	 * carries over, then clears all chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.equals("", -46 - 43) + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Drops every in-progress chunk, queued holder, previous codec info and encryptor, clears both
	 * chunk maps and rebuilds both playlists from the empty maps. It then appends a repeater entry
	 * for the reset.
	 */
	public void resetStream()
	{
		currentChunkTS = null;
		currentChunkAudio = null;
		pendingTSHolder = null;
		pendingAudioHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		lastVideoInfo = null;
		lastAudioInfo = null;
		lastAudioOnlyInfo = null;
		closeEncryptors();
		// Playlists are rebuilt inside repeaterLock because the builders read the chunk maps that
		// this lock guards.
		synchronized (repeaterLock)
		{
			videoChunks.clear();	
			audioChunks.clear();	
			buildVideoPlaylist();
			buildAudioPlaylist();
		}
		
		synchronized (repeaterLock)
		{
			int listSize = repeaterHolders.size();
			boolean addIt = true;
			// skip if the last repeater entry already marks a stream reset
			if (listSize > 0 && repeaterHolders.get(listSize-1).getRepeaterType() == 4)
				addIt = false;
			
			if (addIt)
			{
				// The sequence number advances only when the entry is actually appended, keeping
				// the list's numbers consecutive.
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq);
				repeaterSeq++;
				repeaterHolders.add(repeaterHolder);
			}
		}		
	}
	
	/**
	 * Records activity time before handing the packet on, so the packetizer counts as active even
	 * if the handler buffers the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Opens a new chunk: bumps chunkSeq, refreshes encryption info, snapshots the key URL and
	 * repeater bytes, and opens the TS chunk and the audio-only chunk if enabled. It then creates
	 * encryptors and queues the header blocks. Header blocks are queued after createEncryptors so
	 * that encryptTS encrypts them with this chunk's key.
	 */
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long startTC)
	{
		chunkSeq++;
		this.streamMode = streamMode;
    	this.videoCodecId = videoCodecId;
    	this.audioCodecId = audioCodecId;
    	
    	// Must come before the snapshot below, so a key changed by the mod callback applies to
    	// this chunk.
    	refreshEncInfo(chunkSeq);
    	
    	String encUrl = "";
    	byte[] encRepeaterBytes = null;
    	
		CupertinoEncInfo encInfo = null;
		synchronized (encLock)
		{
			encInfo = this.encInfo;
    		if (encInfo != null)
    		{
    			encUrl = encInfo.getEncUrl();
    			encRepeaterBytes = encInfo.getEncRepeaterBytes();
    		}
		}
    	
    	// Passes false for writeToRepeater, so the repeater-key conversion in startChunkTS is
    	// skipped here.
    	startChunkTS(chunkSeq, false, streamMode, videoCodecId, audioCodecId, startTC, encUrl, encRepeaterBytes);
    	
    	// start audio only stream if enabled
    	if (audioOnlyRendition)
    	{
    		// The audio-only rendition is AAC unless the audio codec id is 2, the value addToChunk
    		// also sends to MP3 conversion.
    		int _streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    		if (this.audioCodecId == 2) 
    			_streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;

			startChunkAudioTS(chunkSeq, false, _streamMode, videoCodecId, audioCodecId, startTC, encUrl, encRepeaterBytes);
    	}
    	
    	createEncryptors(chunkSeq);
    	
    	if (streamMode == STREAMMODE_TS)
    	{
    		byte[] tsHeader = tsPacketizer.getTSHeader(0x07, this.audioCodecId);
    		// Block timecodes are kept in milliseconds and also multiplied by 90 for the 90 kHz
    		// clock; a start of 2000 ms becomes 180000.
    		CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, startTC, startTC*90);
    		sortTS(tsHolder, false);
    	}
    	else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
    	{
    		byte[] id3Tag = tsPacketizer.getAudioID3TagHeader(startTC*90);
    		CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Tag, 0, id3Tag.length, startTC, startTC*90);
    		sortTS(tsHolder, false);
    	}
    	
    	// Header ID3 frames are re-serialized at every chunk start, so edits made through
    	// getID3FramesHeader take effect from the next chunk.
    	if (!headerID3.isEmpty())
		{
			byte[] data = headerID3.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, data, 0, data.length, startTC, startTC*90);
			sortTS(tsHolder, false);
		}
    	
    	if (audioOnlyRendition)
    	{
    		byte[] id3Tag = tsPacketizer.getAudioID3TagHeader(startTC*90);
    		CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Tag, 0, id3Tag.length, startTC, startTC*90);
    		sortAudioTS(tsHolder, false);
        	
        	if (!headerID3Audio.isEmpty())
    		{
    			byte[] data = headerID3Audio.serialize(true, true, 0);
    			CupertinoTSHolder tsHolder2 = new CupertinoTSHolder(18, -1, data, 0, data.length, startTC, startTC*90);
    			sortAudioTS(tsHolder2, false);
    		}
    	}
	}

	/**
	 * Closes the current chunk: queues footer ID3 blocks, flushes all queued and pending blocks
	 * with the final flag, finalizes the TS and audio-only chunks, and only then closes the
	 * encryptors, which the final flush still needs.
	 */
	public void endChunk(long endTC)
	{
		
		if (!footerID3.isEmpty())
		{
			byte[] data = footerID3.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, data, 0, data.length, endTC, endTC*90);
			sortTS(tsHolder, false);
		}
		
		if (audioOnlyRendition)
		{
	       	if (!footerID3Audio.isEmpty())
			{
				byte[] data = footerID3Audio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, data, 0, data.length, endTC, endTC*90);
				sortAudioTS(tsHolder, false);
			}
		}

		// flush any remaining TS holders
		sortTS(null, true);
		// The audio-only path has no interleave queue, so this call only releases its pending
		// block as final.
		sortAudioTS(null, true);

		// end TS chunk
		endChunkTS(endTC);

		// end audio-only chunk
		if (audioOnlyRendition)
			endChunkAudioTS(endTC);

		// end encryption
		closeEncryptors();
	}

	/**
	 * Audio-only blocks arrive in order and skip interleaving; a null holder with isEndChunk set
	 * releases the pending block as the chunk's last.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean isEndChunk)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);

		if (isEndChunk)
			encryptAudioTS(null);
	}

	/**
	 * Orders blocks before encryption. When the stream lacks audio or video, blocks go straight
	 * through. Otherwise audio and video are queued and the earlier timecode is released while
	 * both queues hold something. Other block types bypass the queues. At chunk end both queues
	 * are drained completely and the pending block is released as final.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean isEndChunk)
	{
		// A codec id of -1 marks a missing track; waiting for the other track would stall output,
		// so blocks are passed on at once.
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioHolders.add(tsHolder);
						break;
					case 9:
						videoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			// Mid-chunk, blocks are released only while both queues are non-empty, so a later
			// block of the other track cannot be overtaken; at chunk end one non-empty queue is
			// enough.
			boolean flushHolders = true;
			if (isEndChunk)
			{
				if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
					flushHolders = false;
			}
			else
			{
				if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
					flushHolders = false;
			}
			
			// interleave audio and video holders by timecode
			while (flushHolders)
			{
				// An empty queue reports Long.MAX_VALUE, so during the end-of-chunk drain the
				// other queue always wins.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
				{
					CupertinoTSHolder audioHolder = audioHolders.get(0);
					audioTimecode = audioHolder.getTimecode();
				}
				
				if (videoHolders.size() > 0)
				{
					CupertinoTSHolder videoHolder = videoHolders.get(0);
					videoTimecode = videoHolder.getTimecode();
				}
				
				// Example: audio queued at 100 and 130 ms, video at 110 ms. Audio 100 goes first,
				// then video 110; the video queue is now empty, so audio 130 waits for the next
				// video block. Equal timecodes release audio first.
				if (videoTimecode < audioTimecode)
				{
					encryptTS(videoHolders.remove(0));
				}
				else
				{
					encryptTS(audioHolders.remove(0));
				}

				if (isEndChunk)
				{
					if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
						break;
				}
				else
				{
					if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
						break;
				}
			}
		}
		
		// Sends a null holder to encryptTS, which releases the held-back block as the chunk's
		// last.
		if (isEndChunk)
		{
			encryptTS(null);
		}			
	}

	/**
	 * Keeps a one-block delay: the previously held block is encrypted and stored when the next
	 * block arrives, and the new one is held in its place. A null tsHolder releases the held block
	 * with the final flag and leaves nothing held.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			synchronized (encLock)
			{
				if (encryptor != null)
				{
					byte[] buffer = pendingTSHolder.getBlock();
					int offset = pendingTSHolder.getOffset();
					int len = pendingTSHolder.getLen();
					// The last argument is true only when no block follows, letting the encryptor
					// finish the chunk's stream on this block.
					byte[] encryptedChunk = encryptor.encryptChunk(buffer, offset, len, tsHolder == null);
					// When the encryptor returns null the block keeps its original bytes;
					// otherwise the holder is pointed at the new buffer from offset 0.
					if (encryptedChunk != null)
					{
						pendingTSHolder.setBlock(encryptedChunk);
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(encryptedChunk.length);
					}					
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}

	/**
	 * Same one-block delay as encryptTS, using the audio-only encryptor and storing into the
	 * audio-only chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioHolder != null)
		{
			synchronized (encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] buffer = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int len = pendingAudioHolder.getLen();
					byte[] encryptedChunk = audioEncryptor.encryptChunk(buffer, offset, len, tsHolder == null);
					if (encryptedChunk != null)
					{
						pendingAudioHolder.setBlock(encryptedChunk);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(encryptedChunk.length);
					}					
				}
			}
			addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		pendingAudioHolder = tsHolder;
	}

	/**
	 * Converts one packet group into segment bytes and passes the result on for ordering. Type 8
	 * is audio, type 9 is video, and types 18 and 15 are data. When the audio-only rendition is
	 * on, audio and data also get a second conversion for it. Video codec configuration only
	 * updates the TS packetizer and produces no block.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioHolder = null;
		
		if (holder.getType() == 8)
		{
			byte[] packetData = null;
			// The conversion follows the stream mode chosen at chunk start: MP3 and AAC modes give
			// raw audio, anything else gives TS packets.
			if (streamMode == STREAMMODE_MP3)
				packetData = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				packetData = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			else
				packetData = tsPacketizer.audioPacketsToTS(holder.getHolders());
			
			if (packetData != null)
			{
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}

			// Only codecs 2 and 10 produce audio-only output; for any other codec the audio-only
			// chunk gets no block.
			if (audioOnlyRendition)
			{
				packetData = null;
				if (holder.getCodec() == 2)
					packetData = tsPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (holder.getCodec() == 10)
					packetData = tsPacketizer.audioPacketsToAAC(holder.getHolders());
				
				if (packetData != null)
				{
					audioHolder = new CupertinoTSHolder(8, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
					audioHolder.setDataLen(holder.getDataLen());
				}
			}
		}
		else if (holder.getType() == 9)
		{
			// Configuration packets are stored in the TS packetizer for use with later video
			// packets instead of being written as blocks.
			if (holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] packetData = tsPacketizer.videoPacketToTS(holder);
				if (packetData != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
			}
		}
		else if (holder.getType() == 18 || holder.getType() == 15)
		{
			ID3Frames id3Frames = null;
			// Reads the field once, so a concurrent setDataHandler cannot turn it null between the
			// check and the call.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
				// If the handler adds no frames, the data packet produces no output at all.
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{				
				byte[] packetData = null;
				
				if (streamMode == STREAMMODE_MP3)
					packetData = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC)
					packetData = tsPacketizer.dataPacketsToAAC(id3Frames);
				else
					packetData = tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
				
				if (packetData != null)
				{
					tsHolder = new CupertinoTSHolder(18, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
				}

				if (audioOnlyRendition)
				{
					packetData = null;									
					if (holder.getCodec() == 2)
						packetData = tsPacketizer.dataPacketsToMP3(id3Frames);
					else if (holder.getCodec() == 10)
						packetData = tsPacketizer.dataPacketsToAAC(id3Frames);
					
					if (packetData != null)
					{
						audioHolder = new CupertinoTSHolder(18, holder.getCodec(), packetData, 0, packetData.length, holder.getTimecode(), holder.getTimecode90());
						audioHolder.setDataLen(holder.getDataLen());
					}					
				}
			}			
		}
		
		// Main-stream blocks are ordered before audio-only blocks, but the two paths are
		// independent and each holds its own pending block.
		if (tsHolder != null)
			sortTS(tsHolder, false);

		if (audioHolder != null)
			sortAudioTS(audioHolder, false);
	}

	/**
	 * Applies new audio codec info to any open chunks and records it in the repeater log as a type
	 * 6 entry, so repeater readers see the change at the right position.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunkAudio != null)
			currentChunkAudio.setCodecInfoAudio(codecInfoAudio);

		if (currentChunkTS != null)
			currentChunkTS.setCodecInfoAudio(codecInfoAudio);

		// The entry is built and numbered outside repeaterLock and appended inside it.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSeq++;
		
		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Video counterpart of setCodecInfoAudio, recorded as a type 5 repeater entry.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunkAudio != null)
			currentChunkAudio.setCodecInfoVideo(codecInfoVideo);
		
		if (currentChunkTS != null)
			currentChunkTS.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSeq++;
		
		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Opens the audio-only chunk and records its start as a type 11 repeater entry. When
	 * writeToRepeater is set and no key has been applied yet, the repeater bytes are first
	 * converted back into an encryption key and written into encInfo.
	 */
	public void startChunkAudioTS(int chunkSeq, boolean writeToRepeater, int streamMode, int videoCodecId, int audioCodecId, long startTC, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

    	// The conversion needs repeater bytes, repeaterKeyStr and existing encInfo; encKeyApplied
    	// is set even when one of them is missing, so it is tried once only.
    	if (writeToRepeater && !encKeyApplied)
    	{
    		synchronized (encLock)
    		{
				if (encRepeaterBytes != null)
				{
					if (repeaterKeyStr != null && encInfo != null)
					{
						byte[] encryptionKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
						if (encryptionKeyBytes != null)
						{
							encInfo.setEncKeyBytes(encryptionKeyBytes);
							encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKeyBytes));
							encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
    		}
    		encKeyApplied = true;
    	}

    	// The chunk takes its cacheable flag, key URL and stream mode from the values in effect at
    	// start; the playlist builders later read them per chunk.
    	currentChunkAudio = new LiveStreamPacketizerCupertinoChunk(chunkSeq);
		currentChunkAudio.setStartTimecode(startTC);
		currentChunkAudio.setCacheable(cacheable);
		currentChunkAudio.setEncUrl(encUrl);
		currentChunkAudio.setEncRepeaterBytes(encRepeaterBytes);
		currentChunkAudio.setStreamMode(streamMode);

       	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, chunkSeq, streamMode, videoCodecId, audioCodecId, encUrl, startTC, encRepeaterBytes);
    	repeaterHolder.setRepeaterType(11);
		repeaterSeq++;
    	synchronized (repeaterLock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
	}
	
	/**
	 * Opens the main TS chunk and records its start in the repeater log, after the same one-time
	 * repeater-key conversion as startChunkAudioTS.
	 */
	public void startChunkTS(int chunkSeq, boolean writeToRepeater, int streamMode, int videoCodecId, int audioCodecId, long startTC, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

    	if (writeToRepeater && !encKeyApplied)
    	{
    		synchronized (encLock)
    		{
				if (encRepeaterBytes != null)
				{
					if (repeaterKeyStr != null && encInfo != null)
					{
						byte[] encryptionKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
						if (encryptionKeyBytes != null)
						{
							encInfo.setEncKeyBytes(encryptionKeyBytes);
							encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKeyBytes));
							encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
    		}
    		encKeyApplied = true;
    	}

    	currentChunkTS = new LiveStreamPacketizerCupertinoChunk(chunkSeq);
    	currentChunkTS.setStartTimecode(startTC);
    	currentChunkTS.setCacheable(cacheable);
    	currentChunkTS.setEncUrl(encUrl);
    	currentChunkTS.setEncRepeaterBytes(encRepeaterBytes);
    	currentChunkTS.setStreamMode(streamMode);

    	// This start entry keeps the type set by the constructor, unlike the audio-only start,
    	// which sets type 11.
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, chunkSeq, streamMode, videoCodecId, audioCodecId, encUrl, startTC, encRepeaterBytes);
		repeaterSeq++;
    	synchronized (repeaterLock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
	}

	/**
	 * Finalizes the audio-only chunk in three separate try blocks: the repeater end entry, the
	 * duration, codec flag and logging, and then storage, trimming and playlist rebuild. A failure
	 * in one block is logged and the later ones still run, so the chunk is still stored.
	 */
	public void endChunkAudioTS(long endTC)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentChunkAudio != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, currentChunkAudio.getChunkIndex(), endTC);
				repeaterHolder.setRepeaterType(12);
				repeaterSeq++;
				synchronized (repeaterLock)
				{	
					repeaterHolders.add(repeaterHolder);
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(43 * 55, "") + getContextStr() + Base64.equals("", 37 - 46) + e.toString());				
		}

		long duration = 0;

		try
		{
			if (currentChunkAudio != null)
			{
				// Timecodes are milliseconds, so a chunk started at 20000 and ended at 30040 lasts
				// 10040 ms.
				duration = endTC - currentChunkAudio.getStartTimecode();
				boolean newCodecInfo = false;
				// Flagged only when both the previous and the current info exist and differ; the
				// first chunk, or a chunk without codec info, is never flagged.
				if (lastAudioOnlyInfo != null && currentChunkAudio.getCodecInfoAudio() != null && !lastAudioOnlyInfo.equals(currentChunkAudio.getCodecInfoAudio()))
					newCodecInfo = true;
				
				lastAudioOnlyInfo = currentChunkAudio.getCodecInfoAudio();
				currentChunkAudio.setNewCodecInfo(newCodecInfo);
				currentChunkAudio.setDuration(duration);

				// A chunkLogCount of 0 logs every chunk; otherwise only chunks with index up to
				// that count are logged.
				if (chunkLogCount == 0 || currentChunkAudio.getChunkIndex() <= chunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-40 - 49, "") + getContextStr() + Base64.equals("", 39 * 27) + currentChunkAudio.getChunkIndex() + FileChunk.toString(7 * 51, "") + currentChunkAudio.getAudioCount() + FileChunk.toString(49 * 23, "") + duration);

				if (logChunkStats)
				{
					long chunkSize = 0;
					long dataSize = currentChunkAudio.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = currentChunkAudio.getBlockList();
					for (LiveStreamingCupertinoBlock block : blocks)
					{
						chunkSize += block.getLen();
					}
					
					// Overhead percent with two decimals: 1,100,000 bytes written for 1,000,000
					// bytes of media gives 100000*10000/1000000 = 1000, shown as 10.0.
					double percentOH = (double)((chunkSize-dataSize)*10000/dataSize)/(double)100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 121 + 18) + getContextStr() + FileChunk.toString(1 + 88, "") + currentChunkAudio.getChunkIndex() + FileChunk.toString(23 - 20, "") + chunkSize + "" + dataSize + Base64.equals("", 39 * 41) + percentOH + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(3 * 25, "") + getContextStr() + Base64.equals("", 90 - 21) + e.toString());				
		}

		try
		{
			// Falls back to the current chunkSeq for trimming when no chunk was open.
			int chunkIndex = chunkSeq;
			synchronized (repeaterLock)
			{			
				if (currentChunkAudio != null)
				{
		        	audioBitrate.addChunk(currentChunkAudio.getSize(), duration);
		        	audioChunks.put(currentChunkAudio.getChunkIndex(), currentChunkAudio);
		        	chunkIndex = currentChunkAudio.getChunkIndex();
	        	}
	        	// Trimming and rebuild run under repeaterLock together with the insert, so a
	        	// playlist reader never sees a map that is mid-change.
	        	trimAudioChunks(chunkIndex);
	        	buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{				
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 96 - 45) + getContextStr() + FileChunk.toString(-28 + 80, "") + e.toString());				
		}

		currentChunkAudio = null;
	}
	
	/**
	 * Finalizes the TS chunk with the same three-stage structure as endChunkAudioTS, also trimming
	 * the repeater log and counting the finished chunk.
	 */
	public void endChunkTS(long endTC)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentChunkTS != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, currentChunkTS.getChunkIndex(), endTC);
				repeaterSeq++;
				synchronized (repeaterLock)
				{	
					repeaterHolders.add(repeaterHolder);
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(53 * 49, "") + getContextStr() + Base64.equals("", 41 * 15) + e.toString());				
		}

		long duration = 0;
		
		try
		{
			if (currentChunkTS != null)
			{
				duration = endTC - currentChunkTS.getStartTimecode();
				boolean newCodecInfo = false;
				// A change in either audio or video codec info marks the chunk, which
				// buildVideoPlaylist turns into an extra line before its entry.
				if (lastAudioInfo != null && currentChunkTS.getCodecInfoAudio() != null && !lastAudioInfo.equals(currentChunkTS.getCodecInfoAudio()))
					newCodecInfo = true;
				if (lastVideoInfo != null && currentChunkTS.getCodecInfoVideo() != null && !lastVideoInfo.equals(currentChunkTS.getCodecInfoVideo()))
					newCodecInfo = true;
				
				lastAudioInfo = currentChunkTS.getCodecInfoAudio();
				lastVideoInfo = currentChunkTS.getCodecInfoVideo();
				currentChunkTS.setNewCodecInfo(newCodecInfo);
				currentChunkTS.setDuration(duration);

	 			// Same logging rule as the audio-only path: a chunkLogCount of 0 logs every chunk.
	 			if (chunkLogCount == 0 || currentChunkTS.getChunkIndex() <= chunkLogCount)
	 				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 136 / 39) + getContextStr() + FileChunk.toString(342 / 57, "") + currentChunkTS.getChunkIndex() + Base64.equals("", -48 - -14) + currentChunkTS.getAudioCount() + "" + currentChunkTS.getVideoCount() + "" + currentChunkTS.getVideoKeyCount() + Base64.equals("", -34 - -64) + duration);
	 			
				if (logChunkStats)
				{
					long chunkSize = 0;
					long dataSize = currentChunkTS.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = currentChunkTS.getBlockList();
					for (LiveStreamingCupertinoBlock block : blocks)
					{
						chunkSize += block.getLen();
					}
					
					double percentOH = (double)((chunkSize-dataSize)*10000/dataSize)/(double)100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 22 - -56) + getContextStr() + Base64.equals("", 17 + 4) + currentChunkTS.getChunkIndex() + Base64.equals("", -44 - -16) + chunkSize + "" + dataSize + FileChunk.toString(42 + 4, "") + percentOH + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(-28 - -10, "") + getContextStr() + Base64.equals("", 355 / 53) + e.toString());				
		}
            	
		try
		{
			int chunkIndex = chunkSeq;
			synchronized (repeaterLock)
			{			
				if (currentChunkTS != null)
				{
		        	// The chunk's total block size and duration feed the rolling bitrate that
		        	// getCalculatedBitrate reports.
		        	chunkBitrate.addChunk(currentChunkTS.getSize(), duration);
		        	videoChunks.put(currentChunkTS.getChunkIndex(), currentChunkTS);
		        	chunkIndex = currentChunkTS.getChunkIndex();
	        	}
	        	// Also trims the repeater log, since this index marks how far the main stream has
	        	// committed.
	        	trimVideoChunks(chunkIndex);
	        	buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{				
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(15 - -29, "") + getContextStr() + Base64.equals("", -12 - -13) + e.toString());				
		}

		endedChunkCount++;
		currentChunkTS = null;
	}

	/**
	 * Stores an encrypted audio-only block: appends a type 13 repeater entry carrying the block,
	 * then adds its bytes to the open audio-only chunk and updates its counts.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, currentChunkAudio.getChunkIndex(), tsHolder);
    	repeaterHolder.setRepeaterType(13);

    	repeaterSeq++;
		synchronized (repeaterLock)
		{	
			repeaterHolders.add(repeaterHolder);
		}
		
		if (currentChunkAudio != null)
		{
			byte[] tsPacket = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					currentChunkAudio.incAudioCount();
					break;
				case 9:
					currentChunkAudio.incVideoCount();
					if (tsHolder.isKey())
						currentChunkAudio.incVideoKeyCount();
					break;
			}

			currentChunkAudio.addBlock(tsPacket, tsHolder.getOffset(), tsHolder.getLen());
			currentChunkAudio.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Stores an encrypted main-stream block: appends a repeater entry carrying it, then adds the
	 * bytes to the open TS chunk and updates its counters.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSeq, currentChunkTS.getChunkIndex(), tsHolder);
    	repeaterSeq++;
		synchronized (repeaterLock)
		{	
			repeaterHolders.add(repeaterHolder);
		}
		
		if (currentChunkTS != null)
		{
			byte[] tsPacket = tsHolder.getBlock();

			// Only audio and video blocks are counted; header, ID3 and data blocks add bytes but
			// no count.
			switch (tsHolder.getType())
			{
				case 8:
					currentChunkTS.incAudioCount();
					break;
				case 9:
					currentChunkTS.incVideoCount();
					if (tsHolder.isKey())
						currentChunkTS.incVideoKeyCount();
					break;
			}

			currentChunkTS.addBlock(tsPacket, tsHolder.getOffset(), tsHolder.getLen());
			// dataSize is the media payload before packetizing, so it differs from the stored
			// block length that the chunk stats compare it with.
			currentChunkTS.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns the sequence number of the newest repeater entry, or -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (repeaterLock)
		{	
			int listSize = repeaterHolders.size();
			if (listSize > 0)
			{
				seq = repeaterHolders.get(listSize-1).getSequence();
			}
		}
		
		return seq;
	}
	
	/**
	 * Copies repeater entries from fromSeq onward into holderList; a negative fromSeq copies all.
	 * The offset works only because entries carry consecutive numbers and are removed only from
	 * the front.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holderList, long fromSeq)
	{
		synchronized (repeaterLock)
		{
			if (fromSeq < 0)
			{
				holderList.addAll(repeaterHolders);
			}
			else
			{
				int listSize = repeaterHolders.size();
				if (listSize > 0)
				{
					long firstSeq = repeaterHolders.get(0).getSequence();
					// Example: first entry 40 and fromSeq 45 give offset 5, starting at the entry
					// numbered 45. A fromSeq older than the first entry gives a negative offset
					// and copies nothing; one past the last entry also copies nothing.
					int offset = (int)(fromSeq-firstSeq);
					if (offset >= 0)
					{
						for (int i = offset; i < listSize; i++)
						{
							holderList.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps at most maxChunkCount audio-only chunks, dropping the lowest index first.
	 */
	private final void trimAudioChunks(int commitSeq)
	{
		while (audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
    }	

	/**
	 * Keeps at most maxChunkCount TS chunks, then drops repeater entries belonging to chunks more
	 * than repeaterChunkCount behind commitSeq. Must be called with repeaterLock held.
	 */
	private final void trimVideoChunks(int commitSeq)
	{
		while (videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}

		int listSize = repeaterHolders.size();
		while (listSize > 0)
		{
			// Example: commitSeq 20 with repeaterChunkCount 3 drops leading entries whose chunk id
			// is below 17 and stops at the first entry for chunk 17 or later.
			if (repeaterHolders.get(0).getChunkId() >= (commitSeq-repeaterChunkCount))
			{
				break;
			}
			
			repeaterHolders.remove(0);
			listSize = repeaterHolders.size();
		}
    }	
	
	/**
	 * Maps a requested file name to its chunk index and returns that chunk while it is still in
	 * the window; a negative index, a trimmed chunk or a parse error all give null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String httpFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;		
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(httpFilename);
			if (chunkId >= 0)
			{
				synchronized (repeaterLock)
				{				
					chunk = videoChunks.get(new Integer(chunkId));
				}
			}									
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(86 - 81, "") + e.toString());
		}
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String httpFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;		
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(httpFilename);
			if (chunkId >= 0)
			{
				synchronized (repeaterLock)
				{				
					chunk = audioChunks.get(new Integer(chunkId));
				}
			}									
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(40 - 22, "") + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Exposes the lock that guards the published playlist strings, so callers can read several of
	 * them consistently.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized (playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized (playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized (playlistLock)
		{
			return resolutionStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr;
		}
	}	

	public String getCodecsAudioStr()
	{
		synchronized (playlistLock)
		{
			return audioCodecsStr;
		}
	}

	/**
	 * True when the published playlist equals the fixed text compared here.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = false;
		
		synchronized (playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.equals("", 97 - 84));
		}
		
		return isEmpty;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = false;
		
		synchronized (playlistLock)
		{
			isEmpty = playlistAudioStr.equals(FileChunk.toString(101 + 5, ""));
		}
		
		return isEmpty;
	}
	
	/**
	 * Rebuilds the audio-only playlist text from the last playlistChunkCount chunks and publishes
	 * it together with the audio codecs string. Callers hold repeaterLock, since the chunk map is
	 * read here. With no chunks the text stays at the initial value written before the size check.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("", 5 - -32));

		String newAudioCodecsStr = null;
		
		// rebuild playlist string
		try
		{
			int listSize = audioChunks.size();
			if (listSize > 0)
			{
				// Example: 10 chunks kept with a window of 3 gives startOffset 7, so chunks
				// firstSEQ+7 to firstSEQ+9 are listed; fewer chunks than the window list all of
				// them.
				int startOffset = listSize-playlistChunkCount;
				if (startOffset < 0)
					startOffset = 0;
				
				sb.setLength(0);
						
				// Chunks are looked up as firstSEQ plus an offset, which relies on the kept
				// indexes being consecutive, as trimming from the front keeps them.
				int firstSEQ = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstSEQ+startOffset));
				
				sb.append(FileChunk.toString(1 + 110, ""));
				
				// The maximum is reset to the target when unset or above five times the target,
				// then raised to the longest chunk in the window. Example with a 10000 ms target:
				// a stored 60000 resets to 10000 and then rises to 10200 if a listed chunk lasts
				// that long.
				if (maxAudioDuration < 0 || maxAudioDuration > (chunkDurationTarget*5))
					maxAudioDuration = chunkDurationTarget;
				
				for (int i = startOffset; i < listSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk durationChunk = audioChunks.get(new Integer(firstSEQ+i));
					long chunkDuration = durationChunk.getDuration();
					if (chunkDuration > maxAudioDuration)
						maxAudioDuration = chunkDuration;
				}
				
				sb.append(FileChunk.toString(907 / 149, "") + (cacheable ? Base64.equals("", 56 + 54) : FileChunk.toString(47 * 37, "")) + "\n");
				sb.append(Base64.equals("", 483 / 73) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration) + "\n");
				sb.append(Base64.equals("", 72 - 14) + chunk.getChunkIndex() + "\n");
				
				String lastEncUrl = "";
				
				// The codecs string is taken from the first chunk in the window that yields one.
				for (int i = startOffset; i < listSize; i++)
				{
					chunk = audioChunks.get(new Integer(firstSEQ+i));
					if (newAudioCodecsStr == null)
						newAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
				
					String latestEncUrl = chunk.getEncUrl();
					// A key line is written before the first chunk and again whenever the key URL
					// changes (compared case-insensitively), so consecutive chunks sharing a key
					// get one line.
					if (latestEncUrl != null && latestEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(latestEncUrl))
					{
						String keyStr = Base64.equals("", 23 + 123).replace("", Base64.equals("", 506 / 123));

						String urlStr = latestEncUrl;
						if (latestEncUrl.indexOf("") >= 0)
							urlStr += "";
						
						urlStr = urlStr + FileChunk.toString(994 / 232, "");
							
						keyStr = keyStr.replace(FileChunk.toString(566 / 111, ""), urlStr);
						sb.append(keyStr + "\n");
						
						lastEncUrl = latestEncUrl;
					}
					
					// The entry URL comes from a template; relativeUrls switches to a second
					// template, and the chunk index and file extension for its stream mode are
					// then filled in.
					String urlStr = Base64.equals("", 5 + 66);
					if (relativeUrls)
						urlStr = FileChunk.toString(972 / 147, "");

					sb.append(FileChunk.toString(53 * 5, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					sb.append(urlStr.replace(Base64.equals("", -47 - -43), "".replace(Base64.equals("", 7 * 5), "" + chunk.getChunkIndex())).replace(Base64.equals("", -66 - -1), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 26 + 10) + e.toString());				
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			audioCodecsStr = newAudioCodecsStr;
			playlistAudioStr = sb.toString();
		}
	}
	
	/**
	 * Rebuilds the main playlist in the same way as buildAudioPlaylist, also collecting video
	 * codec and resolution strings and adding a marker line before any chunk flagged with new
	 * codec info. Results are published under playlistLock; callers hold repeaterLock.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("", 10 - -9));

		String newAudioCodecsStr = null;				
		String newVideoCodecsStr = null;
		String newResolutionStr = null;
		
		// rebuild playlist string
		try
		{
			int listSize = videoChunks.size();
			if (listSize > 0)
			{
				int startOffset = listSize-playlistChunkCount;
				if (startOffset < 0)
					startOffset = 0;
				
				sb.setLength(0);
						
				int firstSEQ = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstSEQ+startOffset));
				
				sb.append(FileChunk.toString(21 * 7, ""));
				
				// Same clamp-then-raise rule as the audio playlist, kept separately in
				// maxVideoDuration.
				if (maxVideoDuration < 0 || maxVideoDuration > (chunkDurationTarget*5))
					maxVideoDuration = chunkDurationTarget;
				
				for (int i = startOffset; i < listSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk durationChunk = videoChunks.get(new Integer(firstSEQ+i));
					long chunkDuration = durationChunk.getDuration();
					if (chunkDuration > maxVideoDuration)
						maxVideoDuration = chunkDuration;
				}

				sb.append(FileChunk.toString(42 + 71, "") + (cacheable ? FileChunk.toString(17 * 39, "") : FileChunk.toString(3 + 39, "")) + "\n");
				sb.append(Base64.equals("", 371 / 58) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoDuration) + "\n");
				sb.append(FileChunk.toString(-42 - -52, "") + chunk.getChunkIndex() + "\n");
				
				String lastEncUrl = "";
				
				for (int i = startOffset; i < listSize; i++)
				{
					chunk = videoChunks.get(new Integer(firstSEQ+i));
					// Each string is taken from the first chunk in the window that yields one, so
					// a chunk without codec info does not blank it.
					if (newAudioCodecsStr == null)
						newAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (newVideoCodecsStr == null)
						newVideoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if (newResolutionStr == null)
						newResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
				
					String latestEncUrl = chunk.getEncUrl();
					if (latestEncUrl != null && latestEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(latestEncUrl))
					{
						String keyStr = FileChunk.toString(59 * 53, "").replace("", FileChunk.toString(33 - -33, ""));

						String urlStr = latestEncUrl;
						if (latestEncUrl.indexOf("") >= 0)
							urlStr += "";

						urlStr = urlStr + FileChunk.toString(683 / 227, "");
						keyStr = keyStr.replace(FileChunk.toString(53 * 45, ""), urlStr);
						sb.append(keyStr + "\n");
						
						lastEncUrl = latestEncUrl;
					}
					
					String urlStr = FileChunk.toString(1018 / 171, "");
					if (relativeUrls)
						urlStr = Base64.equals("", 25 - 23);

					// Set by endChunkTS when the codec info differs from the previous chunk's.
					if (chunk.isNewCodecInfo())
					{
						sb.append(FileChunk.toString(746 / 187, ""));
					}
					
					sb.append(FileChunk.toString(55 * 43, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					sb.append(urlStr.replace(Base64.equals("", -31 - -5), "".replace(FileChunk.toString(-34 - 18, ""), "" + chunk.getChunkIndex())).replace(FileChunk.toString(33 - 18, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(41 * 53, "") + e.toString());				
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			// Joins video and audio codecs with a separator when both exist, otherwise publishes
			// whichever exists, or null when neither does.
			if (newVideoCodecsStr != null && newAudioCodecsStr != null)
				codecsStr = newVideoCodecsStr + FileChunk.toString(431 / 95, "") + newAudioCodecsStr;
			else if (newVideoCodecsStr != null)
				codecsStr = newVideoCodecsStr;
			else if (newAudioCodecsStr != null)
				codecsStr = newAudioCodecsStr;
			else
				codecsStr = null;
			
			resolutionStr = newResolutionStr;
			playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;				
	}

	/**
	 * Rolling main-stream bitrate plus the ID3 header and footer bytes spread over the target
	 * duration; it reports -1 before any chunk has ended.
	 */
	public long getCalculatedBitrate()
	{
		synchronized (repeaterLock)
		{
			long calcVideoBitrate = chunkBitrate.getBitrate();
	
			if (chunkDurationTarget > 0)
			{
				// Example: a 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400
				// bits per second.
				calcVideoBitrate += headerID3.getSize()*8L*1000L/chunkDurationTarget;
				calcVideoBitrate += footerID3.getSize()*8L*1000L/chunkDurationTarget;
			}
			
			return calcVideoBitrate;
		}
	}

	/**
	 * Audio-only counterpart of getCalculatedBitrate, using audioBitrate and the audio ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized (repeaterLock)
		{
			long calcAudioBitrate = audioBitrate.getBitrate();
	
			if (chunkDurationTarget > 0)
			{
				calcAudioBitrate += headerID3Audio.getSize()*8L*1000L/chunkDurationTarget;
				calcAudioBitrate += footerID3Audio.getSize()*8L*1000L/chunkDurationTarget;
			}
			
			return calcAudioBitrate;
		}
	}

	/**
	 * Returns the live frames object, so changes made by a caller are serialized into the next
	 * chunk start; the other three getters work the same way for footers and audio.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return headerID3;
	}

	public ID3Frames getID3FramesFooter()
	{
		return footerID3;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerID3Audio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return footerID3Audio;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Only updates the field; the packet handler picks up the new writer at the next
	 * applyPacketHandlerSettings, which runs in init and on stream reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Takes effect for the next data packet, since addToChunk reads the field on each call.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
}
