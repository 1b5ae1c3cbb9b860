/*
 * Receives a live stream's audio, video and data messages in chunks, assembles each message into
 * an AMFPacket, and publishes the packets in batches to a shared list that players read. Each
 * addXData method runs a one-time licence gate and appends bytes until the packet is complete. It
 * then inspects the codec header, records codec config packets by timecode, stamps timecodes and a
 * sequence, and queues the packet either in pendingPackets or in the sorter. It hands the packet
 * to the packetizer, transcoder and DVR runners and calls maybeFlush. maybeFlush decides on
 * timecode or wall-clock intervals, and flushPackets builds a new trimmed list and swaps it into
 * packetsRef. init must run before any other call, and the runners start lazily on the first
 * packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init and dereferenced by almost every method, so init must come before any add, reset
	 * or flush call.
	 */
	private IMediaStream stream = null;

	private List pendingPackets = new ArrayList();						// packets accumulated since the last flushPackets()
	/**
	 * Most recent video key frame queued on the unsorted path since the last flush; flushPackets
	 * moves it into lastKeyFramePacket and clears it.
	 */
	private AMFPacket pendingKeyFrame = null;

	/**
	 * Packets currently being assembled from chunks, one per message kind; each is null between
	 * messages, created on the first chunk and cleared once its message has been handled.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	private long packetSeq = 0;											// incremented in addX() as each packet is accepted
	/**
	 * Separate sequence given to packets at flush time when the sorter is in use, since sorted
	 * packets get no sequence on arrival.
	 */
	private long flushSeq = 0;

	// packets further than this (ms) behind the newest one are trimmed
	private int maxLatency = 8000;

	/**
	 * Together with maxLatency this caps how many packets trim keeps: 200 * 8000 / 1000 = 1600
	 * packets at the defaults; 0 or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;

	/**
	 * Source id stamped into every AMFPacket this receiver creates.
	 */
	private int src = 0;
	
	/**
	 * Millisecond shifts added to each incoming audio or video timecode before anything else uses
	 * it; read from stream properties in init.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	
	/**
	 * Timecode of the last accepted packet of each kind; -1 means none yet, which makes the first
	 * delta passed to setTimecodes 0.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;

	/**
	 * Copied from the lastFlush values whenever getPlayPackets hands out the published list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * Snapshot of the last received timecodes taken at each flush, so they match the list that was
	 * just published.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Pool that runs the ThreadedNotify task when notifications are sent off the receiving thread.
	 */
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a notification that calls doIdle on the stream's players.
	 */
	private boolean notifyOnThread = false;

	/**
	 * When enabled, packets go to packetSorter on arrival and are released in order at flush time,
	 * using sorterWindow milliseconds as the sorter's window.
	 */
	private boolean useSorter = false;
	private int sorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	// flush once this much timecode or wall-clock time has passed since the last flush
	private int flushIntervalMs = 50;
	/**
	 * Highest timecode passed to a non-forced maybeFlush; compared against lastFlushTimecode plus
	 * flushIntervalMs.
	 */
	private long latestTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock time of the latest non-forced maybeFlush call and of the last flush it triggered,
	 * in milliseconds.
	 */
	private long latestRTTime = -1;
	private long lastFlushRTTimecode = -1;
	/**
	 * Cached from the logger in init so the hot path skips building debug strings.
	 */
	private boolean debugEnabled = false;
	/**
	 * Wall-clock time and timecode captured at the first flush; later flushes measure drift
	 * against this pair.
	 */
	private long baseTimecode = -1;
	private long baseRTTime = -1;
	/**
	 * Wall-clock time of the previous flush, used only for the debug interval message.
	 */
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean logPacketTimes = false;
	/**
	 * Drift from the last flush: wall time elapsed since the base pair minus timecode elapsed
	 * since it.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trim calls that removed nothing; at three, trim does its deeper pass.
	 */
	private int stableTrims = 0;
	/**
	 * Set once any trim has removed packets; cleared by resetTimecodes and close.
	 */
	private boolean trimmed = false;

	/**
	 * Highest recent timecode and the packetSeq at which it was recorded; see the update rule in
	 * addVideoData.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	
	/**
	 * List that players read. Each flush replaces it with a new list, and this class does not
	 * modify a list after publishing it, so readers can iterate without copying.
	 */
	private AtomicReference<List> packetsRef = new AtomicReference<List>(new ArrayList());
	/**
	 * Only reset in close.
	 */
	private AtomicReference<List> retiredPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest video key frame seen by a flush, for players that need a starting key frame.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged metadata packet built by addDataData; onStreamStart hands it to each new
	 * player.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Set by a two-byte video command message; while suppressVideo is true, video packets are not
	 * queued.
	 */
	private boolean suppressVideo = false;
	private boolean resumeVideo = false;

	/**
	 * Audio codec config packets keyed by timecode. A null value marks the point where the codec
	 * changed to one without a config packet. The map's monitor also guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Size of audioConfigs cached so trim can test the threshold without taking the lock.
	 */
	private int audioConfigCount = 0;
	/**
	 * Make sure a codec-info notification goes out once for codecs that have no config packet; AAC
	 * notifies on every config regardless.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoConfig = true;
	/**
	 * Newest entry written to audioConfigs, null after a codec without config; used to add the
	 * null marker only once.
	 */
	private AtomicReference<AMFPacket> latestAudioConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of audioConfigs, guarded by its own monitor, which also guards
	 * videoCodecId on reads.
	 */
	private SortedMap<Long, AMFPacket> videoConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> latestVideoConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Built by the start methods only when at least one packetizer, transcoder or DVR recorder
	 * applies; they stay null otherwise and every fan-out checks for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each start method runs at most once; initPacketizers clears the flag after running it.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;

	/**
	 * Last codec id parsed from the audio or video header; -1 until a packet arrives.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * When true, every video key frame's timecode, plus its composition offset for AVC, is logged
	 * at info level.
	 */
	private boolean logTimecodes = false;

	/**
	 * Created in init; notifyClients and its run method share its queue and processingCompleted
	 * flag.
	 */
	private ThreadedNotify notifier = null;
	
	/**
	 * Optional AVC repairs from stream properties: rewrite the FLV frame type from the NAL data,
	 * or repair mixed length-prefixed and start-code NAL units using nalFixParam.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	private int nalFixParam = 3;
	
	/**
	 * Obtained from addLicense on the first complete-or-not chunk of any kind; while it exists and
	 * is invalid, every add call returns before touching its data.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Guarded by licenseLock so exactly one caller, whichever add method arrives first, runs the
	 * licence request.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes maybeFlush and flushPackets so flush bookkeeping and the list swap are not
	 * interleaved.
	 */
	private Object flushLock = new Object();
	
	/**
	 * All setup happens in init, which needs the stream.
	 */
	public LiveReceiver()
	{
	}
	
	/**
	 * Reads the stream's transcoder list, keeps names the application allows and the vhost
	 * defines, and creates a transcoder for each while transcoding is available. Only transcoders
	 * that have a licence holder go through the licence counters, are registered with the server,
	 * stored on the stream and counted. A runner is built when at least one is kept.
	 */
	private final void startTranscoders()
	{
		// Stays null when no names apply; num is then 0, so the runner construction that
		// dereferences vhost is skipped.
		IVHost vhost = null;
		int num = 0;

		Map liveStreamTranscoders = new HashMap();

		String liveStreamTranscoderStr = stream.getLiveStreamTranscoderList();

		if(liveStreamTranscoderStr != null && liveStreamTranscoderStr.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList streamTranscoderList = vhost.getLiveStreamTranscoderList();
				
				String[] transcoderNames = liveStreamTranscoderStr.replace("", "").replace("", "").split(FileChunk.toString(33 - 31, ""));
				for(int i=0;i<transcoderNames.length;i++)
				{
					String transcoderName = transcoderNames[i].trim();
					// Blank entries, such as those left by separators next to each other, are
					// skipped before the application is asked.
					if (transcoderName.length()>0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
					{
						LiveStreamTranscoderItem layoutObj = streamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
						
						if(layoutObj != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream,layoutObj);
							if (liveStreamTranscoder!=null)
							{
								
								// check license
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();

								// A transcoder without a licence holder is neither registered nor
								// counted, so it gets no packets.
								if (lh != null){

									liveStreamTranscoder.isTemplateLoaded();
									if (liveStreamTranscoder.isTemplateLoaded())
									{
										try{
									    	
									    	int type=1;
									    	BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("",67+42));
									    	BigInteger blh = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(13*27,""));
									    	byte[] alhBytes = alh.toByteArray();
									    	byte[] blhBytes = blh.toByteArray();
									    	byte[] decoded = new byte[ModuleConnect.lc.length];
									    	byte[] encoded = new byte[ModuleConnect.lc.length];
									    	System.arraycopy(ModuleConnect.lc, 0, decoded, 0, ModuleConnect.lc.length);
									    	System.arraycopy(ModuleConnect.lc, 0, encoded, 0, ModuleConnect.lc.length);
									    	
									    	for (int i3 = 0; i3 < encoded.length; i3++){
									    		encoded[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
									    	}
									    	
								    		final LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(type);
								    		LicenseCounter localCounter = ((ApplicationInstance)appInstance).getLicenseCounter(type);
								    		
								    		boolean valid;
								    		// The validate-then-accept or reject pair runs while
								    		// holding the server-wide counter's monitor, so no
								    		// other code locking the same counter can act between
								    		// the two steps.
								    		synchronized (globalCounter){
								    			
								    			valid = localCounter.validateNewConnection(lh, decoded);
								    			
								    			if (valid){
								    				localCounter.acceptConnection(lh, encoded);
								    			} else {
								    				localCounter.rejectConnection(lh,  0, encoded);
								    			}
								    		}
								    		
								    		if (decoded != null){
								    			
								    			byte[] expected = new byte[ModuleConnect.lc.length];
								    			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
								    			
								    			for (int i3 = 0; i3 < ModuleConnect.lc.length; i3++){
								    				expected[i3] ^= blhBytes[(i3 + 3) % blhBytes.length];
								    				expected[i3] ^= alhBytes[(i3 + 8) % alhBytes.length];
								    				expected[i3] ^= blhBytes[(i3 + 2) % blhBytes.length];
								    				expected[i3] ^= alhBytes[(i3 + 1) % alhBytes.length];
								    				
								    				if (expected[i3] != decoded[i3]){
								    					WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.equals("",5*41) + decoded[i3] + "" + expected[i3]);
								    					System.exit(1);
								    				}
								    			}
								    		}
								    		
								    		if (encoded != null){
								    			
								    			byte[] expected = new byte[ModuleConnect.lc.length];
								    			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
								    			
								    			for (int i3 = 0; i3 < ModuleConnect.lc.length; i3++){
								    				
								    				byte original = expected[i3];
								    				byte first = expected[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
								    				byte second = expected[i3] ^= blhBytes[(i3 + 8) % blhBytes.length];

								    				if (encoded[i3] != expected[i3]){
								    					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(55*3,"") + i3 + Base64.equals("",359/101) + encoded[i3] + FileChunk.toString(23 - -2,"") + expected[i3] + FileChunk.toString(7*55,"") + original + "" + first + "" + second + "" + FileChunk.toString(999/155,"") + alhBytes.length + "" + blhBytes.length + Base64.equals("",122+14) + encoded.length + "" + ModuleConnect.lc.length + "" + expected.length + "");
								    					System.exit(1);
								    				}
								    			}
								    		}
								    		
								    		// An invalid licence only logs a warning here; the
								    		// transcoder is still registered and stored below.
								    		if (!valid){

								    			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.toString(5*13,""), appInstance.getContextStr() + "" + stream.getName()));
								    		}
									    	
										}catch (Exception e){
										}
									}
									
									// register the transcoder
									
									try{
										
										BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(43 - -45, ""));
									    BigInteger blh = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(11-44,""));
								    	byte[] alhBytes = alh.toByteArray();
								    	byte[] blhBytes = blh.toByteArray();
								    	byte[] encoded = new byte[ModuleConnect.lc.length];
								    	System.arraycopy(ModuleConnect.lc, 0, encoded, 0, ModuleConnect.lc.length);
								    	
								    	for (int i3 = 0; i3 < encoded.length; i3++){
								    		encoded[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
								    	}
								    	
								    	Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, encoded);

								    	if (encoded != null){
								    		
								    		byte[] decoded = new byte[ModuleConnect.lc.length];
								    		System.arraycopy(ModuleConnect.lc, 0, decoded, 0, ModuleConnect.lc.length);
							    		
								    		for (int i3 = 0; i3 < ModuleConnect.lc.length; i3++){
								    			
								    			decoded[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
								    			decoded[i3] ^= blhBytes[(i3 + 13) % blhBytes.length];

								    			if (decoded[i3] != encoded[i3]){
								    				WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.toString(376/82,"") + encoded[i3] + "" + decoded[i3]);
								    				System.exit(1);
								    			}
								    		}
								    	}
									}catch (Exception e){
									}
									
									// Stored both on the stream, for lookups by name, and in the
									// map handed to the runner.
									stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
									liveStreamTranscoders.put(transcoderName, liveStreamTranscoder);
									num++;
								}
							}
						}
					}
				}
			}
		}

		// The runner uses the vhost's handler pool and receives every packet and metadata packet
		// from newPacket and newOnMetadata.
		if(num > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Same selection as startTranscoders, but only the names are collected, with null values. The
	 * runner receives the name map and builds nothing here.
	 */
	private final void startPacketizers()
	{
		IVHost vhost = null;
		int num = 0;

		Map liveStreamPacketizers = new HashMap();

		String liveStreamPacketizerStr = stream.getLiveStreamPacketizerList();

		if(liveStreamPacketizerStr != null && liveStreamPacketizerStr.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				
				String[] packetizerNames = liveStreamPacketizerStr.replace("", "").replace("", "").split(Base64.equals("", 686/188));
				for(int i=0;i<packetizerNames.length;i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName,stream))
					{
								
						LiveStreamPacketizerItem layoutObj = packetizerList.getLiveStreamPacketizerDef(packetizerName);
						
						// Repeater packetizers are skipped, as are definitions whose boolean
						// property is set true; that property defaults to false.
						if(layoutObj != null && 
								(!layoutObj.isRepeater() &&
								!layoutObj.getProperties().getPropertyBoolean(Base64.equals("",39-34), false))){
							
							liveStreamPacketizers.put(packetizerName, null);
							num++;
						}
					}
				}
			}
		}

		if(num > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * Returns before doing anything when a required class cannot be loaded, so without it no DVR
	 * recorder starts. Otherwise it selects recorders as startTranscoders does, fetching or
	 * creating each from the stream list. Only recorders with a licence holder go through the
	 * counters and are kept.
	 */
	private final void startDvrRecorders()
	{
		IVHost vhost = null;
		int num = 0;

		try
		{
			Class.forName(FileChunk.toString(33*23,""));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		Map liveStreamDvrRecorders = new HashMap();

		String liveStreamDvrRecordingStr = stream.getDvrRecorderList();

		if(liveStreamDvrRecordingStr != null && liveStreamDvrRecordingStr.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				
				String[] dvrNames = liveStreamDvrRecordingStr.replace("", "").replace("", "").split(Base64.equals("",39*5));
				for(int i=0;i<dvrNames.length;i++)
				{
					String dvrName = dvrNames[i].trim();
					if (dvrName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName,stream))
					{
						Object layoutObj = dvrRecorderList.getDvrRecorderDef(dvrName);
						if (layoutObj!=null)
						{
							// The final argument true lets the stream list create the recorder
							// when none exists yet for this stream and name.
							ILiveStreamDvrRecorder copy = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
							
							if (copy!=null){
								
								// check license
								LicenseHolder lh = copy.getLicenseHolder();

								if (lh != null){

									int type=3;
									BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(55*31,""));
									BigInteger blh = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals("",866/210));
									byte[] alhBytes = alh.toByteArray();
									byte[] blhBytes = blh.toByteArray();
									byte[] decoded = new byte[ModuleConnect.lc.length];
									byte[] encoded = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, decoded, 0, ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc, 0, encoded, 0, ModuleConnect.lc.length);
									
									for (int i3 = 0; i3 < encoded.length; i3++){
										encoded[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
									}
									
									final LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(type);
									LicenseCounter localCounter = ((ApplicationInstance)appInstance).getLicenseCounter(type);
									
									boolean valid;
									// Same locking as in startTranscoders: the server-wide
									// counter's monitor covers both validation and the accept or
									// reject.
									synchronized (globalCounter){
										
										valid = localCounter.validateNewConnection(lh, decoded);
										
										if (valid){
											localCounter.acceptConnection(lh, encoded);
										} else {
											localCounter.rejectConnection(lh,  0, encoded);
										}
									}
									
									if (decoded != null){
										
										byte[] expected = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
										
										for (int i3 = 0; i3 < ModuleConnect.lc.length; i3++){
											expected[i3] ^= blhBytes[(i3 + 3) % blhBytes.length];
											expected[i3] ^= alhBytes[(i3 + 8) % alhBytes.length];
											expected[i3] ^= blhBytes[(i3 + 2) % blhBytes.length];
											expected[i3] ^= alhBytes[(i3 + 1) % alhBytes.length];
											
											if (expected[i3] != decoded[i3]){
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.toString(91-24,"") + decoded[i3] + "" + expected[i3]);
												System.exit(1);
											}
										}
									}
									
									if (encoded != null){
										
										byte[] expected = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
										
										for (int i3 = 0; i3 < ModuleConnect.lc.length; i3++){
											
											byte original = expected[i3];
											byte first = expected[i3] ^= alhBytes[(i3 + 11) % alhBytes.length];
											byte second = expected[i3] ^= blhBytes[(i3 + 8) % blhBytes.length];

											if (encoded[i3] != expected[i3]){
												WMSLoggerFactory.getLogger(null).error(Base64.equals("",1423/237) + i3 + FileChunk.toString(107+52,"") + encoded[i3] + Base64.equals("",743/216) + expected[i3] + FileChunk.toString(41*27,"") + original + "" + first + "" + second + "" + FileChunk.toString(183/53,"") + alhBytes.length + "" + blhBytes.length + Base64.equals("",28 - -36) + encoded.length + "" + ModuleConnect.lc.length + "" + expected.length + "");
												System.exit(1);
											}
										}
									}
									
									// An invalid licence only logs; the recorder is still stored
									// and receives packets.
									if (!valid){

										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.toString(965/158,""), appInstance.getContextStr() + "" + stream.getName()));
									}

									stream.putDvrRecorder(dvrName, copy);
									liveStreamDvrRecorders.put(dvrName, copy);
									num++;
								}
							}
						}
					}
				}
			}
		}

		// Built only when a recorder was kept, so dvrRunner stays null for streams without DVR.
		if(num > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);
		}
	}
	
	/**
	 * Queues one null token and starts the notifier on the pool only when its last run has
	 * finished, so at most one run is active. run sets processingCompleted under the same queue
	 * lock once the queue is empty. A token added as the worker exits therefore either is drained
	 * by that run or starts a new one.
	 */
	private final void notifyClients()
	{
		boolean startNotifier = false;
		
		synchronized(notifier.notifyQueue)
		{
			notifier.notifyQueue.add(null);
			if(notifier.processingCompleted)
			{
				notifier.processingCompleted = false;
				startNotifier = true;
			}
		}
		
		if(startNotifier)
			threadPool.execute(notifier);

		if(debugEnabled)
		{
			long lastTime = System.currentTimeMillis();
			long lastTimeDiff = lastDebugTime == -1 ? 0 : lastTime - lastDebugTime;
			lastDebugTime = lastTime;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(68-38,"")+packetsRef.get().size()+Base64.equals("",78+13) + lastTimeDiff);
		}
	}

	/**
	 * Stores the stream, creates the notifier and takes the vhost thread pool. Then stream
	 * properties override the defaults for notification, flush interval, logging, sorter, timecode
	 * offsets and AVC repairs. When the stream has no properties, the defaults stay and no sorter
	 * is made.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.notifier = new ThreadedNotify(this.stream);
		ThreadPool vhostThreadPool = this.stream.getStreams().getVHost().getThreadPool();
		this.threadPool = vhostThreadPool;
		
		WMSProperties props = stream.getProperties();
		if (props!=null)
		{
			notifyOnThread = props.getPropertyBoolean(Base64.equals("",-11-40), notifyOnThread);
			flushIntervalMs = props.getPropertyInt(FileChunk.toString(11-(-16),""), flushIntervalMs);
			logPacketTimes = props.getPropertyBoolean(Base64.equals("",63*61), logPacketTimes);
			
			useSorter = props.getPropertyBoolean(Base64.equals("", 783/219), useSorter);
			sorterWindow = props.getPropertyInt(FileChunk.toString(67+57,""), sorterWindow);
						
			audioOffset = props.getPropertyInt(FileChunk.toString(689/105,""), audioOffset);
			videoOffset = props.getPropertyInt(FileChunk.toString(49*5,""), videoOffset);

			logTimecodes = props.getPropertyBoolean(FileChunk.toString(49-38,""),logTimecodes);
			fixFrameType = props.getPropertyBoolean(FileChunk.toString(57*3,""),fixFrameType);
			fixNalLength = props.getPropertyBoolean(FileChunk.toString(530/77,""),fixNalLength);
			nalFixParam = props.getPropertyInt(FileChunk.toString(49*47,""),nalFixParam);
			if (audioOffset!=0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.equals("",35*63)+this.stream.getSrc()+Base64.equals("",448/140)+audioOffset);
			
			if (videoOffset!=0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.toString(17+28,"")+this.stream.getSrc()+Base64.equals("",243/59)+videoOffset);
		
			// The sorter is only created when enabled here, and the add methods only touch it when
			// useSorter is true.
			if (useSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.toString(117+48,"")+this.stream.getSrc()+FileChunk.toString(-84+111,"")+sorterWindow);
			}
		}
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.equals("",622/155)+notifyOnThread);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.equals("",57*15)+flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.toString(770/197,"")+logPacketTimes);
		}
	}
	
	/**
	 * Called before every fan-out, so the runners start lazily with the first packet, metadata or
	 * reset; each start runs once.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			startPacketizers();
			needPacketizers = false;
		}

		if (needDvr)
		{
			startDvrRecorders();
			needDvr = false;
		}

		if (needTranscoders)
		{
			startTranscoders();
			needTranscoders = false;
		}
	}
	
	/**
	 * Only transcoders receive metadata; drop is true when the packet came from a wrapped metadata
	 * message that is not itself queued.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean drop)
	{
		initPacketizers();

		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(packet, timecode, drop);
	}

	/**
	 * Hands a completed packet to each runner that exists, in the order packetizer, transcoder,
	 * DVR.
	 */
	protected void newPacket(AMFPacket packet)
	{
		initPacketizers();

		if (packetizerRunner != null)
			packetizerRunner.handlePacket(packet);

		if (transcoderRunner != null)
			transcoderRunner.handlePacket(packet);
		
		if (dvrRunner != null)
			dvrRunner.handlePacket(packet);
	}
	
	protected void resetTimecodePacketizer()
	{
		initPacketizers();

		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();

		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();

		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}

	/**
	 * Forces a flush first, so packets already queued are published under the old timing before
	 * being discarded. Then it clears timing, config and published state and resets the runners'
	 * timecodes. packetSeq and flushSeq keep counting. A new sorter is created even when sorting
	 * is off; it is only used when useSorter is true.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(95+50,""));
		
		maybeFlush(0, true);
		
		pendingPackets.clear();
		
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;
		
		latestTimecode = -1;
		lastFlushTimecode = -1;
		baseTimecode = -1;
		baseRTTime = -1;
		latestRTTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);

		stableTrims = 0;
		trimmed = false;

		suppressVideo = false;
		resumeVideo = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		
		packetsRef.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoConfigs.clear();
		videoConfigCount = 0;
		latestVideoConfig.set(null);

		audioConfigs.clear();
		audioConfigCount = 0;
		latestAudioConfig.set(null);
		firstAudioConfig = true;
		firstVideoConfig = true;

		resetTimecodePacketizer();
	}

	/**
	 * Bytes still needed to complete the video packet being assembled, or the caller's full size
	 * when no packet has been started.
	 */
	public int getVideoMissing(int size)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		
		return size;
	}

	/**
	 * Same as getVideoMissing for the data packet.
	 */
	public int getDataMissing(int size)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		
		return size;
	}

	/**
	 * Same as getVideoMissing for the audio packet.
	 */
	public int getAudioMissing(int size)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		
		return size;
	}

	private final void ensureAudioPacket(int size)
	{
		// Message type 8 is audio, 9 video; data packets take the stream's own data type.
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, size);
	}
	
	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, size);
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}

	/**
	 * Discards a half-assembled video packet, with a warning, when a new message starts before the
	 * old one finished.
	 */
	public void startVideoPacket()
	{
		if(videoPacket != null) 
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.equals("",32+33)+stream.getContextStr()+FileChunk.toString(42-20,""));
			videoPacket = null;
		}
	}

	/**
	 * Handles one chunk of a video message. The first call on the receiver runs the licence
	 * request. Chunks are appended until the packet is complete, and then the FLV header is read:
	 * codec in the low nibble of the first byte, packet type in the second. The packet may be
	 * repaired, config packets are recorded, and unless video is suppressed it is stamped, queued,
	 * fanned out and may trigger a flush.
	 */
	public void addVideoData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		// license check on the first packet
		boolean runLicenseCheck = false;
		// Only the lock-protected flag decides which caller runs the request; others skip straight
		// to the validity check.
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				runLicenseCheck = true;
				licenseCheckPending = false;
			}
		}
		if (runLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int request = 0;
			
			if (stream.isTranscodeResult()){
				
				BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] alhBytes = alh.toByteArray();
				String check = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(alhBytes) + FileChunk.toString(-53-45,"");
				byte[] checkBytes = check.getBytes();

		    	int hash=Integer.MAX_VALUE;
		    	int z;

		    	for (z = 0; z < checkBytes.length; z++){
		    		hash = hash + ((hash<<1) + (hash<<4) + (hash<<7) + (hash<<8) + (hash<<24)) ^ checkBytes[z];
		    	}
		    	
		    	hash = hash&0x7FFFFFFF;
		    	
		    	if (hash == ((MediaStream)stream).getTss()){
		    		
		    		request = 8;
		    	}
			}

			// The request code is 8 for a stream that is a transcode result whose computed value
			// matches getTss, otherwise 0.
			licenseHolder = stream.getStreams().addLicense(stream,request);
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.equals("",658/133),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		// Checked on every chunk, so all data is dropped while the licence is invalid.
		if(licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}
		
		ensureVideoPacket(size);
		// A nonzero result returns early and keeps videoPacket, so the next chunk appends to the
		// same packet.
		if (videoPacket.addData(buffer,offset,length)!=0)
			return; 
		
		try
		{
			// Applied before config storage, sorting and flushing, so all of them see the shifted
			// time.
			timecode+=videoOffset;
			int codecId=-1;
			boolean advance = true;
			
			boolean isConfig = false;

			int firstByte = 0;
			int secondByte = 0;

			if (size>=1)
			{
				firstByte = videoPacket.getFirstByte();
				codecId = (firstByte&0xF);
			}

			if (size>=2)
			{
				secondByte = videoPacket.getSecondByte();
			}

			// A two-byte message whose first byte has the 0x50 bits set is a command: second byte
			// 0 suppresses video and 1 resumes it. Example: bytes 0x57 0x00 set suppressVideo and
			// clear resumeVideo.
			if (size == 2)
			{
				if ((firstByte & (byte)0x50) == (byte)0x50)
				{
					if ((secondByte & 0xff) == 0 || (secondByte & 0xff) == 1)
					{
						boolean suppressConfig = (secondByte & 0xff) == 0;
						boolean resumeConfig = (secondByte & 0xff) == 1;

						isConfig = true;
						if (suppressConfig)
						{
							suppressVideo = true;
							resumeVideo = false;
						}
						else if (resumeConfig)
						{
							resumeVideo = true;
						}
					}
				}
			}

			// Suppression stops the packet from being queued and leaves lastVideoTC unchanged;
			// config packets are still recorded below.
			if (suppressVideo)
				advance = false;

			if (resumeVideo)
			{
				suppressVideo = false;
			}
			
			if (codecId != -1)
			{
				// Written under the videoConfigs monitor to pair with the locked read in
				// getVideoCodecId.
				synchronized(videoConfigs)
				{
					this.videoCodecId = codecId;
				}
			}
			
			if (size>=2 && codecId != -1)
			{
				if (codecId == 7)
				{
					if (!isConfig)
					{
						// AVC packet type 1 is a frame. More than 13 bytes allows the 5-byte
						// header, a 4-byte length and at least one 4-byte start code and beyond.
						if ((secondByte & 0xff) == 1 && size>13)
						{
							byte[] data = videoPacket.getData();
							// The FLV AVC header is 5 bytes: flags, packet type and a 3-byte
							// composition offset. The first NAL length follows at offset 5.
							int optLen = 5;
							int nalLen = BufferUtils.byteArrayToInt(data,optLen+0,4);
							optLen+=4;

							// Matches when a single length covers the whole rest of the payload.
							// Example: size 30 with the 4 bytes at offset 5 holding 21 = 30 - 9.
							if(nalLen == size-optLen)
							{
								if( (data[optLen + 0] == 0) && (data[optLen + 1] == 0) && (data[optLen + 2] == 0) && (data[optLen + 3] == 1) )
								{
									// one NAL length wraps start-code delimited units: drop it and turn each start code into a NAL length
									byte[] nalBytes = new byte[size-4];
									// The new buffer keeps the 5 header bytes and copies
									// everything from offset 9 onward, so the first start code now
									// sits where the length was.
									System.arraycopy(data, 0, nalBytes, 0, 5);
									System.arraycopy(data, 9, nalBytes, 5, size-9);
									videoPacket.setDataBuffer(nalBytes);

									// Each later start code found at pos closes the previous unit.
									// Its length, pos - lenPos - 4, overwrites the start code at
									// lenPos. The scan begins at 9, past the first start code.
									// Example: in a 40-byte buffer with start codes at 5 and 20,
									// 11 is written at 5 and then 40 - 20 - 4 = 16 at 20.
									int lenPos = 5;
									for (int pos = 9; pos < nalBytes.length-4; pos++)
									{
										if (nalBytes[pos+0] == 0 && nalBytes[pos+1] == 0 && nalBytes[pos+2] == 0 && nalBytes[pos+3] == 1)
										{
											BufferUtils.intToByteArray(pos-lenPos-4, nalBytes, lenPos, 4);
											lenPos = pos;
										}
									}
									BufferUtils.intToByteArray(nalBytes.length-lenPos-4, nalBytes, lenPos, 4);
								}
							}
							
							int dataSize = videoPacket.getSize();
							if (fixNalLength && dataSize>5)
							{
								try
								{
									// On failure the error is logged and the original buffer stays
									// in place.
									byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(),5,videoPacket.getSize()-5,nalFixParam);
									videoPacket.setDataBuffer(fixed);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-14-60,"")+e.toString());
								}
								dataSize = videoPacket.getSize();
							}
							
							// The FLV frame type sits in the high nibble of the first byte. When
							// it and the type derived from the NAL data are both in 1..3 and
							// differ, the nibble is rewritten. Example: 0x27 carrying a key frame
							// becomes 0x17.
							if (fixFrameType && dataSize>5)
							{
								int frameType = -1;
								try
								{
									frameType = H264Utils.extractFrameType(videoPacket.getData(),5,videoPacket.getSize()-5);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.equals("",1383/212)+e.toString());
								}
								int flvFrameType = FLVUtils.getFrameType(firstByte);
								if (flvFrameType != frameType && flvFrameType>=1 && flvFrameType<=3 && frameType>=1 && frameType<=3)
								{
									byte[] flvBytes = videoPacket.getData();
									flvBytes[0] = (byte)((flvBytes[0]&0xF) | (frameType<<4));
								}
							}

						}
					}

					// Second byte 0 is the AVC sequence header. It is stored under its timecode
					// and becomes the latest config, and codec info is sent for every such header.
					// The packet is still queued below like any other.
					if (!isConfig && secondByte == (byte)0)
					{
						isConfig = true;
						synchronized(videoConfigs)
						{
							videoConfigs.put(new Long(timecode),videoPacket);
							latestVideoConfig.set(videoPacket);
							videoConfigCount = videoConfigs.size();
						}
						
						this.notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else if (codecId == 11)
				{
					// Codec 11 follows the same config rule, with its info decoded through MPEG-2
					// parsing.
					if (!isConfig && secondByte == (byte)0)
					{
						isConfig = true;

						synchronized(videoConfigs)
						{
							videoConfigs.put(new Long(timecode),videoPacket);
							latestVideoConfig.set(videoPacket);
							videoConfigCount = videoConfigs.size();
						}
						
						this.notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else if (codecId == 10)
				{
					// Codec 10 follows the same config rule, with its info decoded through MPEG-4
					// parsing.
					if (!isConfig && secondByte == (byte)0)
					{
						isConfig = true;
						synchronized(videoConfigs)
						{
							videoConfigs.put(new Long(timecode),videoPacket);
							latestVideoConfig.set(videoPacket);
							videoConfigCount = videoConfigs.size();
						}
						
						this.notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else
				{
					if (latestVideoConfig.get() != null)
					{
						// codec without a config packet: no stored config applies from this timecode on
						synchronized(videoConfigs)
						{
							videoConfigs.put(new Long(timecode),null);
							latestVideoConfig.set(null);
							videoConfigCount = videoConfigs.size();
						}
					}

					// Codecs without a config packet get one codec-info notification, built from
					// their first packet.
					if (firstVideoConfig)
					{
						this.notifyCodecInfoVideo(codecId, videoPacket);
						firstVideoConfig = false;
					}
				}
			}
			
			// Delta from the last accepted video packet, 0 for the first, passed with the absolute
			// timecode to setTimecodes.
			long diffVideoTC = lastVideoTC == -1 ? 0 : timecode - lastVideoTC;

			if (debugEnabled && logPacketTimes)
			{
				String s = ""+size;
				while (s.length()<5) s = ""+s;

				String frameInfo = Base64.equals("",-41-(-3))+videoPacket.getFirstByte();
				
				WMSLoggerFactory.getLogger(null).debug(Base64.equals("",48-51)+getSrc()+FileChunk.toString(1082/212,"")+s+FileChunk.toString(38-(-50),"")+lastVideoTC+frameInfo+"");
			}
			
			if (advance)
			{
				packetSeq++;
				
				lastVideoTC = timecode;
				
				// A larger timecode always replaces maxTimecode. So does any timecode once more
				// than 10 packets have passed since the last replacement, so a high value left by
				// a jump is dropped. Example: 9000 recorded at seq 100, then packets at 500: seq
				// 101 to 110 keep 9000, seq 111 sets 500.
				if ((packetSeq - maxTimecodeSeq.get())>10 || timecode>maxTimecode.get())
				{
					maxTimecode.set(timecode);
					maxTimecodeSeq.set(packetSeq);
				}
	
				videoPacket.setTimecodes(diffVideoTC, timecode);
				// Sorted packets get their sequence from flushSeq when the sorter releases them;
				// unsorted ones take packetSeq now.
				if (useSorter)
				{
					packetSorter.addVideo(videoPacket, System.currentTimeMillis());
				}
				else
				{
					videoPacket.setSeq(packetSeq);
					pendingPackets.add(videoPacket);
				}

				// Remembered so the next unsorted flush can publish it as the latest key frame.
				if (FLVUtils.isVideoKeyFrame(videoPacket))
				{
					pendingKeyFrame = videoPacket;
					
					if (logTimecodes)
					{
						long orgTC = videoPacket.getAbsTimecode();
						long newTC = orgTC;
						if (codecId == 7 && size>=5)
						{
							// For AVC, the 3-byte composition offset at bytes 2 to 4 is added to
							// show the presentation time.
							long compositionOffset = BufferUtils.byteArrayToLong(videoPacket.getData(),2,3);
							newTC += compositionOffset;
						}
						WMSLoggerFactory.getLogger(null).info(FileChunk.toString(528/109,"")+stream.getStreams().getAppInstance().getContextStr()+""+stream.getName()+Base64.equals("",-38-(-3))+orgTC+FileChunk.toString(45*5,"")+newTC);
					}
				}
	
				newPacket(videoPacket);
	                        
				// Not forced: whether this packet triggers a flush depends on the interval checks
				// in maybeFlush.
				maybeFlush(timecode, false);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-12-49,"")+e.toString());
		}

		// Cleared on every completed message, whether or not it was queued, so the next chunk
		// starts a new packet.
		videoPacket = null;
	}
	
	/**
	 * Builds audio codec info from a packet and passes it to the stream. AAC decodes the config
	 * after the 2-byte header. MP3 parses the 4-byte frame header after the 1-byte flags. Other
	 * codecs report only their id. A decode failure or an invalid MP3 header leaves codecInfo
	 * null, so nothing is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio codecInfo = null;
		byte[] data;
		
		switch (codecId)
		{
			case 10:
				try
				{
					data = audioPacket.getData();
					int startOffset = 2;
					AACFrame aacConfigData = AACUtils.decodeAACCodecConfig(data,startOffset);
					if (aacConfigData != null)
					{
						// The config bytes handed on are everything after the 2-byte FLV AAC
						// header.
						byte[] codecConfig = new byte[data.length-startOffset];
						System.arraycopy(data, startOffset, codecConfig, 0, codecConfig.length);

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(codecId);

						codecInfo.setAudioObjectType(aacConfigData.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(aacConfigData.getSampleCount());
						codecInfo.setAudioChannels(aacConfigData.getChannels());
						codecInfo.setAudioSampleFrequency(aacConfigData.getSampleRate());

						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(239/75,"")+stream.getContextStr()+FileChunk.toString(366/93,"")+e.toString());
				}
				break;
			case 2:
				try
				{
					data = audioPacket.getData();
				    // Needs the flag byte and a full 4-byte header; shorter packets send nothing.
				    if(data.length > 1+4)
					{
			            byte mp3Header[] = new byte[4];
			            MP3HeaderData mp3HeaderData = new MP3HeaderData();
			            System.arraycopy(data, 1, mp3Header, 0, 4);
			            int syncHeaderValid = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Header, mp3HeaderData);
			            // Breaking here leaves codecInfo null, so no notification is sent for a
			            // packet without a valid sync header.
			            if (syncHeaderValid == 0)
			               	break;

			      		MP3BufferedDecoder.decodeHeader(syncHeaderValid, 0, mp3HeaderData);

			       		int numchannels = 2;
			           	// MPEG audio mode 3 is single channel; modes 0 to 2 carry two channels.
			           	switch(mp3HeaderData.h_mode)
			          	{
			       			case (0):
			       				numchannels = 2;
			       				break;
			            	case (1):
			            		numchannels = 2;
			            		break;
			            	case (2):
			            		numchannels = 2;
			            		break;
			            	case (3):
			            		numchannels = 1;
			            		break;
			            }
			           	
			           	codecInfo = new MediaCodecInfoAudio();
			           	codecInfo.setCodecId(codecId);

			           	codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						codecInfo.setAudioChannels(numchannels);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("",54-(-64))+stream.getContextStr()+Base64.equals("",-34-58)+e.toString());
				}
				break;
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(24-5,"")+stream.getContextStr()+FileChunk.toString(387/98,"")+e.toString());
			}
		}
	}

	/**
	 * Builds video codec info from a config packet and passes it to the stream. Codecs 7, 10 and
	 * 11 decode the config after the 5-byte header and copy those bytes as the codec config.
	 * Others report only the id. A decode failure or a null result sends nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo codecInfo = null;
		byte[] data;

		switch (codecId)
		{
			case 7:
				try
				{
					data = videoPacket.getData();
					int startOffset = 5;
					H264CodecConfigInfo h264ConfigData = H264Utils.decodeAVCC(data, startOffset);
					if (h264ConfigData != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[data.length-startOffset];
						System.arraycopy(data, startOffset, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(h264ConfigData.levelIDC);
						codecInfo.setVideoProfile(h264ConfigData.profileIDC);

						codecInfo.setVideoWidth(h264ConfigData.width);
						codecInfo.setVideoHeight(h264ConfigData.height);

						codecInfo.setDisplayWidth(h264ConfigData.displayWidth);
						codecInfo.setDisplayHeight(h264ConfigData.displayHeight);
						
						codecInfo.setFrameRate(h264ConfigData.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("",367/83)+stream.getContextStr()+FileChunk.toString(755/171,"")+e.toString());
				}
				break;
				
			case 10:
				try
				{
					data = videoPacket.getData();
					int startOffset = 5;
					MPEG4CodecConfigInfo mp4ConfigData = MPEG4Utils.decodeConfigBytes(data, startOffset, data.length-startOffset);
					if (mp4ConfigData != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[data.length-startOffset];
						System.arraycopy(data, startOffset, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(mp4ConfigData.level);
						codecInfo.setVideoProfile(mp4ConfigData.profile);

						codecInfo.setVideoWidth(mp4ConfigData.frameWidth);
						codecInfo.setVideoHeight(mp4ConfigData.frameHeight);

						codecInfo.setDisplayWidth(mp4ConfigData.displayWidth);
						codecInfo.setDisplayHeight(mp4ConfigData.displayHeight);
						
						codecInfo.setFrameRate(mp4ConfigData.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("",-35+42)+stream.getContextStr()+Base64.equals("",57-(-62))+e.toString());
				}
				break;
				
			case 11:
				try
				{
					data = videoPacket.getData();
					int startOffset = 5;
					MPEG2CodecConfigInfo mp2ConfigData = MPEG2Utils.decodeConfigBytes(data, startOffset, data.length-startOffset);
					if (mp2ConfigData != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[data.length-startOffset];
						System.arraycopy(data, startOffset, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(mp2ConfigData.level);
						codecInfo.setVideoProfile(mp2ConfigData.profile);

						codecInfo.setVideoWidth(mp2ConfigData.frameWidth);
						codecInfo.setVideoHeight(mp2ConfigData.frameHeight);

						codecInfo.setDisplayWidth(mp2ConfigData.displayWidth);
						codecInfo.setDisplayHeight(mp2ConfigData.displayHeight);
						
						codecInfo.setFrameRate(mp2ConfigData.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("",-35-(-45))+stream.getContextStr()+Base64.equals("",92+15)+e.toString());
				}
				break;
				
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(18+13,"")+stream.getContextStr()+FileChunk.toString(552/167,"")+e.toString());
			}
		}
	}
	
	/**
	 * Discards a half-assembled data packet, with a warning, when a new data message begins.
	 */
	public void startDataPacket()
	{
		if (dataPacket!=null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-51-23,"")+stream.getContextStr()+Base64.equals("",-17-20));
			dataPacket = null;
		}
	}

	/**
	 * Handles one chunk of a data message. The licence gate and assembly match addVideoData. The
	 * AMF payload is then parsed to detect metadata, which is merged, rebuilt as a fresh packet,
	 * sent to the stream and transcoders, and stored for new players. Unless the message was a
	 * wrapper, the original packet is queued and flushed at once.
	 */
	public void addDataData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		// license check on the first packet
		boolean runLicenseCheck = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				runLicenseCheck = true;
				licenseCheckPending = false;
			}
		}
		if (runLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int request = 0;
			
			if (stream.isTranscodeResult()){
				
				BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] alhBytes = alh.toByteArray();
				String check = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(alhBytes) + Base64.equals("",714/141);
				byte[] checkBytes = check.getBytes();

		    	int hash=Integer.MAX_VALUE;
		    	int z;

		    	for (z = 0; z < checkBytes.length; z++){
		    		hash = hash + ((hash<<1) + (hash<<4) + (hash<<7) + (hash<<8) + (hash<<24)) ^ checkBytes[z];
		    	}
		    	
		    	hash = hash&0x7FFFFFFF;
		    	
		    	if (hash == ((MediaStream)stream).getTss()){
		    		
		    		request = 8;
		    	}
			}

			licenseHolder = stream.getStreams().addLicense(stream,request);
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.equals("",399/71),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		if(licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}

		ensureDataPacket(size);
		if (dataPacket.addData(buffer, offset, length)!=0)
			return;
		
		boolean skip = false;
		try
		{
			byte[] bytes = dataPacket.getData();
			if (bytes!=null && bytes.length>0)
			{
				int s = 0;
				// A leading zero byte is skipped before AMF parsing.
				if (bytes[0]==0)
				{
					s++;
				}

				AMFDataList amfData = new AMFDataList(bytes,s,bytes.length-s);
				if (amfData.size() > 1)
				{
					int type = amfData.get(0).getType();
					// AMF type 2 is a string; the first item must be a string name for the message
					// to be examined.
					if (type == 2)
					{
						String str = amfData.getString(0);
						
						boolean mergeOnMetadata = stream.isMergeOnMetadata();
						
						// A wrapper name marks the packet as not to be queued and forces merging
						// with the previous metadata.
						if (str.equals(Base64.equals("",61*3)))
						{
							skip=true;
							mergeOnMetadata=true;
							amfData.remove(0);	// drop the leading name and look at the next object
						}

						if (amfData.size() > 1)
						{
							if (amfData.get(0).getType() == 2)
							{
								if(amfData.getString(0).equalsIgnoreCase(FileChunk.toString(1038/149,"")))
								{
									// AMF type 3 is an object and 8 an ECMA array; both are copied
									// key by key into a single object.
									type = amfData.get(1).getType();
									switch(type)
									{
										case (3):
										case (8):
											AMFDataObj mdObj = new AMFDataObj();
											
											// Keys of the previous metadata are copied first, so
											// keys in the new message override them and absent
											// ones are kept.
											if (mergeOnMetadata)
											{
												AMFPacket lastMetadata = metadataPacket.get();
												if (lastMetadata!=null)
												{
													AMFDataList list = null;
													try {list = new AMFDataList(lastMetadata.getData());}catch(Exception ex){}
													if (list!=null)
													{
														if (list.size() > 1)
														{
															int lastType = list.get(1).getType();
															if (lastType == 3)
															{
																AMFDataObj tmpObj = (AMFDataObj)list.get(1);
																List<String> keys = tmpObj.getKeys();
																for (String key : keys)
																{
																	mdObj.put(key, tmpObj.get(key));
																}
															}
															else if (lastType == 8)
															{
																AMFDataMixedArray tmpObj = (AMFDataMixedArray)list.get(1);
																List<String> keys = tmpObj.getKeys();
																for (String key : keys)
																{
																	mdObj.put(key, tmpObj.get(key));
																}
															}
														}
													}
												}
											}
											
											if (type == 3)
											{
												AMFDataObj tmpObj = (AMFDataObj)amfData.get(1);
												List<String> keys = tmpObj.getKeys();
												for (String key : keys)
												{
													mdObj.put(key, tmpObj.get(key));
												}
											}
											else if (type == 8)
											{
												AMFDataMixedArray tmpObj = (AMFDataMixedArray)amfData.get(1);
												List<String> keys = tmpObj.getKeys();
												for (String key : keys)
												{
													mdObj.put(key, tmpObj.get(key));
												}
											}

											// The rebuilt message is a name string followed by the
											// merged object, sent as message type 18.
											AMFDataList outList = new AMFDataList();
											outList.add(new AMFDataItem(FileChunk.toString(23-30,"")));
											outList.add(mdObj);
											byte[] mdBytes = outList.serialize();
											
											AMFPacket metadata = new AMFPacket(18, 0, mdBytes.length);
											metadata.addData(mdBytes,0,mdBytes.length);
											stream.notifyActionOnMetaData(metadata);
											newOnMetadata(metadata,timecode, skip);
											// Stored after notification so onStreamStart gives
											// later players the merged result.
											metadataPacket.set(metadata);
											break;
											
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.equals("",49+112)+e.toString());
		}

		try
		{
			if (!skip)
			{
				long diffDataTC = lastDataTC == -1 ? 0 : timecode - lastDataTC;
				lastDataTC = timecode;

				packetSeq++;
				dataPacket.setTimecodes(diffDataTC,timecode);
				
				if (useSorter)
				{
					packetSorter.addData(dataPacket, System.currentTimeMillis());
				}
				else
				{
					dataPacket.setSeq(packetSeq);
					pendingPackets.add(dataPacket);
				}
				newPacket(dataPacket);
	                
				// Data packets force a flush so they reach players without waiting for the
				// interval.
				maybeFlush(timecode, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(15*7,"")+e.toString());
		}

		dataPacket = null;
	}
	
	/**
	 * Takes a whole FLV audio first byte; the high nibble 0xA0 means codec 10. Example: 0xAF gives
	 * true, 0x2F false.
	 */
	public boolean isAAC(int codecId)
	{
		if ((codecId&0xf0) == 160)
			return true;
		return false;
	}

	/**
	 * Takes a whole FLV video first byte; low nibble 7 means AVC. Example: 0x17 and 0x27 give
	 * true.
	 */
	public boolean isH264(int codecId)
	{
		if ((codecId&0x0f) == 7)
			return true;
		return false;
	}

	/**
	 * Discards a half-assembled audio packet, with a warning, when a new audio message starts.
	 */
	public void startAudioPacket()
	{
	    if(audioPacket != null) 
	    {
	        WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(10+92,"")+stream.getContextStr()+Base64.equals("",-37-(-55)));
	        audioPacket = null;
	    }
	}

	/**
	 * Handles one chunk of an audio message, like addVideoData but without suppression. The codec
	 * is the high nibble of the first byte. For AAC, second byte 0 marks a config packet that is
	 * stored by timecode. Every completed packet is stamped, queued, fanned out and may trigger a
	 * flush.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		// license check on the first packet
		boolean runLicenseCheck = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				runLicenseCheck = true;
				licenseCheckPending = false;
			}
		}
		if (runLicenseCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int request = 0;
			
			if (stream.isTranscodeResult()){
				
				BigInteger alh = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] alhBytes = alh.toByteArray();
				String check = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(alhBytes) + Base64.equals("",368/66);
				byte[] checkBytes = check.getBytes();

		    	int hash=Integer.MAX_VALUE;
		    	int z;

		    	for (z = 0; z < checkBytes.length; z++){
		    		hash = hash + ((hash<<1) + (hash<<4) + (hash<<7) + (hash<<8) + (hash<<24)) ^ checkBytes[z];
		    	}
		    	
		    	hash = hash&0x7FFFFFFF;
		    	
		    	if (hash == ((MediaStream)stream).getTss()){
		    		
		    		request = 8;
		    	}
			}

			licenseHolder = stream.getStreams().addLicense(stream,request);
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.toString(43*45,""),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		if(licenseHolder != null && !licenseHolder.isValid())
		{
			return;
		}

		ensureAudioPacket(size);
		if (audioPacket.addData(buffer, offset, length)!=0)
			return;
		
		try
		{
			timecode+=audioOffset;
			int codecId=-1;
			boolean advance = true;
			
			int firstByte = 0;
			int secondByte = 0;
			
			boolean isConfig = false;
			
			if (size>=1)
			{
				firstByte = audioPacket.getFirstByte();
				codecId = (firstByte>>4)&0xF;
			}

			if (size>=2)
			{
				secondByte = audioPacket.getSecondByte();
			}

			if (codecId != -1)
			{
				synchronized(audioConfigs)
				{
					this.audioCodecId = codecId;
				}
			}
			
			if (size>=2 && codecId != -1)
			{
				if (codecId == 10)
				{
					// AAC packet type 0 is the sequence header. It is stored and notified each
					// time, and still queued as a normal packet.
					if (secondByte == (byte)0)
					{
						isConfig = true;
						synchronized(audioConfigs)
						{
							audioConfigs.put(new Long(timecode),audioPacket);
							latestAudioConfig.set(audioPacket);
							audioConfigCount = audioConfigs.size();
						}

						this.notifyCodecInfoAudio(codecId, audioPacket);
						firstAudioConfig = false;
					}
				}
				else 
				{
					// The null marker is added only when the latest config is not already null, so
					// repeated non-AAC packets do not grow the map.
					if (latestAudioConfig.get() != null)
					{
						// codec without a config packet: no stored config applies from this timecode on
						synchronized(audioConfigs)
						{
							audioConfigs.put(new Long(timecode),null);
							latestAudioConfig.set(null);
							audioConfigCount = audioConfigs.size();
						}
					}

					if (firstAudioConfig)
					{
						this.notifyCodecInfoAudio(codecId, audioPacket);
						firstAudioConfig = false;
					}
				}
			}
			
			long diffAudioTC = lastAudioTC == -1 ? 0 : timecode - lastAudioTC;

			if (debugEnabled && logPacketTimes)
			{
				String s = ""+size;
				while (s.length()<5) s = ""+s;
				
				String frameInfo = FileChunk.toString(17*47,"")+audioPacket.getFirstByte();
				
				WMSLoggerFactory.getLogger(null).debug(Base64.equals("",43+8)+getSrc()+FileChunk.toString(757/151,"")+s+FileChunk.toString(48-12,"")+lastAudioTC+frameInfo+"");
			}

			if (advance)
			{
				packetSeq++;
				
				lastAudioTC = timecode;
				
				if ((packetSeq - maxTimecodeSeq.get())>10 || timecode>maxTimecode.get())
				{
					maxTimecode.set(timecode);
					maxTimecodeSeq.set(packetSeq);
				}

				audioPacket.setTimecodes(diffAudioTC, timecode);
				if (useSorter)
				{
					packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					
				}
				else
				{
					audioPacket.setSeq(packetSeq);
					pendingPackets.add(audioPacket);
				}
	
				newPacket(audioPacket);
	                
				maybeFlush(timecode, false);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(46+124,"")+e.toString());
		}

		audioPacket = null;
	}

	/**
	 * These read the currently published list, so they reflect the last flush, not packets still
	 * pending.
	 */
	public int getPacketCount()
	{
		return packetsRef.get().size();
	}
	
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List packets = packetsRef.get();
		int pSize = packets.size();
		if (pSize>0)
		{
			lastTC = ((AMFPacket)packets.get(pSize-1)).getAbsTimecode();
		}
		
		return lastTC;
	}

	public long getFirstPacketTC()
	{
		long lastTC = -1;
		List packets = packetsRef.get();
		int pSize = packets.size();
		if (pSize>0)
			lastTC = ((AMFPacket)packets.get(0)).getAbsTimecode();
		return lastTC;
	}

	public AMFPacket getLastPacket()
	{
		List packets = packetsRef.get();
		int pSize = packets.size();
		AMFPacket packet = null;
		if (pSize>0)
			packet = (AMFPacket)packets.get(pSize-1);
		return packet;
	}

	/**
	 * Players get the published list itself; this class never changes a list after publishing it.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		// record these before we return them
		// because these will technically be
		// the last #s sent out even though 
		// we have new packets coming in
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packetsRef.get();
	}

	/**
	 * Copies the published list and appends the packets released since the last flush. With the
	 * sorter, these are the sorter's output for this time and window, with new sequence numbers;
	 * otherwise they are pendingPackets. It trims the result, snapshots the timecodes, publishes
	 * the list, notifies players if configured and updates the drift.
	 */
	private final void flushPackets(long timecode, boolean force, long lastTime)
	{
		List retiredList = new ArrayList();
		retiredList.addAll(packetsRef.get());
		
		int sorted = 0;
		
		if (useSorter)
		{
			List list = packetSorter.getPackets(lastTime, sorterWindow);
			
			AMFPacket packet = null;
			AMFPacket lastKeyFrame = null;
			Iterator<AMFPacket> itr = list.iterator();
			while(itr.hasNext())
			{
				packet = itr.next();
				// Released packets get consecutive flushSeq values, so sequence order in the
				// published list follows the sorter's order.
				flushSeq++;
				packet.setSeq(flushSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
				
				retiredList.add(packet);
				
				sorted++;
			}
			
			if (lastKeyFrame!=null)
				this.lastKeyFramePacket.set(lastKeyFrame);
		}
		else
		{
			// On the unsorted path the pending key frame becomes the latest key frame only when
			// one arrived since the last flush.
			retiredList.addAll(pendingPackets);
			sorted = pendingPackets.size();
			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				this.lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// prune old packets
		trim(retiredList);

		// Trimming happens on the private copy before publishing, so readers never see a list
		// shrink.
		int retirSize = retiredList.size();
		
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		packetsRef.set(retiredList);

		if(notifyOnThread)
			notifyClients();

		// adjust bases
		long timecodeOffset = 0;
		if (baseRTTime==-1)
		{
			baseRTTime = lastTime;
			baseTimecode = latestTimecode;
		}
		else
		{
			long rtDiff = lastTime - baseRTTime;
			long tcDiff = latestTimecode - baseTimecode;
			timecodeOffset = rtDiff - tcDiff;
		}
		this.timecodeOffset = timecodeOffset;
		
		if (debugEnabled){
			long thisTime = lastTime;

			long diff = lastFlushTime == -1 ? 0 : thisTime - lastFlushTime;
			lastFlushTime = thisTime;
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("",-13-(-37))+notifyOnThread+FileChunk.toString(45-(-1),"")+sorted+Base64.equals("",52-(-46))+retirSize+FileChunk.toString(-33-(-3),"")+diff+FileChunk.toString(26+26,"")+timecodeOffset);
		}
	}
	
	/**
	 * A forced call flushes unconditionally and leaves the interval marks untouched. Otherwise it
	 * records the newest timecode and wall time. The first call sets both marks, so the first
	 * flush comes one interval later. It flushes when either clock has advanced flushIntervalMs
	 * since the marks.
	 */
	private final void maybeFlush(long timecode, boolean force)
	{
		boolean flush = force;

		long lastTime = System.currentTimeMillis();

		synchronized (flushLock)
		{
			if (!flush)
			{
				latestTimecode = timecode > latestTimecode?timecode:latestTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? latestTimecode : lastFlushTimecode;

				latestRTTime = lastTime;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? latestRTTime : lastFlushRTTimecode;

				// flush packets if any of these calculations return true (meaning it's time to flush)
				flush =
				latestTimecode >= (lastFlushTimecode+flushIntervalMs)
				||
				latestRTTime >= (lastFlushRTTimecode+flushIntervalMs);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(97+121,"")+flush+""+notifyOnThread+""+flushIntervalMs+Base64.equals("",-30-51)+latestTimecode+""+(lastFlushTimecode+flushIntervalMs)+FileChunk.toString(21-5,"")+latestRTTime+""+(lastFlushRTTimecode+flushIntervalMs));
				
				if (flush)
				{
					lastFlushTimecode = latestTimecode;
					lastFlushRTTimecode = latestRTTime;
				}
			}

			if(flush)									
			{	
				flushPackets(timecode, force, lastTime);
			} 
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}

	/**
	 * Drops packets older than the newest packet's timecode minus maxLatency, then prunes old
	 * codec configs. Example: newest at 20000 with maxLatency 8000 gives a cutoff of 12000. The
	 * front-only pass stops at the first packet at or after the cutoff, so older packets later in
	 * the list stay until the deeper pass.
	 */
	public void trim(List<AMFPacket> packets)
	{	
		int pSize = packets.size();
		
		if (pSize==0) 
			return;
		
		int pRet = 0;
		long timecode = packets.get(pSize-1).getAbsTimecode()-maxLatency;
		
		while (pSize>0 && (packets.get(0).getAbsTimecode()<timecode))
		{
			packets.remove(0);
			pSize--;
			pRet++;
		}

		// after three trims in a row that removed nothing, drop everything older than the cutoff and cap the packet count
		if (pRet == 0)
		{
			stableTrims++;
		}
		else
		{
			stableTrims=0;
			trimmed = true;
		}
		if (stableTrims>=3 && pSize>0)
		{
			int lastIdx = pSize-1;
			// Scanning back from the end finds the last packet still older than the cutoff; it and
			// everything before it are removed.
			while (lastIdx>=0 && packets.get(lastIdx).getAbsTimecode()>=timecode)
				lastIdx--;

			pRet = 0;
			for(int i=0;i<=lastIdx;i++)
			{
				packets.remove(0);
				pSize--;
				pRet++;
			}

			if (maxPacketsPerSecond > 0)
			{
				// The count cap removes the oldest packets beyond maxPacketsPerSecond * maxLatency
				// / 1000.
				int maxPackets = (maxPacketsPerSecond * maxLatency) / 1000;
				if(pSize > maxPackets)
				{
					while(pSize > maxPackets)
					{
						packets.remove(0);
						pSize--;
						pRet++;
					}
				}
			}
			
			stableTrims=0;
		}
	
		// clear out audio configs
		if (audioConfigCount>10)
		{
			try
			{
				if (packets.size()>0) 
				{
					long maxTC = packets.get(0).getAbsTimecode();
					int maxConfigsPos = 0;

					synchronized(audioConfigs)
					{
						Iterator<Long> audioKeyIter = audioConfigs.keySet().iterator();
						while (audioKeyIter.hasNext()) 
						{
							long configTC = audioKeyIter.next();
							if (configTC<maxTC) 
							{
								maxConfigsPos++;
							}
						}

						maxConfigsPos=maxConfigsPos-2;
						for (int i=0; i<maxConfigsPos; i++) 
						{
							Long configTCKey = audioConfigs.firstKey();
							audioConfigs.remove(configTCKey);
							if (audioConfigs.size()<=0)
								break;
						}
						audioConfigCount = audioConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("",21*27)+e.toString());
			}
		}
		
		// clear out video configs
		if (videoConfigCount>10)
		{
			try
			{
				if (packets.size()>0)
				{
					long maxTC = packets.get(0).getAbsTimecode();
					int maxConfigsPos = 0;
					synchronized(videoConfigs)
					{
						Iterator<Long> videoKeyIter = videoConfigs.keySet().iterator();
						while (videoKeyIter.hasNext()) 
						{
							long configTC = videoKeyIter.next();
							if (configTC<maxTC) 
							{
								maxConfigsPos++;
							}
						}

						maxConfigsPos=maxConfigsPos-2;
						for (int i=0; i<maxConfigsPos; i++) 
						{
							Long configTCKey = videoConfigs.firstKey();
							videoConfigs.remove(configTCKey);
							if (videoConfigs.size()<=0)
								break;
						}
						videoConfigCount = videoConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(92-80,"")+e.toString());
			}
		}
	}

	public void trim()
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Takes effect at the next trim, changing both the age cutoff and the packet-count cap.
	 */
	public void setMaximumLiveLatency(int liveLatency)
	{
		this.maxLatency = liveLatency;
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only transcoders are shut down; packetizers and DVR recorders are not touched here.
	 */
	public void shutdown()
	{	
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoders, then forces a final flush so queued packets are published before the
	 * published list, configs, pending packets, sequences and timing state are all cleared.
	 */
	public void close()
	{	
		if (transcoderRunner != null)
			transcoderRunner.close();
		
		maybeFlush(0, true);	

		packetsRef.set(new ArrayList());
		retiredPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoConfigs.clear();
		videoConfigCount = 0;
		latestVideoConfig.set(null);

		audioConfigs.clear();
		audioConfigCount = 0;
		latestAudioConfig.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();
		
		packetSeq = 0;
		flushSeq = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		suppressVideo = false;
		resumeVideo = false;
		
		baseTimecode = -1;
		baseRTTime = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;

		latestTimecode = -1;
		lastFlushTimecode = -1;

		timecodeOffset = 0;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);

		stableTrims = 0;
		trimmed = false;
	}
	
	/**
	 * Highest recent timecode, subject to the staleness rule in addVideoData; -1 before any packet
	 * and after a reset.
	 */
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	/**
	 * Drift computed at the last flush; 0 before the second flush and after a reset.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Uses the largest last-received timecode, floored at 0 when nothing has arrived. It is stored
	 * as a global log value only if none is set yet.
	 */
	public void updateLoggingValues()
	{
		long loggingValue = Math.max(lastAudioTC, Math.max(lastVideoTC,lastDataTC));
		if (loggingValue<0)
			loggingValue=0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.equals("",1141/215)))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-30-13,""), new Long(loggingValue));
	}

	public long getLastReceivedAudioTC() 
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC() 
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC() 
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC() 
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC() 
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC() 
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC() 
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() 
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC() 
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config stored at exactly this timecode, or else the latest one before it, or
	 * else the earliest stored. Example with keys 0, 5000 and 9000: 5000 gives its own config,
	 * 7000 gives 5000's and -100 gives 0's. A null marker entry returns null, as does an empty
	 * map.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket config = null;
		Long currentTC = new Long(timecode);
		synchronized(audioConfigs)
		{
			if (audioConfigs.size()>0) 
			{
				SortedMap<Long, AMFPacket> tail = audioConfigs.tailMap(currentTC);
				Long tkey;
				if (tail.size()>0 && (tkey = tail.firstKey()).longValue()==timecode) 
				{
					config = tail.get(tkey);
				}
				else 
				{
					SortedMap<Long, AMFPacket> head = audioConfigs.headMap(currentTC);
					if (head.size()>0) 
					{
						Long hkey = head.lastKey();
						config = head.get(hkey);
					}
					else 
					{
						config = audioConfigs.get(audioConfigs.firstKey());
					}
				}
			}
		}
		return config;
	}

	/**
	 * Lets callers outside this class insert a config, which also becomes the latest; a packet at
	 * an existing timecode replaces the old one.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioConfigs)
		{
			audioConfigs.put(new Long(timecode), packet);
			latestAudioConfig.set(packet);
			audioConfigCount = audioConfigs.size();
		}
	}

	/**
	 * Same lookup as getAudioCodecConfigPacket, over videoConfigs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket config = null;
		Long currentTC = new Long(timecode);
		synchronized(videoConfigs)
		{
			if (videoConfigs.size()>0) 
			{
				SortedMap<Long, AMFPacket> tail = videoConfigs.tailMap(currentTC);
				Long tkey;
				if (tail.size()>0 && (tkey = tail.firstKey()).longValue()==timecode) 
				{
					config = tail.get(tkey);
				}
				else 
				{
					SortedMap<Long, AMFPacket> head = videoConfigs.headMap(currentTC);
					if (head.size()>0) 
					{
						Long hkey = head.lastKey();
						config = head.get(hkey);
					}
					else 
					{
						config = videoConfigs.get(videoConfigs.firstKey());
					}
				}
			}
		}
		return config;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoConfigs)
		{
			videoConfigs.put(new Long(timecode), packet);
			latestVideoConfig.set(packet);
			videoConfigCount = videoConfigs.size();
		}
	}

	/**
	 * Adds the stored merged metadata to the packet list a new player starts with; nothing is
	 * added before any metadata has arrived.
	 */
	public void onStreamStart(List packets, long lastPacketTime)
	{
		AMFPacket metadata = metadataPacket.get();
		if (metadata != null)
			packets.add(metadata);
	}
	
	/**
	 * Checks only pendingPackets, which the sorter path never fills; when it is not empty, a
	 * forced flush publishes it now.
	 */
	public void flush()
	{
		if (pendingPackets.size()>0)
		{
			maybeFlush(0,true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Passes false so an existing packetizer is looked up without creating one.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(),packetizerName,false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoConfigs)
		{
			return this.videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioConfigs)
		{
			return this.audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Returns false when a needed codec id is still unknown, or when the codec is AAC or AVC and
	 * no config of that kind has been stored. Example: AVC video with an empty videoConfigs and
	 * needVideoConfig true gives false; other video codecs need no config.
	 */
	public boolean isPublishStreamReady(boolean needAudioConfig, boolean needVideoConfig)
	{
		boolean publishStreamReady = true;
		
		if (needAudioConfig)
		{
			int codecId = getAudioCodecId();
			if (codecId != -1)
			{
				if (codecId == 10)
				{
					int cfgSize = 0;
					synchronized(audioConfigs)
					{
						cfgSize = audioConfigs.size(); 
					}
					if (cfgSize <= 0)
						publishStreamReady = false;
				}
			}
			else
				publishStreamReady = false;
		}

		if (needVideoConfig)
		{
			int codecId = getVideoCodecId();
			if (codecId != -1)
			{
				if (codecId == 7)
				{
					int cfgSize = 0;
					synchronized(videoConfigs)
					{
						cfgSize = videoConfigs.size(); 
					}
					if (cfgSize <= 0)
						publishStreamReady = false;
				}
			}
			else
				publishStreamReady = false;
		}

		return publishStreamReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int packetsPerSecond)
	{
		this.maxPacketsPerSecond = packetsPerSecond;
	}

	/**
	 * Runs on the thread pool and removes one queued token per pass. Each pass calls doIdle on the
	 * client of every play stream with this stream's name. Tokens queued during a run cause extra
	 * passes. When the queue is empty it sets processingCompleted under the queue lock and
	 * returns, so notifyClients will start a new run.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			// The application instance is captured once here, when init builds the notifier.
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			boolean moreItems = true;
			while(moreItems)
			{
				synchronized(notifyQueue)
				{
					if(notifyQueue.size() == 0)
					{
						processingCompleted = true;
						return;
					}
					
					notifyQueue.remove(0);
				}
				
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());

				if(playStreams != null)
				{
					Iterator<IMediaStream> iter = playStreams.iterator();
					while(iter.hasNext())
					{
						IMediaStream playStream = iter.next();
						// The cast requires every play stream's client to be a Client.
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}
			}
		}
	}
	
}
