/*
 * Cuts a live stream's audio, video and data packets into timed chunks and hands them to an
 * ISanJoseChunkWriter. handlePacket can first reorder packets through a wall-clock sorter.
 * handlePacketSorted then parses codec configuration and metadata, drops out-of-order packets and
 * any video before the first key frame, and wraps each accepted packet in a SanJosePacketHolder.
 * handleHolder passes each holder to handleHolderInternal, which decides whether to write it now,
 * queue it in pendingHolders, or replay the queue after a chunk boundary. All state lives in
 * fields across calls, and setChunkWriter must be called before any holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream and cleared by the next video key frame (or, with no video codec, the
	 * next holder), which then forces a chunk break.
	 */
	private boolean pendingStreamReset = false;
	/**
	 * While true, video packets that are not key frames are left out of the index, so indexed
	 * video starts on a key frame.
	 */
	private boolean awaitingFirstVideoKey = true;
		
	/**
	 * Last accepted timecode per track, or -1 when none yet; a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean needVideoCodecInfo = true;
	private boolean needAudioCodecInfo = true;
	/**
	 * Last decoded AAC configuration; audioSampleRate and audioSampleTimestamp below track AAC
	 * frame positions in samples from it.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleTimestamp = -1;
	private SanJosePacketHolder lastHolder = null;
	/**
	 * Publish codec ids, fixed once known during startup; whether each is -1 chooses the chunking
	 * branch in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean startupComplete = false;
	/**
	 * Timecode of the first holder seen during startup, the base for the waitForCodecTime limit.
	 */
	private long startTimecode = -1;		
	private int chunkSequenceNumber = 1;

	/**
	 * Holders held back during startup or while a chunk break waits for a key frame or for audio
	 * to catch up.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Limits in milliseconds of stream time: how long to wait for both codec ids, and the chunk
	 * length used to place chunk end points.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;	
	/**
	 * Queue length past which startup stops waiting and a pending chunk break is forced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less sends packets straight through; a positive value routes them through
	 * packetSorter with this window.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that triggered the pending break; audio up to this point still
	 * goes into the current chunk.
	 */
	private long keyChunkTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long firstVideoPts = -1;
	/**
	 * Next multiple of chunkDurationTarget above the chunk's first video presentation time; the
	 * first key frame at or past it breaks the chunk.
	 */
	private long chunkEndPts = -1;
	private long chunkKeyCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Closing is deferred: the next holder closes the chunk using its own timecode as the end
	 * timecode.
	 */
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	private int audioCountInChunk = 0;
	private int videoCountInChunk = 0;
	private int dataCountInChunk = 0;
	private boolean enabled = true;
	/**
	 * Parsed values follow the latest codec config packets; the chunk values are what is sent to
	 * the writer once per chunk, tracked by the sent flags.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo parsedVideoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True means the next out-of-order packet on that track may still log a warning; after one
	 * warning it is false until a reset.
	 */
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
		
	}
	
	/**
	 * Clears order tracking and the sorter, then logs the stream name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 129 / 39) + describeStream(stream) + "");
	}
	
	/**
	 * Same as resetState plus pendingStreamReset, so the next key frame also starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstVideoKey = true;
		pendingStreamReset = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOrderWarned = true;
		videoOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String describeStream(IMediaStream stream)
	{
		// Joins application name, application instance name and stream name.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket dataPacket)
	{
		handlePacket(stream, dataPacket, false);
	}
	
	/**
	 * With a positive packetSortTime, each packet is stamped with its arrival time, and whatever
	 * the sorter releases for that window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket dataPacket, boolean ignoreOutOfOrder)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, dataPacket, ignoreOutOfOrder);
		} 
		else
		{			
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(dataPacket, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet : packets)
				{
					handlePacketSorted(stream, packet, ignoreOutOfOrder);
				}
			}
		}		
	}
	
	/**
	 * Classifies one packet by its FLV type (8 audio, 9 video, 18 data), updates codec info and
	 * metadata, filters out-of-order timecodes, and forwards an indexed holder to handleHolder;
	 * exceptions are logged so one bad packet does not stop the stream.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket dataPacket, boolean ignoreOutOfOrder)
	{	
		IMediaStreamMetaDataProvider provider;
		try
		{
			long absTimecode = dataPacket.getAbsTimecode();
			int dataType = dataPacket.getType();
			
			// Empty packets are skipped, but the out-of-order check at the end of the method still
			// runs.
			if (dataPacket.getSize() > 0)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				int audioCodecType = -1;
				int videoCodecType = -1;
	
				boolean addToIndex = true;
				
				// 18 = data, 9 = video, 8 = audio
				if (dataType == 18)
				{
					try
					{
						byte[] m_dst = dataPacket.getData();
						if (m_dst != null && m_dst.length > 0)
						{
							int dstOffset = 0;
							// A leading zero byte is skipped before the AMF values are decoded.
							if (m_dst[0] == 0)
								dstOffset++;
					
							AMFDataList dataList = new AMFDataList(m_dst, dstOffset, m_dst.length - dstOffset);
					
							if (dataList.size() > 1)
							{
								// 2 = AMF string
								if (dataList.get(0).getType() == 2)
								{
									// A first string matching this constant is dropped; the packet
									// is kept as metadata when the next string matches the second
									// constant, ignoring case.
									if (dataList.getString(0).equals(FileChunk.toString(116 - 44, "")))
									{
										dataList.remove(0);
									}
									if (dataList.size() > 1)
									{
										if (dataList.get(0).getType() == 2)
										{
											if (dataList.getString(0).equalsIgnoreCase(Base64.equals("", 23 - -52)))
											{
												metaDataPacket = dataPacket;
											}
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.equals("", 125 + 40) + e.toString());
					}
				}	
				
				// With no metadata seen yet, the stream's provider may supply start packets; the
				// first one becomes the metadata packet.
				if (metaDataPacket == null)
				{
					provider = stream.getMetaDataProvider();
					if (provider != null)
					{
						List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
						provider.onStreamStart(startPackets, absTimecode);
						if (startPackets.size() > 0)
						{
							AMFPacket startPacket = startPackets.get(0);
							if (startPacket != null)
								metaDataPacket = startPacket;
						}
					}
				}
				
				if (!startupComplete)
				{
					// Each codec id is read from the stream until it is known; once startup
					// completes they are no longer polled.
					if (videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals("", 6 - -10) + describeStream(stream) + Base64.equals("", 51 * 23) + FLVUtils.videoCodecToString(codecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(846 / 142, "") + describeStream(stream) + FileChunk.toString(117 - 26, "") + FLVUtils.audioCodecToString(codecId));
						}
					}
				}
					
				
				if (dataType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(dataPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(dataPacket);
	
					videoCodecType = FLVUtils.getVideoCodec(dataPacket.getFirstByte());
					
					if (isCodecConfig)
					{
						// Chooses on the publish codec id, not the id in this packet; 7 is H.264.
						switch (videoCodecId)
						{
							case 7:
		
								H264CodecConfigInfo h264CodecConfig = null;
								// The AVC configuration starts after the 5-byte FLV video tag
								// header (flags, packet type, 3-byte composition time).
								if (dataPacket.getSize() > 5)
									h264CodecConfig = H264Utils.decodeAVCC(dataPacket.getData(),5);
								if (h264CodecConfig != null)
								{
									byte[] codecCfgBuf = new byte[dataPacket.getSize() - 5];
									System.arraycopy(dataPacket.getData(), 5, codecCfgBuf, 0, codecCfgBuf.length);
									
									parsedVideoCodecInfo = new MediaCodecInfoVideo();
									parsedVideoCodecInfo.setCodecId(7);
									parsedVideoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
									parsedVideoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
									
									parsedVideoCodecInfo.setVideoWidth(h264CodecConfig.width);
									parsedVideoCodecInfo.setVideoHeight(h264CodecConfig.height);
									
									parsedVideoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
									parsedVideoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
									
									parsedVideoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
									
									parsedVideoCodecInfo.setCodecConfig(codecCfgBuf);
									if (needVideoCodecInfo)
									{
										needVideoCodecInfo = false;
									}
								}
		
								break;
		
							default:
		
								break;
						}
					}
					
					// The first key frame opens the index; earlier frames are discarded.
					if (awaitingFirstVideoKey)
					{
						if (isKeyFrame)
							awaitingFirstVideoKey = false;
						else
							addToIndex = false;
					}
	
				}
				// audio
				else if (dataType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(dataPacket);
					
					audioCodecType = FLVUtils.getAudioCodec(dataPacket.getFirstByte());
					// Codec 10 is AAC; its configuration follows the 2-byte FLV audio header, so
					// at least 4 bytes are required.
					if (isCodecConfig && audioCodecType == 10)
					{
						aacFrame = null;
						if (dataPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(dataPacket.getData(), 2);
						if (aacFrame != null)
						{
							byte[] codecCfgBuf = new byte[dataPacket.getSize() - 2];
							System.arraycopy(dataPacket.getData(), 2, codecCfgBuf, 0, codecCfgBuf.length);
							
							parsedAudioCodecInfo = new MediaCodecInfoAudio();
							parsedAudioCodecInfo.setCodecId(10);
							parsedAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							parsedAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							parsedAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
							parsedAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							parsedAudioCodecInfo.setCodecConfig(codecCfgBuf);
							if (needAudioCodecInfo)
							{
								needAudioCodecInfo = false;
							}
						}
					}
	
					// Codec 2 is MP3, parsed only while no audio codec info exists; the 4 header
					// bytes follow the 1-byte FLV audio flags, so at least 5 bytes are required.
					if (audioCodecType == 2 && parsedAudioCodecInfo == null)
					{
						if (dataPacket.getSize() >= 5)
						{
							int syncHeader = 0;
							byte[] headerBuf = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
	
							System.arraycopy(dataPacket.getData(), 1, headerBuf, 0, 4);
							syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, headerBuf, mp3Header);
							if (syncHeader != 0)
							{
								int audioChannels = 2;
	
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
	
								// mode 3 is single channel, the others are two-channel modes
								switch (mp3Header.h_mode)
								{
									case 0:
										audioChannels = 2;
										break;
									case 1:
										audioChannels = 2;
										break;
									case 2:
										audioChannels = 2;
										break;
									case 3:
										audioChannels = 1;
										break;
								}
								
								parsedAudioCodecInfo= new MediaCodecInfoAudio();		
								parsedAudioCodecInfo.setCodecId(2);
								parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								parsedAudioCodecInfo.setAudioChannels(audioChannels);
								parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
				
								if (needAudioCodecInfo)
								{
									String codecStr = parsedAudioCodecInfo.toCodecsStr();
									// A warning is logged once when the object type derived from
									// the MP3 layer differs from 0x22.
									if(parsedAudioCodecInfo.getAudioObjectType() != 0x22){
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(68 - 10, "") + describeStream(stream) + Base64.equals("", 107 + 108) + codecStr + Base64.equals("", 1188 / 184));
									}
									needAudioCodecInfo = false;
								}
							}
						}
					}
				}
				else if (dataType != 18)
					addToIndex = false;
				
				if (addToIndex)
				{
					if (dataType == 9)
					{
						// An out-of-order video packet is dropped and counted rather than indexed,
						// and only the first one logs until a reset.
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (videoOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.toString(239 / 68, "") + describeStream(stream) + Base64.equals("", 4 + 73) + absTimecode + "" + lastVideoTimecode);
								videoOrderWarned = false;
							}
							videoOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = absTimecode;
							videoOutOfOrderCount = 0;
							if (addToIndex)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 9, videoCodecType, isCodecConfig, absTimecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(parsedVideoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (dataType == 8)
					{
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (audioOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.equals("", 59 * 15) + describeStream(stream) + FileChunk.toString(-53 - -15, "") + absTimecode + "" + lastAudioTimecode);
								audioOrderWarned = false;
							}
							audioOutOfOrderCount++;
						}
						else
						{
							// track the incoming timecodes
							lastAudioTimecode = absTimecode;
							audioOutOfOrderCount = 0;
							
							long audioTimecode90k = absTimecode*90;
							
							// Tracks AAC position in samples. Example: at 44100 Hz and absTimecode
							// 1000 the count starts at 44100; the next frame gives
							// 44100+1024=45124 samples, which is round(1023.22)=1023 ms. If the
							// packet says 1023 the count advances to 45124; if it differs by more
							// than 1 ms, the count is reset from the packet timecode.
							if (!isCodecConfig && (audioCodecType == 10) && aacFrame != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{							
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimestamp = Math.round((absTimecode*audioSampleRate / (double)1000));
								}
								else
								{
									long timecode = (audioSampleTimestamp + aacFrame.getSampleCount());
									long outTimecode = Math.round(timecode * 1000 / (double)audioSampleRate);
									int timecodeDelta = (int)Math.abs(outTimecode - absTimecode);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.equals("", 51 - 34) + timecodeDelta + FileChunk.toString(842 / 253, "") + outTimecode + "" + absTimecode+ "" + audioSampleRate);
									}
									if (timecodeDelta <= 1)
									{
										outTimecode = Math.round((timecode*(long)90000) / (double)audioSampleRate);
										audioSampleTimestamp = timecode;
									}
									else
									{
										audioSampleTimestamp = Math.round((absTimecode*audioSampleRate / (double)1000));
										if (debugAACTimecodes)
											System.out.println(Base64.equals("", 997 / 178)+audioSampleTimestamp);
									}
								}
							}

							if (addToIndex)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 8, audioCodecType, isCodecConfig, absTimecode);
								holder.setCodecInfo(parsedAudioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (dataType == 18)
					{						
						// Out-of-order data packets are dropped silently, without counting.
						if (lastDataTimecode >= 0 && absTimecode < lastDataTimecode)
						{
							
						}
						else
						{
							lastDataTimecode = absTimecode;

							if (addToIndex)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 18, -1, false, absTimecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}		
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(8 + 28, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive out-of-order packets on either track (each in-order packet
		// zeroes its counter) reset tracking through resetStream, which also forces a chunk break.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.equals("", 72 + 42) + describeStream(stream) + FileChunk.toString(55 * 25, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.equals("", 64 + 45));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
		
	}
	
	/**
	 * Runs the new holder with the current queue length. If a flush is requested, every queued
	 * holder, including one just added, is replayed with pending true and a queue length of 0, and
	 * only those that ask to be queued again remain.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.queueHolder)
				pendingHolders.add(holder);
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> stillQueued = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.queueHolder)
						stillQueued.add(pendingHolder);
				}
				pendingHolders.clear();
				pendingHolders = stillQueued;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals("", 43 * 43) + e.toString());
			e.printStackTrace();

		}
	}
	
	/**
	 * Outcome of one holder: keep it for later, and/or replay the queue now.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Core chunking decision. During startup everything is queued. Otherwise a pending close is
	 * completed first, then the break rules depend on which codec ids are known: both (break on a
	 * video key frame once audio catches up), video only (break on the key frame itself), or
	 * neither (break on duration). A holder not queued is written immediately.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean pending, int holderListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long holderEndTimecode = timecode + holder.getDuration();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		long packetStartTimecode = holder.getTimecode();
		long videoPTSOffset = 0;

		if (holderType == 9)
		{
			AMFPacket videoPack = holder.getPacket();
			if (videoPack != null)
			{
				videoPTSOffset = FLVUtils.getVideoTimecodeOffset(videoPack);		
			}
		}
		
		// Adding the composition offset makes break decisions use the frame's presentation time
		// rather than its decode time.
		if (chunkBreakOnPTS)
		{
			packetStartTimecode += videoPTSOffset;
		}

		// Startup queues each holder until both codec ids are known, the queue exceeds
		// maxSaveHolderSize, or more than waitForCodecTime has passed since the first holder (e.g.
		// first at 5000 and limit 9000: a holder at 14001 ends waiting); the triggering holder is
		// queued too and the flush replays everything.
		if (!startupComplete)
		{
			boolean ready = false;
			
			if (startTimecode == -1)
				startTimecode = timecode;
			
			// have codec information
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startupComplete = true;
				result.queueHolder = true;
				result.flushQueue = true;
				ready = true;
			}
			else
			{
				// can't continue to wait
				if (holderListSize > maxSaveHolderSize || (timecode - startTimecode) > waitForCodecTime)
				{
					startupComplete = true;
					result.queueHolder = true;
					result.flushQueue = true;
					ready = true;
				}
				else
				{				
					result.queueHolder = true;
					ready = true;
				}
			}
			
			if (ready)
				return result;

		}
					

		// Closes the previous chunk at this holder's timecode and clears per-chunk state, so
		// metadata and codec info are sent again for the new chunk.
		if (chunkEndPending)
		{
			finishChunk(timecode);
			chunkStartTimecode = -1;
			keyChunkTimecode = -1;
			lastAudioEndTimecode = -1;
			
			chunkBreakPending = false;
			chunkStartTimecode = -1;
			firstVideoPts = -1;
			chunkEndPts = -1;
			
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			chunkKeyCount = 0;
			chunkEndPending = false;
		}
		
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean makeChunk = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean handled = false;
			
			if (holderType == 9)
			{
				boolean breakChunk = false;
				
				// While a break is pending, all video is queued for the next chunk; a key frame
				// marks the break as ready to complete.
				if (chunkBreakPending)
				{
					result.queueHolder = true;
					handled = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						MediaCodecInfoVideo codecInfoVideo = null;
						codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (codecInfoVideo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfoVideo))
								breakChunk = true;
							
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfoVideo;
						}
						
						if (pendingStreamReset)
						{
							breakChunk = true;
							pendingStreamReset = false;
						}
						
						chunkKeyCount++;
						if (firstVideoPts < 0)
						{
							firstVideoPts = packetStartTimecode;
							// Example: chunkDurationTarget 10000 and first PTS 23400 gives
							// 23400/10000=2, then (2+1)*10000=30000.
							chunkEndPts = (firstVideoPts / chunkDurationTarget + 1) * chunkDurationTarget;
						}
		
						// Breaks on a codec change, a stream reset, too many key frames, a
						// timecode before the chunk start, or reaching chunkEndPts; the key frame
						// is queued to open the next chunk.
						if (breakChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (packetStartTimecode >= chunkEndPts))
						{
							keyChunkTimecode = timecode;
							chunkBreakPending = true;										
							result.queueHolder = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				
				if (chunkAudioCodecInfo == null)
				{
					MediaCodecInfoAudio codecInfoAudio = null;
					codecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
					chunkAudioCodecInfo = codecInfoAudio;
				}						
				lastAudioEndTimecode = holderEndTimecode;
			}
			
			// The chunk is made once the queue is too long, a key frame is held back, or audio has
			// reached the key frame's timecode; the audio holder that triggers it is queued so it
			// lands in the next chunk.
			if (chunkBreakPending && (holderListSize > maxSaveHolderSize || (handled || lastAudioEndTimecode >= keyChunkTimecode)))
			{
				makeChunk = true;
				if (holderType == 8)
					result.queueHolder = true;				
			}
			
		}
		else if (videoCodecId != -1)
		{			
			// Video-only: the break takes effect on the key frame itself, with no wait for audio.
			if (holder.isKey())
			{
				MediaCodecInfoVideo codecInfoVideo = null;
				codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfoVideo))
						makeChunk = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = codecInfoVideo;
				}
				
				if (pendingStreamReset)
				{
					makeChunk = true;
					pendingStreamReset = false;
				}
				
				chunkKeyCount++;
				if (firstVideoPts < 0)
				{
					firstVideoPts = packetStartTimecode;
					chunkEndPts = (firstVideoPts / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (makeChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (packetStartTimecode >= chunkEndPts))
				{
					keyChunkTimecode = timecode;
					chunkBreakPending = true;										
					result.queueHolder = true;
					makeChunk = true;
				}
			}
		}
		else
		{
			if (pendingStreamReset)
			{
				makeChunk = true;
				pendingStreamReset = false;
			}

			// With no video codec, chunks are cut by duration: the holder ends at least
			// chunkDurationTarget after the chunk start, or time went backwards, or the queue is
			// too long.
			if (makeChunk || holderListSize > maxSaveHolderSize || (holderEndTimecode < chunkStartTimecode || holderEndTimecode - chunkStartTimecode >= chunkDurationTarget))
				makeChunk = true;
		}

		// A holder not queued is written now: the chunk is opened lazily at chunkStartTimecode,
		// metadata and codec info go out once per chunk, then the holder is added if the writer
		// packetizes its type.
		if (!result.queueHolder)
		{
			if(!chunkStarted)
			{
				beginChunk(chunkStartTimecode);		
				chunkStarted=true;
			}

			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder newHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(newHolder);
					metaDataSent = true;
				}
			}
	
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean canAdd = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						canAdd = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						canAdd = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						canAdd = false;
					break;
			}
	
			if (canAdd)
			{
				appendToChunk(holder);
			}
	
			
			
		}
		
		// Marks the open chunk to be closed by the next holder and asks handleHolder to replay the
		// queue; with no chunk open, a message is printed and nothing is marked.
		if (makeChunk)
		{
			if(!chunkStarted)
				System.out.println(FileChunk.toString(-5 + 11, ""));
			if(chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted=false;
			}
			result.flushQueue = true;
		}
	
		
		return result;
	}
	
	
	/**
	 * Opens chunk chunkSequenceNumber with both codec ids and zeroes the per-chunk counts.
	 */
	private final void beginChunk(long startTimecode)
	{
		chunkWriter.startChunk(chunkSequenceNumber, videoCodecId, audioCodecId, startTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	/**
	 * Closes the current chunk at the given timecode and zeroes the per-chunk counts.
	 */
	private final void finishChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	/**
	 * Before the first H.264 video or AAC audio holder of a chunk, writes a sequence-header packet
	 * rebuilt from the stored codec config, so each chunk carries its own decoder setup.
	 */
	private final void appendToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();
		
		if (chunkWriter != null)
		{			
			long holderStartTimecode = holder.getTimecode();
			if (holderType == 9)
			{
				if(videoCountInChunk == 0 && holder.getCodec() == 7)
				{
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if(codecInfo != null)
					{
						byte[] codecBytes = codecInfo.getCodecConfig();
						if(codecBytes != null)
						{
							byte[] h264Configdata=new byte[5+codecBytes.length];
							// Bytes 2 to 4, the composition time, stay zero.
							h264Configdata[0]=0x17; // video keyFrame and h.264 codec
							h264Configdata[1]=0; // AVC header
							System.arraycopy(codecBytes, 0, h264Configdata, 5, codecBytes.length);
							
							AMFPacket h264ConfigPacket=new AMFPacket(9,0,h264Configdata.length);
							h264ConfigPacket.setAbsTimecode(holderStartTimecode);
							h264ConfigPacket.addData(h264Configdata, 0, h264Configdata.length);
							
							SanJosePacketHolder packetHolder = new SanJosePacketHolder(h264ConfigPacket,9, 7,false, holderStartTimecode);
							chunkWriter.addToChunk(packetHolder);
						}
					}
				}
			}
			else if (holderType == 8)
			{
				if(audioCountInChunk == 0 && holder.getCodec() == 10)
				{
					MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
					if(codecInfo != null)
					{
						byte[] codecBytes = codecInfo.getCodecConfig();
						if(codecBytes != null)
						{
							
							byte[] aacConfigdata=new byte[2+codecBytes.length];
							// 0xAF is the FLV audio flags byte for AAC; byte 1 zero marks the AAC
							// sequence header.
							aacConfigdata[0]=(byte)0xAF;
							aacConfigdata[1]=0;
							System.arraycopy(codecBytes, 0, aacConfigdata, 2, codecBytes.length);
							
							AMFPacket aacConfigPacket=new AMFPacket(8,0,aacConfigdata.length);
							aacConfigPacket.setAbsTimecode(holderStartTimecode);
							aacConfigPacket.addData(aacConfigdata, 0, aacConfigdata.length);
							
							SanJosePacketHolder packetHolder = new SanJosePacketHolder(aacConfigPacket,8, 10,false, holderStartTimecode);
							chunkWriter.addToChunk(packetHolder);
						}
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}

		// Counts advance even when no writer is set, which keeps the sequence-header checks above
		// in step.
		if (holderType == 9)
			videoCountInChunk++;
		else if (holderType == 8)
			audioCountInChunk++;
		else
			dataCountInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Read when the first key frame of a chunk sets chunkEndPts and in the duration rule for
	 * streams without video; must be positive, since chunkEndPts divides by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limits both how long startup waits and how long a pending chunk break can hold holders back.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; changing it from positive to zero leaves packets
	 * still held in the sorter unprocessed.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, chunk breaks compare decode timecodes instead of presentation timecodes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	
}
