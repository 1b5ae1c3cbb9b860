/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks written through an
 * ICupertinoChunkWriter. The public handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then reads codec config, drops
 * out-of-order packets, derives audio PTS from sample counts, groups audio and wraps each packet
 * in a CupertinoPacketHolder for handleHolder. handleHolder asks handleHolderInternal whether to
 * keep a holder in packetCache and whether to flush; a flush replays the cache so the kept holders
 * reach the next chunk. setChunkWriter must be called before packets arrive, because chunk starts,
 * ends and adds all go to the writer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;

	/**
	 * When true, the next key frame forces a chunk break; resetStream sets it and
	 * handleHolderInternal clears it.
	 */
	private boolean firstKeyPending = false;
	/**
	 * Video packets are left out of chunks until the first key frame; config packets seen
	 * meanwhile are kept in pendingVideoConfig.
	 */
	private boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type (-1 means none yet); a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Decoded from the latest AAC config packet; its sample rate and sample count drive the AAC
	 * PTS derivation.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample index used to derive audio PTS; both stay -1 until the first
	 * frame of that codec.
	 */
	private int aacSampleRate = -1;
	private long aacSampleIndex = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleIndex = -1;
	/**
	 * Open audio group that collects holders until it holds audioGroupCount packets; it carries
	 * over between calls.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids stay -1 until the stream reports them; codecsResolved becomes true once both are
	 * known or the codec wait runs out.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs, the base for the
	 * waitForCodecTime limit.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer's startChunk; set to 2 for MP3-only and 3 for AAC-only output,
	 * otherwise it stays 1.
	 */
	private int chunkMode = 1;
	/**
	 * Holders that handleHolderInternal asked to keep; they are replayed when a flush is
	 * requested.
	 */
	private List<CupertinoPacketHolder> packetCache = new ArrayList<CupertinoPacketHolder>();
	private int audioGroupCount = 3;    																		//Determines how many audio packets to group together
	/**
	 * Stream time in ms to hold packets while waiting for both codec ids.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * In ms; key-frame chunks end on the first key frame at or after the next multiple of this
	 * value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cache size above which the codec wait stops and a pending chunk end is forced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the composition offset of a video packet is added to its timecode for
	 * chunk-boundary checks.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window in ms; zero or below bypasses the sorter.
	 */
	private int packetSortTime = 0; 	// off by default

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Reused buffers for the MP3 frame header read from each audio packet.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3Header = null;


	/**
	 * Codec info captured for the current chunk and whether it has gone to the writer; cleared
	 * when the chunk is closed.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;
	
	/**
	 * End time of the latest audio holder in the current chunk; the chunk ends once it reaches
	 * keyTimecode, so audio up to the boundary key frame stays in the chunk.
	 */
	private long lastAudioEnd = -1;
	/**
	 * Timecode of the key frame that will open the next chunk, or -1.
	 */
	private long keyTimecode = -1;
	private boolean chunkKeyFound = false;
	private long chunkStartTime = -1;
	/**
	 * Offset timecode of the first key frame in the current chunk and the boundary derived from
	 * it.
	 */
	private long chunkKeyStartTime = -1;
	private long chunkKeyEndTimeTarget = -1;

	private long chunkKeyCount = 0; 
	
	/**
	 * An end is only marked here; the writer's endChunk is called when the next holder is
	 * processed, with that holder's timecode.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Config packet seen before the first key frame, emitted just ahead of that key frame.
	 */
	private AMFPacket pendingVideoConfig = null;
	
	private boolean ready = true;
	
	private String streamName = null;
	
	/**
	 * Counts of consecutive out-of-order drops, reset by each accepted packet of that type; the
	 * log flags limit the warning to one per reset.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean logAudioDrop = true;
	private boolean logVideoDrop = true;
	/**
	 * Latest parsed codec configs, attached to every holder built afterwards.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();		
	
	/**
	 * Clears drop counters and timestamps and replaces the sorter before logging the stream name;
	 * unlike resetStream it leaves firstKeyPending unchanged.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.toString(-52 - 61, "") + buildStreamName(stream) + "");
	}
	
	/**
	 * Also called after too many drops; replacing the sorter discards any packets it held, and
	 * firstKeyPending makes the next key frame start a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTime = -1;
		lastVideoTime = -1;
		waitForKeyFrame = true;
		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTime = -1;
		lastVideoTime = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String buildStreamName(IMediaStream stream)
	{
		// Joins the application, instance and stream names.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * With a positive sort time, each packet is stamped with wall-clock time and only the packets
	 * the sorter releases for that window are processed, in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{ 		
		if (packetSortTime<=0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> pendingPackets = packetSorter.getPackets(curTime, packetSortTime);
			if (pendingPackets.size()>0)
			{
				for(AMFPacket pendingPacket : pendingPackets)
					handlePacketSorted(stream, pendingPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet) 
	{
		// Stores the name used by the codec warnings in handleHolderInternal, which has no stream
		// parameter.
		streamName = buildStreamName(stream);
		handlePacket(stream, packet, false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean chunkSender) 
	{ 		
		try
		{
			// Absolute timecode in ms, the base for the out-of-order checks and PTS.
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int packetLength = packet.getSize();
			// Empty packets are skipped, but the drop check after the try still runs.
			if (packetLength > 0)
			{
			// For example, a timecode of 1000 ms gives a PTS of 90000.
			long pts = timecode*90;  // presentation timestamp in 90kHz units
			boolean isConfig = false;
			boolean isKey = false;
	
			boolean addToChunk = true;
	
			// Codec ids come from the stream's publish info, not from the packets, and are read
			// only until the codec wait ends.
			if (!codecsResolved)
			{
				// If we can still check for the codecs to be resolved they can only move from -1 to the real value nowhere else.  
				// Once the codec values are resolved (i.e. codecsResolved is true) we do not need to check here again.
				if (videoCodecId == -1)
				{
					int videoCodec = stream.getPublishVideoCodecId(); 
	
					if (videoCodec != -1)
					{
						videoCodecId = videoCodec;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 25 * 39) + buildStreamName(stream) + Base64.equals("", 770 / 137) + FLVUtils.videoCodecToString(videoCodec) + FileChunk.toString(986 / 145, "") + isValidVideoCodec(videoCodec));
					}
				}
	
				if (audioCodecId == -1)
				{
					int audioCodec = stream.getPublishAudioCodecId();
	
					if (audioCodec != -1)
					{
						audioCodecId = audioCodec;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(14 + 125, "") + buildStreamName(stream) + FileChunk.toString(35 * 17, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.toString(381 / 106, "") + isValidAudioCodec(audioCodec));
					}
				}
			}			
	
			int videoCodec = -1;
			int audioCodec = -1;
	
			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				//Process any config data by creating appropriate CodecInfo objects
				if (isConfig)
				{
					// Switches on the resolved publish id, not on the packet's own codec; only id
					// 7 config is parsed.
					switch(videoCodecId)
					{
						case 7:
							// The AVC decoder config starts 5 bytes into the packet, after the FLV
							// video tag header; the bytes from there on become the codec config.
							H264CodecConfigInfo avcConfigInfo = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;        
							if (avcConfigInfo != null) {
								byte[] config = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, config, 0, config.length);
								videoCodecConfig = new MediaCodecInfoVideo();
								videoCodecConfig.setCodecId(7);
								videoCodecConfig.setVideoLevel(avcConfigInfo.levelIDC);
								videoCodecConfig.setVideoProfile(avcConfigInfo.profileIDC);
								videoCodecConfig.setVideoWidth(avcConfigInfo.width);
								videoCodecConfig.setVideoHeight(avcConfigInfo.height);
								videoCodecConfig.setDisplayWidth(avcConfigInfo.displayWidth);
								videoCodecConfig.setDisplayHeight(avcConfigInfo.displayHeight);
								videoCodecConfig.setFrameRate(avcConfigInfo.frameRate);
								videoCodecConfig.setCodecConfig(config);
	
								if (logVideoConfig)
								{
									String codecStr = Base64.equals("", 65 + 50)+avcConfigInfo.profileIDC+""+avcConfigInfo.levelIDC;
									// Both branches log the same details; the split only picks
									// which message is used.
									if (avcConfigInfo.profileIDC == 66 &&
										avcConfigInfo.levelIDC <= 30)									
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", 39 * 35)+buildStreamName(stream)+Base64.equals("", 33 * 11)+codecStr+Base64.equals("", 44 - 60)+avcConfigInfo.toString());										
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(460 / 125, "")+buildStreamName(stream)+Base64.equals("", -29 - 23)+codecStr+Base64.equals("", -29 - -43)+avcConfigInfo.toString());
									}
									logVideoConfig = false;
								}
							}
	
							break;
						default:
							break;
					}
				}
	
				// Until the first key frame, packets are withheld from chunks; a config seen
				// meanwhile replaces any earlier pending one.
				if (waitForKeyFrame)
				{
					if (isKey)
					{
						waitForKeyFrame = false;
					}
					else
					{
						addToChunk = false;
						if (isConfig)   // keep the config packet so it can be sent ahead of the first key frame
						{
							pendingVideoConfig = packet;
						}
					}
				}
			}    
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				// AAC config starts 2 bytes in, after the FLV audio header and the AAC packet type
				// byte; the aacFrame decoded here is reused for PTS math on later frames.
				if (isConfig && audioCodec==10)
				{
					aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;    
					if (aacFrame != null)
					{
						byte[] config = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, config, 0, config.length);
						audioCodecConfig = new MediaCodecInfoAudio();
						audioCodecConfig.setCodecId(10);
						audioCodecConfig.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecConfig.setAudioChannels(aacFrame.getChannels());
						audioCodecConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecConfig.setCodecConfig(config);
						
						if (logAudioConfig)
						{
							String codecStr = Base64.equals("", 71 + 62)+aacFrame.getProfileObjectType();
							if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-65 - 12, "")+buildStreamName(stream)+Base64.equals("", 201 / 42)+codecStr+FileChunk.toString(47 * 31, "")+aacFrame.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-60 - 24, "")+buildStreamName(stream)+FileChunk.toString(100 + 49, "")+codecStr+FileChunk.toString(91 + 61, "")+aacFrame.toString());
							}
	
							logAudioConfig = false;
						}
	
					}
				}	

				// MP3 has no config packet, so codec info is built once from the first frame
				// header found at offset 1, and only while no audio config exists.
				if (audioCodec==2 && audioCodecConfig==null && packet.getSize()>=5)
				{
					// Sync header
					byte[] headerBytes = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
					// A return of 0 means no frame sync was found and the packet is skipped for
					// config.
					int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
					if (mp3HeaderInt != 0) 
					{        	
						// Decode the header
						MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, headerData);                          	    							
						// Modes 0 to 2 keep the default of 2 channels; mode 3 gives 1.
						int channelCount = 2;
						switch (headerData.h_mode) 
						{
							case 0: /* Stereo */  channelCount = 2; break;
							case 1: /* Joint Stereo */ channelCount = 2; break;
							case 2: /* Dual channel stereo */ channelCount = 2; break;
							case 3: /* Mono */  channelCount = 1; break;
						}
						audioCodecConfig = new MediaCodecInfoAudio();
						audioCodecConfig.setCodecId(2);
						audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						audioCodecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						audioCodecConfig.setAudioChannels(channelCount);
						audioCodecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
						// We do not need a codec config for MP3
						
						if (logAudioConfig)
						{
							String codecStr = audioCodecConfig.toCodecsStr();
							if (audioCodecConfig.getAudioObjectType()!=34)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals("", -19 - -2)+buildStreamName(stream)+Base64.equals("", 804 / 119)+codecStr+FileChunk.toString(-48 - 44, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals("", -9 - -4)+buildStreamName(stream)+FileChunk.toString(31 * 43, "")+codecStr+Base64.equals("", 11 * 13));
							}
							logAudioConfig = false;
						}
					}
				}	
	
			}
			else if (type == 18)
			{
				// data packets need no codec handling
			}
			else
			{
				addToChunk = false;
			}
	
			// Only video, audio and data packets reach this point with addToChunk set.
			if (addToChunk)
			{
				if (type == 9)
				{
					//Check for out of order packets by comparing the timecode to only the last video timestamp received
					if (lastVideoTime < 0 || timecode >= lastVideoTime)
					{
						lastVideoTime = timecode;
						videoDropCount = 0;
						if (addToChunk)
						{
							// The held config goes out first with this key frame's timecode and
							// PTS, marked as config.
							if (pendingVideoConfig != null)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfig, 9, videoCodec, true, timecode, pts);
								pendingVideoConfig = null;
								handleHolder(holder);
							}			
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isConfig, timecode, pts);								
							holder.setKey(isKey);
							holder.setCodecInfo(videoCodecConfig);
							handleHolder(holder);
						}
					}
					else
					{
						if (logVideoDrop)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.toString(27 + 85, "")+buildStreamName(stream)+Base64.equals("", 37 * 5) + timecode +""+lastVideoTime );
							logVideoDrop = false;
						}
						videoDropCount++;
					}				
				}   
				else if (type == 8)
				{
					//Check for out of order packets by comparing the timecode to only the last audio timestamp received
					if (lastAudioTime < 0 || timecode >= lastAudioTime)
					{
						lastAudioTime = timecode;
						audioDropCount = 0;
						
						// MP3 PTS comes from a running sample count. At 44100 Hz with 1152 samples
						// per frame, index 44100 becomes 45252, which rounds to 1026 ms; if the
						// packet timecode is 1026 (within 1 ms), pts = round(45252*90000/44100) =
						// 92351 instead of 92340, otherwise the index is resynced to the timecode.
						if (packetLength >=5 && audioCodec==2)
						{
							if (mp3HeaderBytes == null) {            				
								// Sync header
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();								
							}
			        	
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (mp3HeaderInt != 0) {        	
								// Decode the header
								MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
       
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);		        			 	
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
        					
								// A first frame or a change of sample rate restarts the count from
								// the packet timecode.
								if (mp3SampleRate==-1 || mp3SampleRate != sampleRate) {
									mp3SampleRate = sampleRate;
									mp3SampleIndex = Math.round(timecode*mp3SampleRate/1000.0);									
								} else {
									long newMP3SampleIndex = mp3SampleIndex+samples_per_frame;
									long newmp3ms = Math.round(newMP3SampleIndex*1000.0 / mp3SampleRate);
									int deltams = (int)Math.abs((newmp3ms - timecode));
									if (debugMP3Timecodes) {
										System.out.println(Base64.equals("", 1019 / 181)+deltams+FileChunk.toString(29 * 5, "")+newmp3ms+""+timecode+""+mp3SampleRate);
									}
									if (deltams>1) {
										mp3SampleIndex = Math.round(timecode*mp3SampleRate/1000.0);
										if (debugMP3Timecodes) {
											System.out.println(Base64.equals("", 45 * 31)+mp3SampleIndex);
										}
									} else {
										pts = Math.round((double)(newMP3SampleIndex*90000L)/mp3SampleRate);
										mp3SampleIndex = newMP3SampleIndex;		        									
									}
								}										            						
							}
						}
						else if (!isConfig && audioCodec==10 && aacFrame != null)
						{
							if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
							{
								aacSampleRate = aacFrame.getSampleRate(); 
								aacSampleIndex = Math.round(timecode*aacSampleRate/1000.0);							
							}
							else
							{
								long newAACSampleIndex = aacSampleIndex+aacFrame.getSampleCount();
								long newaacms = Math.round(newAACSampleIndex*1000.0 / aacSampleRate);
								int deltams = (int)Math.abs((newaacms - timecode));

								if (debugAACTimecodes)
									System.out.println(FileChunk.toString(123 + 56, "")+deltams+FileChunk.toString(-35 - -17, "")+newaacms+""+timecode+""+aacSampleRate);
								if (deltams>1)
								{
									aacSampleIndex = Math.round(timecode*aacSampleRate/1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.toString(91 + 11, "")+aacSampleIndex);
								}
								else
								{
									pts = Math.round((double)(newAACSampleIndex*90000L)/aacSampleRate);
									aacSampleIndex = newAACSampleIndex;									
								}
							}
						}
		
						// A group holder with no packet of its own takes the first member's
						// timecode and PTS; it is handed on once it holds audioGroupCount packets
						// (3 by default), and leftover packets wait for later calls.
						if (addToChunk)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isConfig, timecode, pts);
							holder.setCodecInfo(audioCodecConfig);						
	
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pts);
								audioGroup.setCodecInfo(audioCodecConfig);
							}
	
							audioGroup.addHolder(holder);
	
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
	
								audioGroup = null;
							}						
						}
					}
					else
					{
						if (logAudioDrop)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.toString(47 * 5, "")+buildStreamName(stream)+Base64.equals("", 24 - 43) + timecode +""+lastAudioTime );
							logAudioDrop = false;
						}
						audioDropCount++;
					}
				} 
				else if (type == 18)
				{
					//Check for out of order packets by comparing the timecode to only the last data timestamp received
					if (lastDataTime < 0 || timecode >= lastDataTime)
					{
						lastDataTime = timecode;
						if (addToChunk)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isConfig, timecode, timecode*90);
							holder.setKey(isKey);
							handleHolder(holder);
						}
					}
				}
			}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so one bad packet does not stop the stream.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 41 - 49) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive drops of one type resets the stream state.
		if (audioDropCount>10 || videoDropCount>10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.equals("", 43 * 23)+buildStreamName(stream)+FileChunk.toString(23 * 61, "") +audioDropCount+ ""+videoDropCount+Base64.equals("", 1205 / 203));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * The new holder is checked against the current cache size and kept if asked. On a flush,
	 * every cached holder, including one just added, is replayed with a cache size of 0; those
	 * asking to be kept again form the new cache, so held video or audio ends up in the next
	 * chunk.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult addPacketResult = handleHolderInternal(holder, false, packetCache.size());
			if (addPacketResult.addHolder)
			{
				packetCache.add(holder);       		   	              	
			}
			if (addPacketResult.flushChunk)
			{
				List<CupertinoPacketHolder> newPacketCache = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder cachedHolder : packetCache)
				{
					HandlerHolderResult cachePacketResult = handleHolderInternal(cachedHolder, true, 0);
					if (cachePacketResult.addHolder)
					{
						newPacketCache.add(cachedHolder);                  	            			
					}
				}			
				packetCache.clear();
				packetCache = newPacketCache;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals("", 10 - -37) + e.toString());
			e.printStackTrace();
		}	
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId==2;
	}

    /**
     * Result of one decision: addHolder keeps the holder in the cache for later, flushChunk asks
     * for a cache replay; a holder with neither set is either written now or dropped.
     */
    class HandlerHolderResult {
    	boolean addHolder = false;
    	boolean flushChunk = false;    	    	
    }
    
	/**
	 * The codec wait, codec filters and chunk-boundary logic run in order. A holder not marked
	 * addHolder is written to the current chunk, starting one if needed. An ended chunk is only
	 * closed when the next holder arrives.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean flushChunker, int packetCacheSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		
        long timecode = holder.getTimecode();
        long offsetTimecode = holder.getTimecode();
        int holderType = holder.getType();
        long videoTimecodeOffset = 0;
        if (holderType == 9 && holder.getPacket() != null)
        {
        	 // The composition time offset only exists for video holders that carry a packet.
        	 videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
        }
       
        // Should we break chunks using the PTS or DTS timcode
        if (chunkBreakOnPTS)
        {
        	offsetTimecode+= videoTimecodeOffset;
        }

        // End time uses the holder's duration, which is what audio and duration-based boundaries
        // compare against.
        long endTime = timecode + holder.getDuration();
        int codec = holder.getCodec();

        // Until both codec ids are known, every holder is cached. For example, with a first
        // timecode of 1000 and the default 9000 ms, holders up to 10000 are cached and the one at
        // 10001 ends the wait, unless the cache passes maxSaveHolderSize first.
        if (!codecsResolved)
        {
        	boolean stillWaitingForCodecs = false;

        	// Audio and video codecs are given the same time to be resolved.
        	if (firstTimecode == -1)
        	{
        		firstTimecode = timecode;
        	}

        	if (videoCodecId != -1 && audioCodecId != -1)
        	{
        		codecsResolved = true;
        		
        		// Make sure the current packet is flushed.
        		result.addHolder = true;
        		result.flushChunk = true;
        		stillWaitingForCodecs = true;
        	}
        	else
        	{
        		// Check that the holder cache size and time.
        		if ( (packetCacheSize <= maxSaveHolderSize) && (timecode - firstTimecode) <= waitForCodecTime)
        		{
        			result.addHolder = true;
        			stillWaitingForCodecs = true;                  			
        		}
        		else
        		{
        			codecsResolved = true;
        			
            		// Make sure the current packet is flushed.
            		result.addHolder = true;
            		result.flushChunk = true;
            		stillWaitingForCodecs = true;

        		}
        	}

        	// This flag is set on every branch above, so the method always returns here during the
        	// wait and on the holder that ends it; that holder is cached and the flush replays the
        	// whole cache through the code below.
        	if (stillWaitingForCodecs)
        	{
        		if (codecsResolved)
        		{
        			if (videoCodecId != -1)
        			{
        				if (videoCodecId != 7)
        				{
        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals("", 70 + 41), FileChunk.toString(491 / 163, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
        				}                				
        			}

        			if (videoCodecId == 7 && audioCodecId != -1)
        			{
                        if (audioCodecId != 10 && audioCodecId != 2)
                        {
        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals("", 14 + 20), Base64.equals("", -45 - -48), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + Base64.equals("", 20 - -55) + FLVUtils.audioCodecToString(audioCodecId)));
                        }
        			}

                    if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
                    {
    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals("", 57 * 21), Base64.equals("", 50 - -5), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
                    }

                    // MP3 or AAC without usable video switches to an audio-only chunk mode; the
                    // return is the same as the following one.
                    if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) 
                    {
                    	chunkMode = 2;                            
                   		return result;
                    }
                    else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
                    {
                   		chunkMode = 3;                                	
                   		return result;
                    }
        		}
        		return result;
        	}
        }
        
        // Holders with an unsupported codec come back with both flags false, so they are neither
        // written nor kept.
        if (holderType == 8)
        {
            if (!isValidAudioCodec(codec))
            {
                return result;
            }
        }
        else if (holderType == 9)
        {
            if (!isValidVideoCodec(codec))
            {
                return result;
            }

            // In MP3-only mode video is never written.
            if (chunkMode == 2)
            {
                return result;
            }
        }

        // Closes the chunk marked ended earlier, using this holder's timecode, and clears all
        // per-chunk state so the new chunk gets fresh codec info.
        if (chunkEndPending)
        {
        	endChunk(timecode);
        	lastAudioEnd = -1;
        	keyTimecode = -1;
        	chunkKeyStartTime = -1;
        	chunkStartTime = -1;
        	chunkKeyEndTimeTarget = -1;
        	chunkKeyFound = false;
        	audioCodecInfo = null;
        	audioInfoSent = false;
        	videoCodecInfo = null;
        	videoInfoSent = false;
        	chunkKeyCount = 0; 
        	

        	chunkEndPending = false;        	
        }
        
        if (chunkStartTime == -1)
        {
            chunkStartTime = timecode;
        }

        boolean endChunk = false;

        // With both audio and video, once a boundary key frame is found, video holders are cached
        // for the next chunk while audio keeps filling the current one until it reaches the key
        // frame's timecode.
        if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
        {          	
        	boolean endChunkOnKeyFrame = false;
        	if (holderType == 9)
        	{
                if (chunkKeyFound)
                {
                    result.addHolder = true;
                    // A second key frame after the boundary ends the chunk at once.
                    endChunkOnKeyFrame = holder.isKey();
                }
                else if(holder.isKey())
                {
                	boolean forceEndChunk = false;
                	MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
                	if (newVideoCodecInfo != null) 
                	{
                		// A change of video codec info forces a boundary; the first info seen is
                		// kept for this chunk.
                		if (videoCodecInfo!=null && !videoCodecInfo.equals(newVideoCodecInfo))
                		{
                			forceEndChunk = true;                			
                		}
                		if(videoCodecInfo == null)
                		{
                			videoCodecInfo = newVideoCodecInfo;
                		}
               		}
                	
                	if(firstKeyPending) {
                		forceEndChunk=true;
                		firstKeyPending=false;
                	}
                	
                	chunkKeyCount++;
                	
                	if (chunkKeyStartTime < 0) {
                			chunkKeyStartTime = offsetTimecode;                			

                			// Integer rounding up to the next multiple: with a chunk key start of
                			// 12500 and a target of 10000, the boundary is (12500/10000+1)*10000 =
                			// 20000. A target of 0 makes this divide throw.
                			chunkKeyEndTimeTarget = (chunkKeyStartTime/chunkDurationTarget+1)*chunkDurationTarget;                				                					
                	}
                	
                	// Boundary on a forced break, too many key frames, time going backwards, or
                	// reaching the target; the boundary key frame itself is cached for the next
                	// chunk.
                	if ( forceEndChunk || (chunkKeyCount > maxChunkKeyCount) || 
                		 (timecode < chunkStartTime) || (offsetTimecode >= chunkKeyEndTimeTarget) )
                	{
	                    keyTimecode = timecode;
	            		chunkKeyFound = true;
	                  	result.addHolder = true; 		                    	                		                		
                	}
                }
        	}
        	else if (holderType == 8)
        	{
                if (audioCodecInfo == null) {
                	audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
                }
                 
	            lastAudioEnd = endTime;	
        	}
        	
        	// audio holders should always be processed as a group of packets.
            if (chunkKeyFound)
            {
                // An audio holder that triggers the end is cached so it goes into the next chunk.
                if (packetCacheSize > maxSaveHolderSize || (endChunkOnKeyFrame || (lastAudioEnd >= keyTimecode)))
                {
                    endChunk = true;
                    if (holderType == 8)
                    {
                        result.addHolder = true;
                    }
                }
            }
        }
        else if (isValidVideoCodec(videoCodecId))
        {
        	if (holder.isKey())
        	{
            	boolean forceEndChunk = false;                		            	
            	MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
            	if (newVideoCodecInfo != null) 
            	{
            		if (videoCodecInfo!=null && !videoCodecInfo.equals(newVideoCodecInfo))
            		{
            			forceEndChunk = true;                			
            		}
            		if(videoCodecInfo == null)
            		{
            			videoCodecInfo = newVideoCodecInfo;
            		}
           		}
            	if(firstKeyPending) {
            		forceEndChunk=true;
            		firstKeyPending=false;
            	}            		
            	
            	chunkKeyCount++;
            	if (chunkKeyStartTime < 0)  {                		
            			chunkKeyStartTime = offsetTimecode;
            			chunkKeyEndTimeTarget = (chunkKeyStartTime/chunkDurationTarget+1)*chunkDurationTarget;
            	}                		
            	if (forceEndChunk ||
            		(chunkKeyCount > maxChunkKeyCount) ||
            		(timecode < chunkStartTime) ||
            		(offsetTimecode >= chunkKeyEndTimeTarget))
            	{
            		keyTimecode = timecode;
            		chunkKeyFound = true;
            		endChunk = true;
                  	result.addHolder = true; 		                    	                		                		                  	 
            	}
        	}
        }
        else
        {
            boolean foundPrimingKey = false;

            if (firstKeyPending)
            {
                firstKeyPending = false;
                foundPrimingKey = true;
            }

            if (foundPrimingKey || packetCacheSize > maxSaveHolderSize || endTime < chunkStartTime || endTime - chunkStartTime >= chunkDurationTarget)
            {
                endChunk = true;
            }
        }
        	
        // Write path: opens a chunk at its recorded start time if none is open and sends each
        // codec info to the writer once per chunk.
        if (!result.addHolder)
        {
            if (!chunkOpen)
            {                	
            	startChunk(chunkStartTime);
                chunkOpen = true;
                
            }

            if (holder.getType() == 8 && audioCodecInfo == null) {
            	audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
            }

            if (audioCodecInfo!=null && !audioInfoSent)
            {
            	chunkWriter.setCodecInfoAudio(audioCodecInfo);
            	audioInfoSent = true;
            }
            
            if (videoCodecInfo!=null && !videoInfoSent)
            {
            	chunkWriter.setCodecInfoVideo(videoCodecInfo);
            	videoInfoSent = true;
            }
            
            boolean addToChunk = true;
            
            // Check to see if the holder should be added
            switch(holder.getType())
           	{
	        	case 8:
	        		if (!chunkWriter.isPacketizeAudio())
	        		{
	        			addToChunk = false;
	        		}
	        		break;
	        	case 9:
	        		if (!chunkWriter.isPacketizeVideo())
	        		{
	        			addToChunk = false;
	        		}
	        		break;
	        	case 18:
	        		if (!chunkWriter.isPacketizeData())
	        		{
	        			addToChunk = false;
	        		}
	        		break;
	        	default:
	        		break;
           	}
            
            if (addToChunk)
            {
            	addToChunk(holder);
            }
        }

        // The end is deferred to the next holder; flushChunk makes handleHolder replay the cache
        // so held holders go into the next chunk.
        if (endChunk)
        {
            if (chunkOpen)
            {
                chunkEndPending = true;
                chunkOpen = false;
            }
            result.flushChunk = true;
        }

        return result;
	}

    private final void startChunk(long timecode)
    {
    	chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, timecode);
    }

    private final void endChunk(long timecode)
    {
    	chunkWriter.endChunk(timecode);
    }

    private final void addToChunk(CupertinoPacketHolder holder)
    {
    	chunkWriter.addToChunk(holder);
    }

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * A value of 1 or less makes every audio packet its own group.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Used as an integer divisor in the key-frame paths, where 0 throws; the exception is caught
	 * and logged in handleHolder.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}	

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	/**
	 * Required before packets arrive; startChunk, endChunk, addToChunk and the packetize checks
	 * all call it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;		
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}



	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on each packet, so a change takes effect from the next handlePacket call.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Read on each holder, so it affects boundary checks from the next holder on.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
}
