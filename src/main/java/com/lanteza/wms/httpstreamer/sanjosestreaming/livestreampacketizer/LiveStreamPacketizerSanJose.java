/*
 * Turns a live stream into numbered chunks and keeps a sliding window of them, along with playlist
 * text and ABST bootstrap bytes that describe that window. Packets go through internalHandlePacket
 * to a packet handler that has this object registered as its chunk writer. The chunk-writer
 * methods run in a fixed order: startChunk opens a chunk, addToChunk and the metadata and codec
 * setters feed it, and endChunk closes it. Audio and video blocks are interleaved by timecode and
 * held back one block for optional encryption before they are appended, and each step is also
 * recorded as a sequenced repeater item. Closing a chunk stores it under the lock, trims the
 * window and rebuilds the playlist and ABST data, which readers fetch through synchronized
 * getters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{

	// stream modes
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	// properties
	private int maxChunkCount = 10;
	/**
	 * Number of stored chunks that isPlaylistReady requires before it reports true.
	 */
	private int playlistMinChunks = 1;
	private int logChunkLimit = 10;
	private int abstWindowSize = 4;
	/**
	 * Number of chunks, counted back from the newest, whose repeater items are kept; see
	 * trimChunkWindow.
	 */
	private int repeaterWindow = 4;
	/**
	 * Chunk duration settings are not used here directly; applyPacketHandlerSettings hands them to
	 * the packet handler, which decides where chunks break.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Passed to the packet handler; zero is the default value.
	 */
	private int packetSortTime = 0;
	private String encryptionKeySalt = null;
	private String repeaterKey = null;
	private boolean sanJoseEnabled = true;
	private boolean logBlockStats = false;

	private String titleStr = null;
	private boolean cacheable = false;

	// general
	private Object lock = new Object();	// guards chunks, repeater items and playlist/ABST data
	/**
	 * Completed chunks keyed by chunk index. The TreeMap keeps the keys ordered, so firstKey is
	 * the oldest chunk and lastKey the newest, and trimming removes from the front. Guarded by
	 * lock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once per startChunk and used as the new chunk's index, so the first chunk is 1.
	 */
	private int chunkCounter = 0;

	// playlist/abst data
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstPartialData = new ABSTData();
	/**
	 * Chooses which ABST variant getABSTStartData returns: the full one keeps one more leading
	 * chunk than the partial one.
	 */
	private boolean useFullABST = true;
	/**
	 * Copied from abstCounter each time the ABST data is rebuilt, so it rises by one per rebuild;
	 * -1 means nothing has been built yet.
	 */
	private int abstBootstrapVersion = -1;

	//encryption
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set after the first file-writing startChunkTS, so a key carried in repeater bytes is applied
	 * at most once.
	 */
	private boolean encKeyApplied = false;
	
	//packetizer
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	//repeater
	private long repeaterSequence = 0;
	/**
	 * Sequence of repeater items in append order. Every increment of repeaterSequence is paired
	 * with one append, and trimming only removes from the front, so an item's list index equals
	 * its sequence minus the first item's sequence.
	 */
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	/**
	 * Set by startChunk. sortTS interleaves audio and video only when neither chunkTsLast nor
	 * chunkTsStream is -1.
	 */
	private int chunkTsFirst = -1;
	private int chunkTsLast = -1;
	private int chunkTsStream = -1;
	
	//current data
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The block written last, held back until the next block arrives or the chunk is flushed, so
	 * the encryptor can be told which block is final.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	
	//sorting
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

	//other
	private String streamName = null;
	/**
	 * Counter behind abstBootstrapVersion. It is never reset, so a stream reset does not restart
	 * the version numbers.
	 */
	private int abstCounter = 0;
	
	// stats
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second taken from the first chunk's data size and duration. It is computed once,
	 * while it is still zero or below, and feeds the playlist's bandwidth and bitrate attributes.
	 */
	private int estimatedBitrate = 0;

	@Override
	public void init(String name, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(name, title, appInstance, packetizerItem);
		
		// Two layers of settings: props belongs to this packetizer and appProps to the
		// application. Each setting is read under two keys, and the second read uses the first
		// result as its default, so a value set under the later key wins.
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = name;
		
		// The title falls back to the stream name and ends up as the movie id in the ABST data.
		titleStr = props.getPropertyStr(Base64.equals("", -14 - -15),titleStr);
		if (titleStr == null)
			titleStr = name;

		// Four reads feed sanJoseEnabled. The last two come from the application properties, so
		// the application setting overrides the packetizer's own.
		sanJoseEnabled = props.getPropertyBoolean(FileChunk.toString(41*29, ""), sanJoseEnabled);
		sanJoseEnabled = props.getPropertyBoolean(FileChunk.toString(-53 - -37, ""), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(FileChunk.toString(-39-49, ""), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(FileChunk.toString(660/130, ""), sanJoseEnabled);
		useFullABST = appProps.getPropertyBoolean(Base64.equals("", 10-63),  useFullABST);

		maxChunkCount = props.getPropertyInt(Base64.equals("", 528/146), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.equals("", -38 - -24), maxChunkCount);

		playlistMinChunks = props.getPropertyInt(Base64.equals("", 38+56), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(FileChunk.toString(443/110, ""), playlistMinChunks);

		logChunkLimit = props.getPropertyInt(Base64.equals("", 7*35), logChunkLimit);
		logChunkLimit = props.getPropertyInt(FileChunk.toString(13*31, ""), logChunkLimit);

		abstWindowSize = props.getPropertyInt(Base64.equals("", 445/122), abstWindowSize);
		abstWindowSize = props.getPropertyInt(FileChunk.toString(49*11, ""), abstWindowSize);

		repeaterWindow = props.getPropertyInt(FileChunk.toString(456/89, ""), repeaterWindow);
		repeaterWindow = props.getPropertyInt(Base64.equals("", -13 - -61), repeaterWindow);

		chunkDurationTarget = props.getPropertyInt(Base64.equals("", 1014/189), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.toString(53+16, ""), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.equals("", 51-45), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.equals("", 635/106), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(FileChunk.toString(45+25, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(27*21, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(FileChunk.toString(48+91, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.equals("", 21*3), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(28-58, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(63*43, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.equals("", 293/69), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.equals("", 39*17), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.equals("", 105+7), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.equals("", 41 - -42), packetSortTime);
		
		debugEnabled = props.getPropertyBoolean(Base64.equals("", 57+73), debugEnabled);
		debugEnabled = props.getPropertyBoolean(FileChunk.toString(33*23, ""), debugEnabled);
		debugAACTimecodes = props.getPropertyBoolean(Base64.equals("", 741/125), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.equals("", 509/144), debugAACTimecodes);
		logBlockStats = props.getPropertyBoolean(Base64.equals("", 4-3), logBlockStats);
		cacheable = props.getPropertyBoolean(FileChunk.toString(59*19, ""), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.toString(728/175, ""), cacheable);
		
		encryptionKeySalt = props.getPropertyStr(Base64.equals("", 18+29), encryptionKeySalt);
		// The salt and the repeater key also take application-level values over packetizer ones.
		encryptionKeySalt = appProps.getPropertyStr(FileChunk.toString(9*23, ""), encryptionKeySalt);

		repeaterKey = props.getPropertyStr(FileChunk.toString(-58 - -35, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.equals("", 25+94), repeaterKey);

		// Must come after all the properties are read, because it copies the final values into the
		// packet handler.
		applyPacketHandlerSettings();

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals("", 458/76)+contextStr+FileChunk.toString(53*55, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(-62 - -50, "")+contextStr+Base64.equals("", 18-8)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(-2-20, "")+contextStr+Base64.equals("", 3*45)+abstWindowSize);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals("", 46-54)+contextStr+FileChunk.toString(24+60, ""));

		// with a salt the key comes from the HTTP streamer context, otherwise from the application's settings
		if (encryptionKeySalt != null)
		{
			// With a salt configured, the key bytes come from the virtual host's HTTP streamer
			// context. If none are returned, encInfo stays null and the stream is not encrypted.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			if (encKeyBytes != null)
			{
				// Gives application modules a chance to handle the new live key before the
				// encryption info is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encKeyBytes);

				String uniqueName = encryptionKeySalt;
				if (!uniqueName.endsWith(""))
					uniqueName += "";
				// The unique name joins the salt, the application name, the instance name and the
				// stream name, so it differs for each stream of each application instance.
				uniqueName += appInstance.getApplication().getName()+""+appInstance.getName()+""+name+Base64.equals("", 85-7);
				
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes),encKeyBytes,uniqueName);
				encInfo.setInternal(true);			
			}
		}
		else
		{
			// Without a salt the encryption info comes from the application's settings via the
			// utility class, which may return null.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
		}

		// When a repeater key is set, the encryption key is also converted into repeater bytes.
		// These travel with each chunk's repeater item, and startChunkTS turns them back into a
		// key on the receiving side.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(1020/175, "")+contextStr+FileChunk.toString(6+87, "")+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(682/106, "")+contextStr+Base64.equals("", 160/43)+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Copies the configured values into the current packet handler and registers this object as
	 * its chunk writer. It must run again whenever the handler is replaced, as internalResetStream
	 * does.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		return encInfo==null?null:encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Forwards the start of a stream to the packet handler; chunks begin only when the handler
		// calls startChunk.
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 754/125)+stream.getContextStr()+"");

		// Replacing the handler drops all of its buffered packet state. Without the next call the
		// new handler would have default settings and no chunk writer.
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();

		resetStream();
	}

	/**
	 * Drops the open chunk, the queued blocks and the encryptor, and empties the chunk map.
	 * rebuildABST skips an empty map, so the playlist and ABST bytes built earlier stay in place
	 * until the next chunk ends.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		
		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;
		
		synchronized (lock)
		{
			chunks.clear();
			rebuildABST();
		}
		
		// A reset marker is appended to the repeater list unless the last item already has the
		// same type, so repeated resets leave one marker. The sequence only advances when the item
		// is added.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);

		synchronized (lock)
		{
			boolean addItem = true;

			// do not add repeater items of the same type back-to-back
			int repeaterHolderSize = repeaterHolders.size();
			if (repeaterHolderSize > 0 && repeaterHolders.get(repeaterHolderSize - 1).getRepeaterType() == repeaterHolder.getRepeaterType())
				addItem = false;
			
			if (addItem)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// touch records activity time for the packetizer base class before the handler processes
		// the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		// Converts a metadata packet into a block; a null block means nothing could be built, and
		// the call is dropped.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (block == null)
			return;
		
		SanJoseTSHolder holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
		setMetaData(holder);
	}

	/**
	 * The metadata is attached to the open chunk, if any, and is always appended to the repeater
	 * list under its own repeater type. A metadata call made between chunks therefore still
	 * reaches repeater readers.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);

		repeaterHolder.setRepeaterType(7);

		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Same pattern as the metadata setter: the codec info goes to the open chunk if there is one
	 * and always becomes a typed repeater item.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfo);
	
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfo);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfo);
	
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfo);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Debug helper that prints the repeater item types to standard output, printing a run of
	 * identical types only once.
	 */
	public void debugDumpRepeater()
	{
		int prevItemType = -1;
		System.out.println(FileChunk.toString(1-34, ""));
		for(SanJoseRepeaterHolder repeaterHolder : repeaterHolders)
		{
			if (repeaterHolder.getRepeaterType() == prevItemType)
				continue;
			prevItemType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prevItemType));
		}
	}

	// Start a new chunk and queue its header block
	public void startChunk(int streamMode, int tsLast, int tsStream, long timecode)
	{
		// The chunk index is assigned before startChunkTS so that the chunk and its repeater start
		// item share it.
		chunkCounter++;
		
		chunkTsFirst = streamMode;
		chunkTsLast = tsLast;
		chunkTsStream = tsStream;

		// An empty URL and null repeater bytes are passed when no encryption info exists.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter, false, streamMode, tsLast, tsStream, timecode, encUrl, encRepeaterBytes);
		
		// header block; its size field is filled in by endChunk
		byte[] block = new byte[8];
		System.arraycopy(FileChunk.toString(-53-32, "").getBytes(), 0, block, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, block, 0, block.length, timecode), false);
	}

	// Finish a chunk.  Flush pending ts frames and write finished repeaterHolder item
	public void endChunk(long timecode)
	{
		// Flushes both queues and the held-back block first, so the header block is in the chunk's
		// block list before its size field is written.
		sortTS(null, true);
		
		// The header is assumed to be block 0, since startChunk queued it before any media block.
		// The chunk size is written big-endian into its first four bytes.
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		// endChunkTS stores the chunk and clears currentChunk, so the next chunk must start with
		// startChunk before any addToChunk call.
		endChunkTS(timecode);
		
		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;
	}

	/**
	 * Merges audio (type 8) and video (type 9) into timecode order. Without a flush it writes only
	 * while both queues have blocks, so one stream waits for the other. With flushAll it drains
	 * whatever remains. Example: audio at 100 and 140, video at 120: the writes are audio 100 and
	 * video 120, then audio 140 waits for more video.
	 */
	public void sortTS(SanJoseTSHolder inHolder, boolean flushAll)
	{
		// If the stream positions were not given, no sorting is done and each block passes
		// straight through.
		if (chunkTsLast == -1 || chunkTsStream == -1)
		{
			if (inHolder != null)
				encryptTS(inHolder);
		}
		else
		{
			if (inHolder != null)
			{
				switch(inHolder.getType())
				{
					case 8:
					{
						audioHolders.add(inHolder);
						break;
					}
					case 9:
					{
						videoHolders.add(inHolder);
						break;
					}
					// Any other type skips the queues and can reach the chunk ahead of audio or
					// video that is still waiting.
					default:
					{
						encryptTS(inHolder);
					}
				}			
			}
	
			boolean writePass = false;
			if (flushAll)
				writePass = audioHolders.size() > 0 || videoHolders.size() > 0;
			else
				writePass = audioHolders.size() > 0 && videoHolders.size() > 0;
			
			while (writePass)
			{
				long tvAudio = Long.MAX_VALUE;
				long tvVideo = Long.MAX_VALUE;
	
				SanJoseTSHolder holder = null;
				if (audioHolders.size() > 0)
					tvAudio = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					tvVideo = videoHolders.get(0).getTimecode();
					
				// On equal timecodes audio goes first, because only a strictly smaller video
				// timecode picks video.
				if (tvVideo < tvAudio)
					holder = videoHolders.remove(0);
				else
					holder = audioHolders.remove(0);
	
				encryptTS(holder);
	
				if (flushAll)
					writePass = audioHolders.size() > 0 || videoHolders.size() > 0;
				else
					writePass = audioHolders.size() > 0 && videoHolders.size() > 0;
			}
		}
			
		// flush the last pending holder
		if (flushAll)
			encryptTS(null);
	}

	/**
	 * Writes the previously held block and keeps the new one in its place, so each block is
	 * written one call late. A null argument writes the held block and leaves nothing pending.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				// The encryptor is told whether this block is the final one (holder == null),
				// which matters for how it ends the chunk's encrypted data.
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				// a null holder marks the last block of the chunk
				byte[] encBlock = encryptor.encryptChunk(block, offset, len, holder == null);
				if (encBlock != null)
				{
					// replace the block with its encrypted copy
					pendingTSHolder.setBlock(encBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBlock.length);
				}
			}
	
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = holder;		
	}

	/**
	 * Wraps each packet as a block and sends it through sortTS. Audio and video codec-config
	 * packets are skipped here, since codec data reaches the chunk through the codec-info setters.
	 * Other types are always converted.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder holder = null;

		if (packetHolder.getType()==8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					holder.setDataLen(packetHolder.getDataLen());
					sortTS(holder, false);
				}
			}
		}
		else if (packetHolder.getType()==9)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					holder.setDataLen(packetHolder.getDataLen());
					// Only video blocks carry the key-frame flag, which addToChunkTS counts per
					// chunk.
					if (packetHolder.getType() == 9)
						holder.setKey(packetHolder.isKey());
									
					sortTS(holder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				holder.setDataLen(packetHolder.getDataLen());
				sortTS(holder, false);
			}
		}
	}
	
	/**
	 * Opens a new chunk and records a start item in the repeater list. When writeToFile is set,
	 * encryption has not been applied yet, and repeater bytes, a repeater key and encInfo are all
	 * present, the real key is recovered from the repeater bytes and stored in encInfo.
	 * encKeyApplied is then set, so this happens at most once.
	 */
	public void startChunkTS(int chunkIndex, boolean writeToFile, int streamMode, int tsLast, int tsStream, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (writeToFile && !encKeyApplied)
		{
			if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, tsLast, tsStream, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Finishes the chunk in three separately guarded steps: a repeater end item, the duration and
	 * logging, then storing the chunk and rebuilding the window data. A failure in one step is
	 * logged and the next still runs.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				
				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 63*57)+getContextStr()+Base64.equals("", 25*55)+e.toString());
			}
		}

		if (currentChunk != null)
		{
			try
			{
				// The duration is the end timecode minus the start timecode, e.g. 30000 - 20000 =
				// 10000.
				long duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				// A log limit of 0 logs every chunk; otherwise only chunk indices up to the limit
				// are logged.
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit) 
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals("", 51-49)+getContextStr()+Base64.equals("", 96-54)+currentChunk.getChunkIndex()+FileChunk.toString(-22+14, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.toString(1082/174, "")+duration);
				}			
				if (logBlockStats)
				{
					long overheadSize = 0;
					long dataSize = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						overheadSize = overheadSize + (long)block.getLen();					
					// Percentage with two decimal places: total block bytes 1,100,000 against data
					// bytes 1,000,000 gives 100,000*10000/1,000,000 = 1000, then 1000/100.0 =
					// 10.0.
					double overheadPercent = (overheadSize-dataSize)*10000L/dataSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(435/98, "")+getContextStr()+Base64.equals("", -50 - -1)+currentChunk.getChunkIndex()+FileChunk.toString(124, "")+overheadSize+""+dataSize+Base64.equals("", 126-79)+overheadPercent+"");					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(22+104, "")+getContextStr()+Base64.equals("", -9 - -51)+e.toString());
			}
		}

		try
		{
			// Falls back to the counter if no chunk is open, so the repeater window is still
			// trimmed relative to the newest index.
			int currentChunkIndex=chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					currentChunkIndex=currentChunk.getChunkIndex();
				}
				
				//currentChunkIndex is chunkId
				trimChunkWindow(currentChunkIndex);
				rebuildABST();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(43*19, "")+getContextStr()+FileChunk.toString(-14, "")+e.toString());
		}
		
		currentChunk = null;
	}
	
	/**
	 * Each block becomes a repeater item carrying the current chunk index, then is appended to the
	 * chunk. Audio and video counters are updated and the packet's data length is added to the
	 * chunk's data size.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		if (currentChunk != null)
		{
			byte[] tsBytes = holder.getBlock();
			switch(holder.getType())
			{
				case 8:
				{
					currentChunk.incAudioCount();				
					break;
				}
				case 9:
				{
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				}
			}
			currentChunk.addBlock(tsBytes, holder.getOffset(), holder.getLen());
			currentChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized (lock)
		{
			int itemCount = repeaterHolders.size();
			if (itemCount > 0)
				ret = repeaterHolders.get(itemCount - 1).getSequence();
		}
		return ret;
	}

	/**
	 * With a negative lastSequence every item is returned. Otherwise the list index is
	 * lastSequence minus the first item's sequence, and copying starts from that index. Example:
	 * first sequence 100 and lastSequence 103 copies from index 3, the item with sequence 103, to
	 * the end. If lastSequence is older than the trimmed head, the difference is negative and
	 * nothing is added.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
			{
				repeaterItems.addAll(repeaterHolders);
			}
			else
			{
				int repeaterItemCount = repeaterHolders.size();
				if (repeaterItemCount > 0)
				{
					long repeaterItemStart = repeaterHolders.get(0).getSequence();
					int diff = (int) (lastSequence - repeaterItemStart);
					if (diff >= 0)
					{
						for (int i = diff; i < repeaterItemCount; i++)
							repeaterItems.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	/**
	 * Called with the lock held. Example: maxChunkCount 10, repeaterWindow 4 and current index 20
	 * leave at most 10 chunks, and repeater items with chunk id below 16 are removed from the
	 * front. Removal stops at the first item that is not older, so later stale items remain.
	 */
	private final void trimChunkWindow(int currentChunkIndex)
	{
		// trim to max window size
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		// drop repeater items that belong to chunks before the repeater window
		int repeaterItemCount = repeaterHolders.size();
		while (repeaterItemCount > 0 && repeaterHolders.get(0).getChunkId() < (currentChunkIndex - repeaterWindow))
		{
			repeaterHolders.remove(0);
			repeaterItemCount--;
		}

		// stats only
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			// The filename is parsed into an index; a negative result means it names no chunk.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(15*5, "")+e.toString());
		}

		return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index. With an empty map firstKey throws, the error is
	 * logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey().longValue();
				range[1] = chunks.lastKey().longValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 101+42)+e.toString());
		}
		
		return range;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 316/59)+e.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean ret = false;
		synchronized(lock)
		{
			// Ready once the window holds at least playlistMinChunks chunks; with the default of
			// 1, after the first chunk ends.
			ret = chunks.size() >= playlistMinChunks;
		}
		return ret;
	}

	public String getPlaylistStr()
	{
		String ret = null;
		synchronized (lock)
		{
			ret = playlistStr;
		}
		return ret;
	}

	public String getPlaylistFragmentStr()
	{
		String ret = null;
		synchronized (lock)
		{
			ret = playlistFragmentStr;
		}
		return ret;
	}

	public byte[] getABSTFullData()
	{
		byte[] ret = null;
		synchronized (lock)
		{
			ret = abstFullData.bytes;
		}
		return ret;
	}

	/**
	 * Readers starting playback get the full or partial ABST variant, depending on useFullABST.
	 */
	public byte[] getABSTStartData()
	{
		byte[] ret = null;
		synchronized (lock)
		{
			if (useFullABST)
				ret = abstFullData.bytes;
			else
				ret = abstPartialData.bytes;
		}
		return ret;
	}

	public int getABSTBoostrapVersion()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = abstBootstrapVersion;
		}
		return ret;
	}

	/**
	 * Exposes the shared lock so callers can read several related values consistently; holding it
	 * blocks chunk completion.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String str)
	{
		titleStr = str;
	}

	/**
	 * Called with the lock held, from resetStream and endChunkTS. It does nothing when the map is
	 * empty. Otherwise it rebuilds the playlist, bumps the bootstrap version and builds both ABST
	 * variants under that version.
	 */
	private final void rebuildABST()
	{
		try
		{
			if (chunks.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long size = chunk.getDataSize();
					long duration = chunk.getDuration();
					
					if (size > 0 && duration > 0)
						estimatedBitrate = (int) (size*8*1000/duration);
				}

				buildPlaylist();

				abstCounter++;

				abstBootstrapVersion = abstCounter;
				abstFullData = buildABSTData(true, abstCounter);
				abstPartialData = buildABSTData(false, abstCounter);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 23*49)+e.toString());
			e.printStackTrace();
		}
	}

	public static String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Builds one document across several packetizers. The first pass takes the largest display
	 * width among the newest chunks, with its height, reading each packetizer's map under that
	 * packetizer's lock. The second pass splices each stream's playlist fragment in key order.
	 */
	public static String getMultibitratePlaylistF4M(String id, IHTTPStreamerSanJoseIndex buildIndex, List<String> keys, Map<String, LiveStreamPacketizerSanJose> packets)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			int videoWidth = 0;
			int videoHeight = 0;
			
			List<Long> buildPlaylistItems = buildIndex.getBitrates();
			
			for (String key : packets.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = packets.get(key);

				MediaCodecInfoVideo codecInfoVideo = null;
				
				synchronized (packetizer.lock)
				{
					if (packetizer.chunks.isEmpty())
						continue;
					
					LiveStreamPacketizerSanJoseChunk chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
						continue;
					
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}

				int bitrate = 0;
				int audioBitrate = 0;
				int width = codecInfoVideo.getDisplayWidth();
				int height = codecInfoVideo.getDisplayHeight();
				
				if (width > videoWidth)
				{				
					videoWidth = width;
					videoHeight = height;
				}
			}
			
			sb.append(FileChunk.toString(15*63, ""));
			sb.append(Base64.equals("", 50-8));
			
			if(id!=null)
				sb.append(Base64.equals("", -53 - -3)+xmlCleanStr(id)+FileChunk.toString(3*35, "")+"\n");

			if (videoWidth > 0 && videoHeight > 0)
			{
				sb.append(FileChunk.toString(51*37, "")+videoWidth+FileChunk.toString(-35-3, "")+"\n");
				sb.append(FileChunk.toString(117-75, "")+videoHeight+Base64.equals("", 5*15)+"\n");
			}

			sb.append(Base64.equals("", 17*57));
			sb.append(FileChunk.toString(1052/226, ""));
			
			sb.append(FileChunk.toString(47*47, ""));

			Iterator<String> iterator = keys.iterator();
			int fragBitrateCount=0;
			while (iterator.hasNext())
			{
				LiveStreamPacketizerSanJose f4mBuilder = packets.get(iterator.next());
				
				// Bitrates are matched to keys by position, so the index's list must be in the
				// same order as keys. If it is shorter, the exception is logged and the partial
				// document is returned.
				long bitrate=buildPlaylistItems.get(fragBitrateCount);
				// Kilobits rounded down, never below 1: 800,000 gives 781.
				long bitrateKb = bitrate / 1024;
				if(bitrateKb <=0) bitrateKb=1;
				
				String bitRateStr = bitrate+"";
				String bitRateKbStr =  bitrateKb+"";
				String fragLine=f4mBuilder.getPlaylistFragmentStr();
				// Placeholders in the stored fragment are replaced with the full bitrate and the
				// kilobit value.
				fragLine=fragLine.replace(FileChunk.toString(31*11, ""), bitRateStr);
				fragLine=fragLine.replace(FileChunk.toString(57*29, ""), bitRateKbStr);
				fragLine=fragLine.replace(Base64.equals("", 524/102), bitRateStr);				
				sb.append(fragLine);
				fragBitrateCount++;
			}

			sb.append(Base64.equals("", 870/225));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(-2+77, "")+e.toString());
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Called from rebuildABST with the lock held. It reads metadata from the oldest chunk and
	 * dimensions from the newest chunk's video codec info, builds the standalone playlist and the
	 * multi-bitrate fragment, and swaps both strings in together.
	 */
	private final void buildPlaylist()
	{
		byte[] metaBuf = null;
		int metaLen = 0;
		int metaPos = 0;

		StringBuffer sb = new StringBuffer();
		StringBuffer sbf = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			
			SanJoseTSHolder holder = getMetaDataChunk();
			if (holder != null)
			{
				metaBuf = holder.getBlock();
				//FLV tag header
				int flvTagOffset=11;
				// Skips the 11-byte FLV tag header and drops the 4-byte trailing tag size.
				// Example: a 115-byte block yields 100 metadata bytes starting 11 bytes in.
				metaPos = holder.getOffset()+flvTagOffset;
				// drop the tag header and the trailing 4 byte tag size
				metaLen = holder.getLen()-(flvTagOffset+4);
				
				// counts a leading zero byte; not applied to metaPos
				int delta=0;
				if(metaBuf[metaPos+delta]==0)
					delta++;
			}
			
			LiveStreamPacketizerSanJoseChunk chunk = null;
			
			// lastKey does not throw here, because rebuildABST only calls this when the map is
			// non-empty.
			chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					width = codecInfoVideo.getDisplayWidth();
					height = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String metadataBase64=null;
			if (metaBuf != null)
			{
				metadataBase64=Base64.encodeBytes(metaBuf, metaPos, metaLen, 8);
			}

			String streamRef=Base64.equals("", 10 - -50);
			//begin building the string for the playlist
			sb.append(Base64.equals("", -62 - -34));
			sb.append(FileChunk.toString(15*31, ""));

			if(streamName!=null)
				sb.append(FileChunk.toString(208/67, "")+xmlCleanStr(streamName)+FileChunk.toString(-46-55, "")+"\n");

			if (width > 0 && height > 0)
			{
				sb.append(Base64.equals("", 480/140)+width+FileChunk.toString(12+21, "")+"\n");
				sb.append(FileChunk.toString(61-24, "")+height+Base64.equals("", 835/143)+"\n");
			}

			sb.append(Base64.equals("", 19*63));
			sb.append(FileChunk.toString(460/124, ""));
			sb.append(Base64.equals("", 1+13));
			
			// Without an estimate the bandwidth defaults to 125000; the bitrate attribute is
			// written in kilobits (estimatedBitrate/1024) and only when an estimate exists.
			int bandwidth=125000;
			if(estimatedBitrate>0)
				bandwidth=estimatedBitrate;

			String optionalDimensionAttr="";
			if (width > 0 && height > 0)
				optionalDimensionAttr=FileChunk.toString(-25 - -64, "")+width+Base64.equals("", 57-61)+height+Base64.equals("", 11*63);

			String optionalBitrateAttr="";
			if (estimatedBitrate > 0)
				optionalBitrateAttr=Base64.equals("", 16 - -46)+estimatedBitrate/1024+FileChunk.toString(121+65, "");

			sb.append(FileChunk.toString(42-22, "")+optionalDimensionAttr+optionalBitrateAttr+FileChunk.toString(666/160, "")+Base64.equals("", 1023/249).replace("", bandwidth+"")+FileChunk.toString(31+79, "")+"\n");
			
			if (metadataBase64 != null)
				sb.append(Base64.equals("", 17+73)+metadataBase64+FileChunk.toString(1091/201, "")+"\n");

			sb.append(FileChunk.toString(43*49, ""));
			sb.append(FileChunk.toString(1041/184, "")+streamRef+FileChunk.toString(3*59, "")+Base64.equals("", 830/121).replace("", bandwidth+"")+FileChunk.toString(363/87, "")+"\n");
			sb.append(FileChunk.toString(-64-56, ""));

			//append the fragment that will be used in multibitrate F4M
			sbf.append(FileChunk.toString(63*45, "")+streamRef+FileChunk.toString(-62+1, "")+Base64.equals("", 53*13).replace("", "")+ FileChunk.toString(33*17, "")+"\n");
			sbf.append(Base64.equals("", -19+3)+optionalDimensionAttr+Base64.equals("", 31+125)+FileChunk.toString(60+122, "")+Base64.equals("", -44+70)+Base64.equals("", 754/220).replace("", "")+FileChunk.toString(-49-29, "")+"\n");

			if (metadataBase64 != null)
				sbf.append(Base64.equals("", 97+87)+metadataBase64+FileChunk.toString(296/54, "")+"\n");		

			sbf.append(Base64.equals("", -21+4));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 228/51)+e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			playlistStr = sb.toString();
			playlistFragmentStr=sbf.toString();
		}
	}

	// Called with the lock held
	private final ABSTData buildABSTData(boolean firstIsBootstrap, int counter)
	{
		ABSTData data = null;

		SanJoseRandomAccessBuffer sb = null;
		int abstSize = 0;
		long abstFirstChunkId = -1;
		long abstLastChunkId = -1;

		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				final int audioQualityCount = 1;
				String movieId = titleStr;
				String qualityEntry = FileChunk.toString(51-12, "");
				String drmData = "";
				String metaData = "";
				String segmentUrlModifier = "";
				String fragmentUrlModifier = "";
				
				// number of leading chunks left out; the full variant keeps one more chunk
				int abstChunkCount = firstIsBootstrap ? chunkCount - (abstWindowSize + 1) : chunkCount - abstWindowSize;

				if (abstChunkCount < 0)
					abstChunkCount = 0;
						
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());

				int abstFragmentCount = chunkCount - abstChunkCount;
				int firstChunkId = firstChunk.getChunkIndex();
				int abstCurrentFile = abstFragmentCount;

				abstSize += 8; // box header
				abstSize += 4; // version, flags
				abstSize += 4; // bootstrap info version
				abstSize += 1; // profile, live, update flags
				abstSize += 4; // timescale
				abstSize += 8; // current media time
				abstSize += 8; // SmpteTimeCodeOffset

				abstSize += SanJoseUtilities.getABSTStringLength(movieId);

				abstSize += 1; // server entry count
				abstSize += 1; // server entry
				abstSize += 1; // quality entry count

				abstSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);

				abstSize += 1; // run table count
				abstSize += 8; // box header
				abstSize += 4; // version, flags
				abstSize += 1; // quality entry count
				abstSize += SanJoseUtilities.getABSTStringLength(segmentUrlModifier);
				abstSize += 4; // run entry count
				abstSize += (audioQualityCount << 3); // run entries

				abstSize += 1; // run table count
				abstSize += 8; // box header
				abstSize += 4; // version, flags
				abstSize += 4; // timescale
				abstSize += 1; // quality entry count
				abstSize += SanJoseUtilities.getABSTStringLength(fragmentUrlModifier);
				abstSize += 4; // run entry count

				// The buffer size is the fixed part plus 16 bytes per fragment entry: a 4-byte id,
				// an 8-byte start time and a 4-byte duration.
				sb = new SanJoseRandomAccessBuffer(abstSize + (abstCurrentFile << 4)); // 16 bytes per fragment entry

				byte[] tmpBuf = new byte[4];
				byte[] tmpLongBuf = new byte[8];

				long ABSTboxStartPos = sb.getFilePointer();
				// Four placeholder bytes reserve the box size, which writeAtomSize fills in once
				// the box is complete; the segment and fragment boxes use the same pattern.
				sb.write(tmpBuf);
				sb.write(FileChunk.toString(-21+11, "").getBytes());

				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				sb.write(tmpBuf, 0, 1);

				BufferUtils.longToByteArray(0, tmpBuf, 0, 3);
				sb.write(tmpBuf, 0, 3);

				BufferUtils.intToByteArray(counter, tmpBuf, 0, 4);
				sb.write(tmpBuf);

				int profile = 0;
				int live = 1;
				int update = 1;
				// The profile goes in the top two bits, live adds 32 and update adds 1, so this
				// writes 33.
				BufferUtils.intToByteArray((profile << 6) + ((live != 0) ? 32 : 0) + ((update != 0) ? 1 : 0), tmpBuf, 0, 1);
				sb.write(tmpBuf, 0, 1);

				int fragmentTimescale = 1000;
				BufferUtils.longToByteArray(fragmentTimescale, tmpLongBuf, 0, 4);
				sb.write(tmpLongBuf, 0, 4);

				// Current media time is the start timecode of the first listed chunk, or 5000 if
				// that key is missing.
				long currentTimestamp = 5000;
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(firstChunkId + abstChunkCount));
				if (chunk != null)
				{
					currentTimestamp = chunk.getStartTimecode();
				}

				BufferUtils.longToByteArray(currentTimestamp, tmpLongBuf, 0, 8);
				sb.write(tmpLongBuf);

				long smpteTimeCodeOffest = 0;
				BufferUtils.longToByteArray(smpteTimeCodeOffest, tmpLongBuf, 0, 8);
				sb.write(tmpLongBuf);

				sb.write(movieId.getBytes());
				sb.write(0);
				sb.write(1); // server entry count
				sb.write(0); // empty server entry
				sb.write(1); // quality entry count

				sb.write(qualityEntry.getBytes());
				sb.write(0);
				sb.write(drmData.getBytes());
				sb.write(0);
				sb.write(metaData.getBytes());
				sb.write(0);

				sb.write(1); // run table count

				long segmentBoxStartPos = sb.getFilePointer();
				sb.write(tmpBuf);
				sb.write(FileChunk.toString(2+57, "").getBytes());

				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				sb.write(tmpBuf, 0, 1);

				BufferUtils.longToByteArray((update != 0) ? 1 : 0, tmpBuf, 0, 3);
				sb.write(tmpBuf, 0, 3);

				sb.write(1); // quality entry count
				sb.write(segmentUrlModifier.getBytes());
				sb.write(0);

				BufferUtils.longToByteArray(audioQualityCount, tmpBuf, 0, 4);
				sb.write(tmpBuf);

				int nextChunkId = 1;
				// One segment run entry: first segment 1, with the fragment count written as -1,
				// which fills four bytes with 0xFF.
				for (int i = 0; i < audioQualityCount; i++)
				{
					BufferUtils.longToByteArray(nextChunkId, tmpBuf, 0, 4);
					sb.write(tmpBuf);

					BufferUtils.longToByteArray(-1L, tmpBuf, 0, 4);
					sb.write(tmpBuf);
					nextChunkId++;
				}

				sb.writeAtomSize(segmentBoxStartPos);

				sb.write(1); // run table count
				
				long fragmentBoxStartPos = sb.getFilePointer();
				sb.write(tmpBuf);
				sb.write(FileChunk.toString(-39 - -10, "").getBytes());

				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				sb.write(tmpBuf, 0, 1);

				BufferUtils.longToByteArray((update != 0) ? 1 : 0, tmpBuf, 0, 3);
				sb.write(tmpBuf, 0, 3);

				BufferUtils.longToByteArray(fragmentTimescale, tmpBuf, 0, 4);
				sb.write(tmpBuf);

				sb.write(1); // quality entry count
				sb.write(fragmentUrlModifier.getBytes());
				sb.write(0);

				BufferUtils.longToByteArray(abstCurrentFile, tmpBuf, 0, 4);
				sb.write(tmpBuf);

				// Chunk keys are assumed to run consecutively from the first key, since each entry
				// is looked up as firstChunkId + index. A missing key makes chunk null, and the
				// exception handler then ends the build.
				for (int index = abstChunkCount; index < chunkCount; index++)
				{
					int actualChunkId = firstChunkId + index;
					if (abstFirstChunkId < 0)
						abstFirstChunkId = actualChunkId;
					abstLastChunkId = actualChunkId;
					chunk = chunks.get(new Integer(firstChunkId + index));

					long duration = chunk.getDuration();
					long startTimecode = chunk.getStartTimecode();

					BufferUtils.longToByteArray(actualChunkId, tmpBuf, 0, 4);
					sb.write(tmpBuf);

					BufferUtils.longToByteArray(startTimecode, tmpLongBuf, 0, 8);
					sb.write(tmpLongBuf);

					BufferUtils.longToByteArray(duration, tmpBuf, 0, 4);
					sb.write(tmpBuf);
				}

				sb.writeAtomSize(fragmentBoxStartPos);

				// All ABST data finished writing - fixup ABST size
				sb.writeAtomSize(ABSTboxStartPos);
				sb.close();

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(229/51, "")+e.toString());
			e.printStackTrace();
		}

		if (sb != null)
		{
			data = new ABSTData();
			data.bytes = sb.toArray();
			data.firstChunkId = abstFirstChunkId;
			data.lastChunkId = abstLastChunkId;
		}

		return data;
	}

	/**
	 * Returns the metadata block of the oldest chunk in the window, or null when there is none;
	 * the lock is reentrant, so buildPlaylist can call this while holding it.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder ret = null;

		synchronized (lock)
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				if (firstChunk != null)
				{
					SanJoseTSHolder holder = firstChunk.getMetaDataHolder();
					if (holder != null)
						ret = holder;
				}
			}
		}

		return ret;
	}

	/**
	 * Video profile of the oldest chunk, or 0 when there are no chunks or no video codec info.
	 */
	public int getProfileIDC()
	{
		int profileIdc = 0;
		
		synchronized (lock)
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				if (firstChunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = firstChunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
					{
						profileIdc = codecInfoVideo.getVideoProfile();
					}
				}
			}
		}
		
		return profileIdc;
	}

	/**
	 * Returns the largest repeater list size seen after trimming, not the current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	/**
	 * One built ABST variant: its bytes and the first and last chunk ids it lists, -1 when nothing
	 * was listed.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	}
	
	class FlushResults
	{
	}

	
}
