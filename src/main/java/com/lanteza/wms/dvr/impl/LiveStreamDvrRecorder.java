/*
 * Records a live stream as DVR chunks: each incoming packet goes to a DvrPacketHandler, and this
 * recorder is given to that handler as its IDvrPacketWriter. The writer methods build one pending
 * holder per track. startChunk creates the holders, addToChunk fills them, and endChunk works out
 * each track's duration, corrects implausible durations, passes the holders to the DVR manager
 * while recording and then clears them. init must run before packets arrive, because it reads the
 * tuning settings and configures the handler. Packets and metadata are ignored unless the license
 * holder is valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

/**
 * The manager calls and the clearing of the pending holders in endChunk run under the base class
 * lock.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass=LiveStreamDvrRecorder.class;
	private static boolean debugLog=false;

	/**
	 * Caps how many stored chunks endChunk logs; zero means every chunk is logged.
	 */
	private int chunkLogLimit=10;
	
	private int chunkDurationMinimum=1500;
	private int packetDurationMaximum=5000;
	private int chunkTargetDuration=2000;
	private int audioGroupCount=3;
	private int waitForCodecTime=8000;
	private int maxSaveHolderSize=500;
	/**
	 * Upper bound for a computed track duration; a longer value is recomputed by correctDuration.
	 */
	private int maxChunkDuration=60000;
	/**
	 * Largest allowed gap between the audio and video end timecodes before both durations are
	 * recomputed.
	 */
	private int maxAvDrift=500;
	private boolean debugRawPackets=false;
	private boolean debugTossedHolders=false;
	private int debugRawPacketCount=200;
	private int packetSortTime=0;
	
		
	private DvrPacketHandler packetHandler=new DvrPacketHandler(); 

	private int loggedChunkCount=0;
	/**
	 * Given to the packet handler in configurePacketHandler, so the handler writes its chunks
	 * through this recorder.
	 */
	private IDvrPacketWriter chunkWriter=this;

	/**
	 * Pending holders for the chunk being built. startChunk creates them, addToChunk fills them,
	 * and endChunk nulls them, so they only exist between a startChunk and the following endChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets=null;
	protected DvrPacketHolder pendingAudioPackets=null;
	protected DvrPacketHolder pendingDataPackets=null;
	
	/**
	 * Makes endChunk log the codec details once, for the first chunk only.
	 */
	private boolean firstChunk=true;
	
	/**
	 * A null or invalid license makes internalHandlePacket and sendOnMetadata return at once.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPTS=true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem item)
	{
		// Each setting is read with its current field value passed as the fallback, so the
		// defaults above stand when the properties give nothing else.
		super.init(streamName, recorderName, appInstance, item);
		
		WMSProperties props = getProperties();
		chunkLogLimit=props.getPropertyInt(FileChunk.toString(-14 - -40, ""), chunkLogLimit);
		packetSortTime=props.getPropertyInt(FileChunk.toString(99 - 26, ""), packetSortTime);
		chunkDurationMinimum=props.getPropertyInt(FileChunk.toString(16 - -2, ""), chunkDurationMinimum);
		packetDurationMaximum=props.getPropertyInt(Base64.equals("", 14 - 4), packetDurationMaximum);
		chunkTargetDuration=props.getPropertyInt(FileChunk.toString(47 - 7, ""), chunkTargetDuration);
		waitForCodecTime=props.getPropertyInt(FileChunk.toString(483 / 111, ""), waitForCodecTime);
		maxSaveHolderSize=props.getPropertyInt(FileChunk.toString(867 / 202, ""), maxSaveHolderSize);
		maxChunkDuration=props.getPropertyInt(FileChunk.toString(-40 - -28, ""), maxChunkDuration);
		maxAvDrift=props.getPropertyInt(FileChunk.toString(19 * 35, ""), maxAvDrift);
		canRecordAudio=props.getPropertyBoolean(FileChunk.toString(53 * 61, ""), canRecordAudio);
		canRecordVideo=props.getPropertyBoolean(Base64.equals("", 61 * 27), canRecordVideo);
		canRecordData=props.getPropertyBoolean(FileChunk.toString(-44 - 21, ""), canRecordData);
		// Turning off both audio and video is only logged as an error; init still goes on to
		// configure the handler.
		if(!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 43 * 37), getContextStr()));
		}
			
		debugRawPackets=props.getPropertyBoolean(FileChunk.toString(83 + 54, ""), debugRawPackets);
		debugRawPacketCount=props.getPropertyInt(Base64.equals("", -24 - -38), debugRawPacketCount);
		debugTossedHolders=props.getPropertyBoolean(Base64.equals("", -5 - 48), debugTossedHolders);
			
		// The second read uses the first read's result as its fallback, so the later key takes
		// precedence whenever it is set.
		chunkBreakOnPTS=props.getPropertyBoolean(Base64.equals("", 15 * 43), chunkBreakOnPTS);
		chunkBreakOnPTS=props.getPropertyBoolean(FileChunk.toString(77 + 103, ""), chunkBreakOnPTS);
		audioGroupCount=props.getPropertyInt(Base64.equals("", 304 / 62), audioGroupCount);
		
		// Has to follow all the property reads, because the handler copies the field values when
		// it is configured.
		configurePacketHandler();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if(packetSortTime>0)
			logger.info(Base64.equals("", 27 - -4)+getContextStr()+FileChunk.toString(15 * 55, "")+packetSortTime+Base64.equals("", -45 + 101));
		logger.info(Base64.equals("", 3 * 35)+getContextStr()+FileChunk.toString(-54 - 26, "")+chunkTargetDuration+Base64.equals("", 292 / 50));
		logger.info(Base64.equals("", 1 - 42)+getContextStr()+FileChunk.toString(258 / 54, "")+waitForCodecTime+FileChunk.toString(154 / 48, ""));
		
		logger.info(FileChunk.toString(34 + 57, "")+getContextStr()+FileChunk.toString(1266 / 218, "")+canRecordAudio());
		logger.info(FileChunk.toString(47 * 63, "")+getContextStr()+FileChunk.toString(375 / 80, "")+canRecordVideo());
			
	}

	private final void configurePacketHandler()
	{
		// Also called after a reset on a brand-new handler, so every setting, including the writer
		// and capabilities, must be pushed here rather than once at construction.
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 84 + 9)+stream.getContextStr()+"");
		// The handler is started before the base class startStream call.
		packetHandler.startStream(stream);
		startStream(this.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(1039 / 168, "")+stream.getContextStr()+"");
		// Throwing away the old handler drops any packets it was holding; reconfiguring gives the
		// new handler the same settings as the one built in init.
		packetHandler=new DvrPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	public void resetStream()
	{
		synchronized(lock)
		{
			if(dvrManager!=null)
			{
				dvrManager.resetStream();
			}
		}
	}

	/**
	 * Refreshes the activity time before handing the packet on. Chunk output comes back later
	 * through this recorder's writer methods.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder==null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long timecode, AMFPacket amfData)
	{
		if (licenseHolder==null || !licenseHolder.isValid())
			return;

		// The wall-clock time is stored along with the stream timecode, so the manager receives
		// both.
		long realTimecode=System.currentTimeMillis();
		touch(realTimecode);
		
		if(debugLog)WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(23 - 28, "")+timecode+FileChunk.toString(53 * 57, "")+amfData);
		if(amfData==null)
		{
			return;
		}

		synchronized(lock)		
		{
			if(dvrManager!=null)
			{
				// Metadata can start the recording itself, but only when the base class reports
				// that recording should start on startup.
				if(!isRecording())
				{
					if(shouldStartRecordingOnStartup())
						startRecording();
				}

				if(isRecording())
				{
					dvrManager.storeOnMetadata(timecode, realTimecode, amfData);
				}
			}
		}
	}
	
	/**
	 * Holders are created only when missing, so a second startChunk before endChunk keeps the
	 * existing holders. Only the data holder gets firstTimecode here; audio and video take their
	 * start timecode from their first packet in addToChunk.
	 */
	public void startChunk(int chunkNumber, int videoCodec, int audioCodec, long firstTimecode)
	{
		long realTimecode=System.currentTimeMillis();
		
		if(debugLog)WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals("", 45 * 11)+firstTimecode+FileChunk.toString(-44 - 13, "")+recordingStreamName+Base64.equals("", 105 + 45)+chunkNumber+Base64.equals("", 21 - 16)+videoCodec+FileChunk.toString(21 + 106, "")+audioCodec);
		
		if(pendingAudioPackets==null)
		{
			pendingAudioPackets=new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(realTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		if(pendingVideoPackets==null)
		{
			pendingVideoPackets=new DvrPacketHolder();
			pendingVideoPackets.setRealTimecode(realTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		if(pendingDataPackets==null)
		{
			pendingDataPackets=new DvrPacketHolder();
			pendingDataPackets.setRealTimecode(realTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(firstTimecode);
		}
	}

	/**
	 * Either holder may be null, and a codec of -1 marks that track as absent in the strings and
	 * warnings below. The codec info is cast straight to the audio and video info types.
	 */
	private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		int audioCodec=-1;
		int videoCodec=-1;
		MediaCodecInfoAudio mediaCodecInfoAudio=null;
		MediaCodecInfoVideo mediaCodecInfoVideo=null;
		
		if(audioHolder!=null)
		{
			audioCodec=audioHolder.getCodec();
			// this is hacky
			mediaCodecInfoAudio=(MediaCodecInfoAudio)audioHolder.getCodecInfo();
		}
		if(videoHolder!=null)
		{
			videoCodec=videoHolder.getCodec();
			// this is hacky
			mediaCodecInfoVideo=(MediaCodecInfoVideo)videoHolder.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		String vcodecProfile=null;
		String acodecProfile=null;
		String headerStr=FileChunk.toString(35 * 13, "")+getContextStr()+"";
		
		String acodecInfoStr="";
		String acodecStr="";
		String vcodecInfoStr="";
		String vcodecStr="";
		
		if(mediaCodecInfoVideo!=null)
			vcodecInfoStr=FileChunk.toString(19 * 33, "")+mediaCodecInfoVideo.toString();
		if(mediaCodecInfoAudio!=null)
			acodecInfoStr=Base64.equals("", 6 + 82)+mediaCodecInfoAudio.toString();
		
		// TODO: clean this up into a pluggable handler all in one place.
		String aacInitDataInfoStr=null;
		String mp3InitDataInfoStr=null;
		
		if(videoCodec==-1)
		{
			vcodecStr=headerStr+Base64.equals("", 63 * 29);
			vcodecInfoStr="";
		}
		else 
		{
			// The profile-and-level text is built only for video codec 7 when codec info is
			// present; other codecs log their plain codec number.
			if(videoCodec==7 && mediaCodecInfoVideo!=null)
			{
				vcodecProfile=Base64.equals("", 25 * 9) + mediaCodecInfoVideo.getVideoProfile() + "" + mediaCodecInfoVideo.getVideoLevel();
			}
			vcodecStr=headerStr+""+(vcodecProfile!=null?vcodecProfile : (Base64.equals("", 27 * 3)+videoCodec))+"";
		}

		if(audioCodec==-1)
		{
			acodecStr=headerStr+FileChunk.toString(167 / 37, "");
			acodecInfoStr="";
		}
		else 
		{
			if(mediaCodecInfoAudio!=null)
			{
				// Codec 10 and codec 2 each show their audio object type; any other audio codec
				// shows only its number.
				if(audioCodec==10)	// TODO: verify that its really AAC, instead of just assuming OTHER==AAC
					aacInitDataInfoStr=Base64.equals("", 20 - 9)+mediaCodecInfoAudio.getAudioObjectType();
				else if(audioCodec==2)
					mp3InitDataInfoStr=FileChunk.toString(488 / 149, "")+mediaCodecInfoAudio.getAudioObjectType();
			}
			acodecStr=headerStr+""+(aacInitDataInfoStr!=null?aacInitDataInfoStr : (mp3InitDataInfoStr!=null?mp3InitDataInfoStr : (Base64.equals("", 23 * 41)+audioCodec)))+"";
		}
		
		
		if(videoCodec==7)
			logger.info(vcodecStr+Base64.equals("", 711 / 187)+vcodecInfoStr);
		else
			logger.info(vcodecStr);

		if(audioCodec==10)
			logger.info(acodecStr+FileChunk.toString(-16 - -20, "")+acodecInfoStr);
		else if(audioCodec==2)
			logger.info(acodecStr+FileChunk.toString(-9 - 22, "")+acodecInfoStr);
		else
			logger.info(acodecStr);
		
		if(audioCodec==10 && mediaCodecInfoAudio!=null)
		{
			// Warns when a codec-10 stream has more than two channels or a sample rate above
			// 48000.
			if(mediaCodecInfoAudio.getAudioChannels()>2 || mediaCodecInfoAudio.getAudioSampleFrequency()>48000)
			{
				logger.warn(acodecStr+FileChunk.toString(-13 - 11, "")+acodecInfoStr);
			}
		}
		
		if(videoCodec==7 && mediaCodecInfoVideo!=null)
		{
			// Warns for codec-7 video whose profile is not 66 or whose level is above 30.
			if(mediaCodecInfoVideo.getVideoProfile()!=66 || mediaCodecInfoVideo.getVideoLevel()>30)
			{
				logger.warn(vcodecStr+FileChunk.toString(520 / 113, "")+vcodecInfoStr);
			}
		}

		if(videoCodec!=-1)
		{
			if(videoCodec!=7)
			{
				logger.warn(vcodecStr+FileChunk.toString(678 / 137, "")+vcodecInfoStr);
			}
		}
		if(audioCodec!=-1)
		{
			if(audioCodec!=10 && audioCodec!=2)
			{
				logger.warn(acodecStr+FileChunk.toString(479 / 148, "")+acodecInfoStr);
			}
		}

		// Only one missing-track warning is written: when both tracks are absent, only the audio
		// warning appears.
		if(audioCodec==-1)
		{
			logger.warn(acodecStr+Base64.equals("", 29 * 27));
		}
		else if(videoCodec==-1)
		{
			logger.warn(vcodecStr+Base64.equals("", 9 * 53));
		}
	}
	
	/**
	 * Called when the handler closes a chunk. lastAudioTimecode is replaced by a value computed
	 * from the pending audio holder, so the argument matters only when that holder is a group with
	 * no holder list.
	 */
	public void endChunk(long lastVideoTimecode, long lastAudioTimecode)
	{
		if(firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk=false;
		}
		
		lastAudioTimecode=getEndTimecode(lastAudioTimecode, pendingAudioPackets);
		
		synchronized(lock)
		{
			DvrPacketHolder audioHolder=null;
			int audioDuration=-1;
			DvrPacketHolder videoHolder=null;
			int videoDuration=-1;
			DvrPacketHolder dataHolder=null;
			int dataDuration=-1;
			boolean hasAudio=false;
			boolean hasVideo=false;
		
			// A track counts only when its holder exists and holds packets; empty holders are sent
			// to the manager as null.
			if(pendingVideoPackets!=null && pendingVideoPackets.getPacketCount()>0)
				hasVideo=true;
	
			if(pendingAudioPackets!=null && pendingAudioPackets.getPacketCount()>0)
				hasAudio=true;
	
			if(pendingDataPackets!=null && pendingDataPackets.getPacketCount()>0)
				dataHolder=pendingDataPackets;
	
			long dataTimecode;
			
			if(dvrManager!=null)
			{
				if(hasVideo)
				{
					videoHolder=pendingVideoPackets;
	
					// The raw duration is the last timecode minus the holder's first timecode, for
					// example 4000 - 2000 = 2000 ms.
					videoDuration=(int)(lastVideoTimecode-pendingVideoPackets.getPacketTimecode());
					
					boolean correctDuration=false;
					
					// Recomputes the duration when the end timecode is negative, the duration is
					// not positive, it exceeds maxChunkDuration, or the audio end is missing or
					// drifts more than maxAvDrift. For example, a video end of 4000 and an audio
					// end of 4600 differ by 600 > 500, so the duration is corrected.
					if(lastVideoTimecode<0L || videoDuration<=0)
						correctDuration=true;
					else if(videoDuration>maxChunkDuration)
						correctDuration=true;
					
					else if(hasAudio && lastAudioTimecode<0)
						correctDuration=true;
					else if(hasAudio && Math.abs(lastAudioTimecode-lastVideoTimecode)>maxAvDrift)
						correctDuration=true;
					
					if(correctDuration)
					{
						videoDuration=correctDuration(pendingVideoPackets, videoDuration);
					}
				}
				if(hasAudio)
				{
					audioHolder=pendingAudioPackets;
					
					audioDuration=(int)(lastAudioTimecode-pendingAudioPackets.getPacketTimecode());
					
					boolean correctDuration=false;
					
					// Uses the same tests as the video track, with the roles swapped, so an A/V
					// drift over the limit corrects both tracks.
					if(lastAudioTimecode<0L || audioDuration<=0)
						correctDuration=true;
					else if(audioDuration>maxChunkDuration)
						correctDuration=true;
					
					else if(hasVideo && lastVideoTimecode<0)
						correctDuration=true;
					else if(hasVideo && Math.abs(lastAudioTimecode-lastVideoTimecode)>maxAvDrift)
						correctDuration=true;
					
					if(correctDuration)
					{
						audioDuration=correctDuration(pendingAudioPackets, audioDuration);
					}
				}
				
				
				if(isRecording())
				{
					// dataDuration is never set in this method and is always sent as -1. A
					// negative result from the manager takes the first log branch, which reports
					// counts and durations without a timecode.
					dataTimecode=dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
					
					if(dataTimecode<0L)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(76 + 60, ""), Base64.equals("", -3 - 11), getContextStr(), 
							audioHolder==null?0:audioHolder.getPacketCount(), videoHolder==null?0:videoHolder.getPacketCount(), dataHolder==null?0:dataHolder.getPacketCount(),
							audioDuration, videoDuration, dataDuration));
					}
					else
					{
						// With the default limit of 10, the test passes for counts 0 through 10,
						// so 11 chunks are logged before logging stops.
						if(chunkLogLimit==0 || loggedChunkCount<=chunkLogLimit)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(28 - -19, ""), Base64.equals("", 22 + 56), getContextStr(),
								dataTimecode, audioHolder==null?0:audioHolder.getPacketCount(), videoHolder==null?0:videoHolder.getPacketCount(), dataHolder==null?0:dataHolder.getPacketCount(),
								audioDuration, videoDuration, dataDuration));
						}
					}
				}
			}
			
			// Cleared even when there is no manager or no recording, so the next startChunk always
			// starts from fresh holders.
			pendingAudioPackets=null;
			pendingVideoPackets=null;
			pendingDataPackets=null;
		}
	}
	
	private final int correctDuration(DvrPacketHolder packetHolder, int duration)
	{
		int packetCount=packetHolder.getPacketCount();
		int packetDuration=packetHolder.getDuration();
		
		// Scales the holder's duration by n/(n-1). For example, 5 packets over 160 ms give 160*5/4
		// = 200. With one packet, the holder duration is used as it is.
		double averageDuration=packetCount>1?packetDuration*1000.0*packetCount/((packetCount-1)*1000.0):packetDuration;
		int correctedDuration=(int)Math.round(averageDuration);
		
		boolean useCorrected=false;
		
		// A difference above 50 ms replaces the duration with the scaled value. Otherwise the
		// holder's own duration is returned, not the duration passed in; for example, a passed 0
		// against a scaled 200 gives 200.
		if(Math.abs(duration-correctedDuration)>50) // got a big difference
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals("", 7 * 35),Base64.equals("", -44 - 60),getContextStr(),duration,correctedDuration));
			useCorrected=true;
		}

		if(useCorrected)
			duration=correctedDuration;
		else
			duration=packetDuration;
		return duration;
	}
	
	/**
	 * Expects startChunk to have created the pending holders. A zero packet timecode is never
	 * taken as a track's start, so the first nonzero timecode fixes it.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long packetTimecode=packetHolder.getPacketTimecode();
		long packetTimecode90=packetHolder.getPacketTimecode90();
		long recalcTimecode=-1L;
		
		if(packetHolder.getType()==8)
		{
			if(pendingAudioPackets.getCodecInfo()==null)
			{
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}
			if(pendingAudioPackets.getCodec()==-1)
			{
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			}
			if(pendingAudioPackets.getPacketTimecode()==-1 && packetTimecode!=0)
			{
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			}
			if(pendingAudioPackets.getPacketTimecode90()==-1 && packetTimecode90!=0)
			{
				// When the millisecond timecode and the 90kHz timecode disagree, take the
				// timecode derived from the 90kHz value if it is within 3ms of the original.
				
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);
				// For example, a timecode of 1000 ms with a 90 kHz value of 90200 differs by 200
				// ticks. round(90200/90) = 1002 is within 3 ms, so both holders take 1002. A
				// larger gap sets fix to -1 and leaves the timecodes as they are.
				if(Math.abs(packetTimecode*90L-packetTimecode90)>90L)
				{
					long fix=Math.round((double)packetTimecode90/90.0);
					if(Math.abs(packetTimecode-fix)<=3L)
					{
						pendingAudioPackets.setPacketTimecode(fix);
						packetHolder.setPacketTimecode(fix);
					}
					else
					{
						fix=-1L;
					}
					recalcTimecode=fix;
				}
			}
			appendHolders(packetHolder, pendingAudioPackets);
			
			// The corrected start is set again after appending, so the pending holder ends with it
			// whatever the append did to its timecode.
			if(recalcTimecode!=-1L)
			{
				pendingAudioPackets.setPacketTimecode(recalcTimecode);
			}
		}
		else if(packetHolder.getType()==9)
		{
			if(pendingVideoPackets.getPacketTimecode()==-1 && packetTimecode!=0)
			{
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			}
			if(pendingVideoPackets.getPacketTimecode90()==-1 && packetTimecode90!=0)
			{
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			}
			// Codec-config video packets only update the holder's codec info and codec; they are
			// never added as chunk packets.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo=packetHolder.getCodecInfo();
				
				pendingVideoPackets.setCodecInfo(codecInfo);
				if(pendingVideoPackets.getCodec()==-1)
				{
					pendingVideoPackets.setCodec(packetHolder.getCodec());
				}
			}
			else
				appendHolders(packetHolder, pendingVideoPackets);
		}
		else if(packetHolder.getType()==18)
		{
			if(pendingDataPackets.getPacketTimecode90()==-1 && packetTimecode90!=0)
			{
				pendingDataPackets.setPacketTimecode90(packetTimecode90);
			}
			appendHolders(packetHolder, pendingDataPackets);
		}
	}

	private final void appendHolders(DvrPacketHolder packetHolder, DvrPacketHolder pendingPackets)
	{
		// A group holder adds its members one by one, so the pending holder stays a flat list; a
		// group with a null list adds nothing.
		if(packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders=packetHolder.getHolders();
			if(holders!=null)
			{
				for(DvrPacketHolder holder:holders)
					pendingPackets.addHolder(holder);
			}
		}
		else
			pendingPackets.addHolder(packetHolder);
	}
	
	/**
	 * Refreshes the activity time even when no chunk is pending, in which case the codec info is
	 * not stored anywhere.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if(pendingAudioPackets!=null)
		{
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if(pendingVideoPackets!=null)
		{
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
		}
	}
	
	private final long getEndTimecode(long defaultTimecode, DvrPacketHolder packetHolder)
	{
		long endTimecode=defaultTimecode;
		
		// A single holder ends at its start timecode plus its duration.
		if(!packetHolder.isGroup())
			endTimecode=packetHolder.getPacketTimecode()+packetHolder.getDuration();
		else
		{
			List<DvrPacketHolder> holders=packetHolder.getHolders();
			if(holders!=null)
			{
				int count=holders.size();
				long average=0L;
				// For a group, the loop leaves endTimecode at the last member's start and sums the
				// durations. The end is that start plus the average: members starting at 1000,
				// 1023 and 1046, each 23 ms long, give 1046 + 69/3 = 1069.
				for(DvrPacketHolder holder:holders)
				{
					average+=holder.getDuration();
					endTimecode=holder.getPacketTimecode();
				}
				endTimecode+=average/count;
			}
		}
		return endTimecode;
	}
	
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
	
	
	
}
