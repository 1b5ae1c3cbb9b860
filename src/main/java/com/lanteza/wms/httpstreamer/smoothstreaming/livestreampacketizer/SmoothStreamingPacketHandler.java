/*
 * Turns a live stream's FLV-style audio (AAC or MP3) and H.264 video packets into Smooth Streaming
 * fragments. handlePacket can reorder packets through a LiveReceiverPacketSorter before handing
 * them to handlePacketSorted. That method reads codec config into the audio and video media-info
 * objects, scales timecodes by 10000 and groups frames into pending fragments. It also passes each
 * frame to the owning LiveStreamPacketizerSmoothStreaming. A closed fragment is queued, and
 * buildAudioHeaders or buildVideoHeaders writes moof headers for the queued fragments beyond the
 * read-ahead count. init must run before startStream, because the reset in startStream also clears
 * fragments on the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split parts of the last H.264 codec config record. Video frames are packaged only once this
	 * is non-null, and older media versions also need it to delimit NAL units.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragment currently collecting frames for its track. It is null after a break until the next
	 * accepted packet opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for their moof header. The header builders consume all but the last
	 * readAheadSize entries, so these lists always trail the live edge.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video keyframe after resetState. Inter frames that arrive while it is
	 * set are dropped.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted scaled timecode per track, or -1 when none is accepted yet. Packets earlier
	 * than it are dropped and counted. The warning flags limit the log to one warning per track
	 * until a reset.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	/**
	 * Set from the frame type of each accepted video frame and cleared whenever an audio fragment
	 * closes.
	 */
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Number of keyframes in a row whose fragment break was skipped because the fragment was
	 * shorter than the minimum video duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Durations of the first three video fragments. They are logged together once, when the third
	 * fragment closes.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	
	public SmoothStreamingPacketHandler()
	{
	}
	
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// resetState calls into the packetizer, so init must already have set
		// smoothStreamingPacketizer.
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 55 * 51) + this.smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Clears only timecode tracking and the packet sorter. Pending fragments, codec config and the
	 * keyframe wait survive, so fragmenting resumes with the next packet. handlePacketSorted calls
	 * it after too many backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset used at stream start. Beyond resetStream, it drops pending and queued fragments
	 * on both tracks, clears the packetizer's fragments and makes video wait for a keyframe again.
	 */
	private final void resetState()
	{
		waitingForKeyFrame = true;
		
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();		
	}
	
	/**
	 * Rebuilds a fragment's duration from its frame timecodes when start-to-end subtraction goes
	 * negative. It sums the gaps between frames, then adds the gap to nextTimecode. Example:
	 * frames 0, 400000, 300000 with next 700000 give 400000, then 400000 reused for the negative
	 * gap, then 400000, for a total of 1200000.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment currentFragment, long nextTimecode)
	{
		long totalDuration = 0;
		long prevTimecode = -1;
		long lastValidDelta = 0;
		Iterator<SmoothStreamingMediaPacket> it = currentFragment.frames.iterator();
		while(it.hasNext())
		{
			SmoothStreamingMediaPacket cf = it.next();
			long currTimecode = cf.getTimecode();
			if (prevTimecode >= 0)
			{
				long delta = currTimecode - prevTimecode;
				// A frame earlier than its predecessor reuses the last non-negative gap, so
				// reordered timecodes cannot shrink the total.
				if (delta < 0)
					delta = lastValidDelta;
				else
					lastValidDelta = delta;
				
				totalDuration += delta;
			}
			prevTimecode = currTimecode;
		}
		
		// Adds the gap from the last frame to the timecode that closes the fragment. An empty
		// frame list skips this and returns 0.
		if (prevTimecode >= 0)
		{
			long delta = nextTimecode - prevTimecode;
			if (delta < 0)
				delta = lastValidDelta;
			totalDuration += delta;
		}
		
		return totalDuration;
	}

	/**
	 * With packetSortTime at or below zero, each packet goes straight through. Otherwise the
	 * sorter buffers the packet and the handler processes, in order, whatever getPackets returns
	 * for this time and sort window. That can be none, one or several packets per call.
	 */
	public void handlePacket(long time, IMediaStream stream, AMFPacket amfPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(time, stream, amfPacket);
		}
		else
		{
			packetSorter.addPacket(amfPacket, time);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(time, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				Iterator<AMFPacket> it = sortedPackets.iterator();
				while(it.hasNext())
				{
					AMFPacket sortedPacket = it.next();
					handlePacketSorted(time, stream, sortedPacket);
				}
			}
		}
	}
	
	
	public void handlePacketSorted(long time, IMediaStream stream, AMFPacket amfPacket)
	{
		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		long timecode = amfPacket.getAbsTimecode();
		
		// Timecodes are scaled by 10000 so that durations use the 10,000,000-per-second timescale
		// that calculateBitrate assumes. For example, a timecode of 40 becomes 400000.
		long adjTimecode = timecode * 10000;
		
		// The label lets the MP3 branch abandon a too-short packet with break process while still
		// reaching the backwards-count check after the try block.
		process:
		try
		{
			// audio
			if (packetType == 8)
			{
				// audio packet	
				if (packetSize >= 2)
				{
					// Byte 0 is the FLV audio tag header carrying the codec id. For AAC, byte 1 is
					// the packet type: 0 for codec config, 1 for raw frames.
					byte[] buff = amfPacket.getData();
		
					int header = buff[0] & 0xff;
					int type = buff[1] & 0xff;
					
					int audioCodec = FLVUtils.getAudioCodec(header);
					
					// Only AAC (codec id 10) and MP3 (codec id 2) are packaged. Other audio codecs
					// fall through and are ignored.
					if (audioCodec == 10 || audioCodec == 2)
					{
						// AAC packets that are not raw frames are treated as config. Only type 0
						// is read, and it never becomes a media packet.
						if (audioCodec == 10 && type != 1)
						{
							if (type == 0)
							{
								// AAC audio header
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(buff, 2);
								// With 16-bit samples the packet size is two bytes per channel, so
								// stereo gives 4. These fields are set only when the config
								// decodes.
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								}
								
								mediaInfoAudio.setAudioFourCC(Base64.equals("", 159 / 37));
								mediaInfoAudio.setAudioTag(FileChunk.toString(111 - 11, ""));
								
								// convert smooth raw AAC audio wave format
								byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(buff, 2, packetSize-2);
								// The wave format also gates audio packaging: no audio frame is
								// added until it is set.
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							}
						}
						else
						{
							// MP3 has no separate config packet, so each frame's header is parsed
							// until a wave format is obtained. After that the parse is skipped.
							if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// MP3 audio header
								if (packetSize < 5)
									break process;
								
								// The four bytes after the one-byte FLV header are the MP3 frame
								// header.
								byte[] audioBytesArray = new byte[4];
								System.arraycopy(buff, 1, audioBytesArray, 0, audioBytesArray.length);
									
								byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(audioBytesArray);
								
								if (waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
								
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								// A zero result means no frame sync was found, which leaves the
								// sampling rate and channels unset.
								int bufferedHeader = MP3BufferedDecoder.syncHeader( (byte) 0, audioBytesArray, mp3HeaderData);
								if (bufferedHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(bufferedHeader, 0, mp3HeaderData);
									
									int channels = 2;
									int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									// channel mode 3 is mono, all others carry two channels
									switch (mp3HeaderData.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}
		
									mediaInfoAudio.setAudioSamplingRate(samplingRate);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);									
								}
								mediaInfoAudio.setAudioFourCC(FileChunk.toString(114 + 99, ""));
								// Layers below 3 get a different tag and a warning that names the
								// layer's object type.
								mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.toString(63 + 26, "") : FileChunk.toString(935 / 195, ""));
								if (mp3HeaderData.h_layer < 3)
								{
									String layerStr = FileChunk.toString(176 / 38, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(9 - -47, "") + stream.getContextStr() + Base64.equals("", 124 + 19) + layerStr + FileChunk.toString(-63 + 107, ""));
								}
							}
							
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// create new pending audio fragment
								if (pendingAudioFragment != null)
								{
									// Audio closes a fragment on timing alone: when this packet is
									// earlier than the fragment start, or more than the target
									// duration after it. With a target of 2000, a fragment started
									// at 0 closes on the first packet after 20000000.
									boolean hitBreak = pendingAudioFragment.startTime >= 0 && (adjTimecode < pendingAudioFragment.startTime || adjTimecode - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000);
									if (hitBreak)
									{
										if (videoHitKeyFrame)
											videoHitKeyFrame = false;
										
										// The duration runs up to the packet that closes the
										// fragment. If timecodes went backwards and the result is
										// negative, it is rebuilt from the frame gaps instead.
										pendingAudioFragment.duration = adjTimecode - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, adjTimecode);
										
										pendingAudioFragments.add(pendingAudioFragment);
										
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, adjTimecode);
										
										// Headers are built only for queued fragments beyond the
										// read-ahead count. With readAheadSize 2, the first header
										// appears when the third fragment closes.
										Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioHeaders(pendingAudioFragments);
										
										Iterator<Long> it = headerMap.keySet().iterator();
										while(it.hasNext())
										{
											long startTime = it.next();
											SmoothStreamingFragmentHeader fragmentHeader = headerMap.get(startTime);
											smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
										}
										headerMap.clear();
										pendingAudioFragment = null;
									}
								}
								
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// The start time comes from this packet only while it still
									// holds -1, so the packet that closed the previous fragment
									// opens the next one.
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = adjTimecode;
									
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
									// PlayReady sample data is collected per fragment only when
									// the packetizer has an audio encryptor.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
								
								// Even the first packet of a new fragment is dropped if it is
								// earlier than the last accepted audio timecode. The warning is
								// logged once until reset, but the counter keeps rising with each
								// backward packet.
								if (lastAdjAudioTimecode >= 0 && adjTimecode < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning == true)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals("", 6 + 49) + smoothStreamingPacketizer.getContextStr() + Base64.equals("", 34 - 42) + adjTimecode + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjAudioTimecode = adjTimecode;
									lastAdjAudioTimecodeBackwardsCount = 0;
									// The payload skips the FLV header: two bytes for AAC (header
									// plus packet type) and one for MP3.
									int audioHeaderOffset = audioCodec == 10 ? 2 : 1;
					
									SmoothStreamingMediaPacket pendingMediaPacket = new SmoothStreamingMediaPacket();
									pendingMediaPacket.setType(8);
									pendingMediaPacket.setTimecode(adjTimecode);
									
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult playEncrpytionData = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, buff, audioHeaderOffset, packetSize-audioHeaderOffset);
										// If encryption returns null, the packet is still added,
										// with an empty fragment list and no sample data entry.
										if (playEncrpytionData != null)
										{
											pendingMediaPacket.setFragmentList(playEncrpytionData.getFragments());
											pendingAudioFragment.playReadySampleData.add(playEncrpytionData);
										}
									}
									else
									{
										// non-encrypted
										pendingMediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(buff, audioHeaderOffset, packetSize-audioHeaderOffset));
									}
									// Each frame goes to the packetizer under its fragment's start
									// time and also to the pending fragment. The pending
									// fragment's frames and size later feed the duration repair
									// and the bitrate.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, pendingMediaPacket);
									
									pendingAudioFragment.frames.add(pendingMediaPacket);
									pendingAudioFragment.size += pendingMediaPacket.getSize();
								}
							}
						}
					}
				}			
			}
			// video
			else if (packetType == 9)
			{
				// need minimum of 5 bytes for H.264
				if (packetSize >= 5)
				{
					// Byte 0 holds the frame type and codec id, and byte 1 is the AVC packet type
					// (0 for config, 1 for NAL units). Bytes 2 to 4 are the composition time
					// offset, so the payload starts at offset 5.
					byte[] buff = amfPacket.getData();
					
					int header = buff[0] & 0xff;
					int type = buff[1] & 0xff;
					
					int videoCodec = FLVUtils.getVideoCodec(header);
					
					
					if (videoCodec == 7)
					{
						// Config packets refresh the codec private data and the dimensions. They
						// never become media packets.
						if (videoCodec == 7 && type != 1)
						{
							if (type == 0)
							{
								// H.264 codec config
								h264CodecConfigPart = H264Utils.breakApartAVCC(buff, 5, packetSize-5);
								H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(buff, 5);
								if (h264CodecConfigPart != null)
								{
									byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
								}
								
								mediaInfoVideo.setVideoWidth(codecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(codecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.equals("", 103 + 34));
							}
						}
						else
						{
							int frameType = FLVUtils.getFrameType(header);
							videoExists = true;
							int videoCTTS = 0;
							if (videoCodec == 7 && packetSize >= 5)
							{
								// The composition offset is scaled by 10000, the same as the
								// timecode.
								videoCTTS = FLVUtils.getVideoTimecodeOffset(buff) * 10000;
							}
							
							// The first keyframe ends the wait, and the wait stays off until
							// resetState.
							if (!waitingForKeyFrame || frameType == 1)
							{
								videoHitKeyFrame = frameType == 1;
								waitingForKeyFrame = false;
								
								// split out the NAL units
								if (h264CodecConfigPart == null)
								{
									// If no config packet has been seen, the stream's stored
									// config for this timecode is used. Frames are skipped until
									// one of the two is available.
									AMFPacket videoConfigPkt = stream.getVideoCodecConfigPacket(timecode);
									if (videoConfigPkt != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(videoConfigPkt.getData(), 5, videoConfigPkt.getSize()-5);
								}
								
								if (h264CodecConfigPart != null)
								{
									// create new pending video fragment
									if (pendingVideoFragment != null)
									{
										// Video breaks only on a keyframe, and only if the current
										// fragment already holds frames.
										boolean hitBreak = frameType == 1 && pendingVideoFragment.frames.size() > 0;
										
										if (hitBreak && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											long fragmentDuration = adjTimecode - pendingVideoFragment.startTime;
											// A keyframe that comes before the minimum duration
											// cancels the break at most three times in a row. With
											// counts 1 to 3 the break is cancelled, and the fourth
											// short keyframe closes the fragment anyway. A minimum
											// of 1000 means fragments shorter than 10000000 units.
											// Zero or negative durations are not counted.
											if ((fragmentDuration > 0) && (fragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)))
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4)
												{
													hitBreak = false;
												}
											}
										}
										
										if (hitBreak)
										{
											pendingVideoFragment.duration = adjTimecode - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, adjTimecode);
											
											pendingVideoFragments.add(pendingVideoFragment);
		
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, adjTimecode);
											
											// A real break restarts the count of skipped short
											// fragments.
											videoMinDurationSkipBreakCount = 0;
											
											// The index keeps rising, so the summary below runs
											// only when it first equals 3, covering the first
											// three fragments.
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String durationsStr = "";
												boolean logInfo = true;
												for(int i=0; i<fragmentDurations.length; i++)
												{
													if (i > 0)
														durationsStr += "";
													
													// Integer division truncates to tenths of a second:
													// 20500000 units become 20, then 2.0.
													double fragmentDuration = (double)(fragmentDurations[i] / 1000000) / 10.0;
											
													// Any of the three durations at 4.1 seconds or more
													// turns the info log into a warning.
													if (fragmentDuration >= 4.1)
														logInfo = false;
													
													durationsStr += fragmentDuration + "";
												}
												
												if (logInfo)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 13 - -57) + smoothStreamingPacketizer.getContextStr() + Base64.equals("", 27 - -7) + durationsStr + "");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(1410 / 217, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(-34 - 20, "") + durationsStr + "");
											}
											
											// As with audio, only fragments beyond the read-ahead
											// count get headers now. The newest fragments stay
											// queued.
											Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoHeaders(pendingVideoFragments);
											
											Iterator<Long> it = headerMap.keySet().iterator();
											while(it.hasNext())
											{
												long startTime = it.next();
												SmoothStreamingFragmentHeader fragmentHeader = headerMap.get(startTime);
												smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
											}
											headerMap.clear();
											
											pendingVideoFragment = null;
										}
									}
									
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = adjTimecode;
									
										smoothStreamingPacketizer.startFragmentVideo(adjTimecode);
	
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
										
									// A backward timecode drops this frame even if it just opened
									// a new fragment. The warning is logged once per reset.
									if (lastAdjVideoTimecode >= 0 && adjTimecode < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning == true)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(61 * 43, "") + smoothStreamingPacketizer.getContextStr() + Base64.equals("", 979 / 218) + adjTimecode + "" + lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = adjTimecode;
										lastAdjVideoTimecodeBackwardsCount = 0;
										
										RTPPacketFragmentList pendingMediaPacketFragmentList = null;
										// The fragment list stays null when encryption returns
										// null, and the frame is then not added.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											// media version 2 and later keep the H.264 payload as is
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult playEncrpytionData = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, buff, 5, packetSize-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (playEncrpytionData != null)
												{
													pendingMediaPacketFragmentList = playEncrpytionData.getFragments();
													pendingVideoFragment.playReadySampleData.add(playEncrpytionData);
												}
											}
											else
											{
												pendingMediaPacketFragmentList = new RTPPacketFragmentList();
												pendingMediaPacketFragmentList.addPacketFragment(new RTPPacketFragment(buff, 5, packetSize-5));
											}
										}
										else
										{
											// older media versions need delimited NAL units
											pendingMediaPacketFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(buff, 5, packetSize-5, frameType, this.h264CodecConfigPart);
										}
											
										if (pendingMediaPacketFragmentList != null)
										{
							
											SmoothStreamingMediaPacket pendingMediaPacket = new SmoothStreamingMediaPacket();
											pendingMediaPacket.setType(9);
											pendingMediaPacket.getFragmentList().addPacketFragments(pendingMediaPacketFragmentList);
											pendingMediaPacket.setTimecode(adjTimecode);
											pendingMediaPacket.setCTTS(videoCTTS);
											pendingMediaPacket.setFrameType(frameType);
		
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, pendingMediaPacket);
											
											pendingVideoFragment.frames.add(pendingMediaPacket);
											pendingVideoFragment.size += pendingMediaPacketFragmentList.size();
										}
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
			// An exception from one packet is logged and swallowed so that later packets are still
			// processed. The backwards check below runs either way.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.equals("", 15 + 44) + e.toString());
			e.printStackTrace();
		}
		
		// More than ten backward packets in a row on either track is treated as a discontinuity.
		// resetStream forgets the last timecodes so that newer, lower ones are accepted again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(355 / 73, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(1054 / 190, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.equals("", 16 - 35));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
		
	}
	
	/**
	 * Bits per second over all given fragments, computed as total bytes times 8 times 10000000,
	 * divided by total duration in scaled units. Example: 500000 bytes over 20000000 units gives
	 * 2000000.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> items)
	{
		long duration = 0;
		long size = 0;
		
		Iterator<SmoothStreamingPendingFragment> it = items.iterator();
		while(it.hasNext())
		{
			SmoothStreamingPendingFragment fragment = it.next();
			duration += fragment.duration;
			size += fragment.size;
		}
		
		long bitrate = 0;
		
		// A zero total duration yields 0, which the callers treat as unknown and recompute on
		// their next call.
		if (duration > 0)
			bitrate = size * 8 * 10000000 / duration;
		
		return (int)bitrate;
	}
	
	/**
	 * Removes queued fragments from the front until only readAheadSize remain, building a moof
	 * header for each one removed. Each header lists the fragments that follow it. The returned
	 * map is keyed by fragment start time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> items)
	{
		Map<Long, SmoothStreamingFragmentHeader> map = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(items.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is computed once, over every queued fragment including the read-ahead
			// ones, and then kept.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int calculatedBitrate = calculateBitrate(items);
				if (calculatedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals("", 1193 / 250) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(19 * 15, "") + calculatedBitrate);
					mediaInfoVideo.setVideoBitrate(calculatedBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment fragment = items.remove(0);
				// After the oldest fragment is removed, index 0 is its successor. The successor's
				// start time becomes the writer's last timecode, which bounds the timing of the
				// oldest fragment's last sample.
				SmoothStreamingPendingFragment pendingFragment = items.get(0);
				
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia fragmentWriterTrack = new SmoothStreamingFragmentWriterMedia();
				fragmentWriterTrack.packets = fragment.frames;
				fragmentWriterTrack.lastTimecode = pendingFragment.startTime;
				fragmentWriterTrack.timescaleAdjust = 1;
				fragmentWriterTrack.playReadySampleData = fragment.playReadySampleData;
				// Collected PlayReady data is flushed before sizing and writing the header.
				if (fragmentWriterTrack.playReadySampleData != null)
					fragmentWriterTrack.playReadySampleData.flush();
				fragmentWriterTrack.startTimecode = fragment.startTime;
				fragmentWriterTrack.duration = fragment.duration;
				fragmentWriterTrack.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentWriterTrack.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// The loop needs at least readAheadSize fragments left after the removal, which
				// the while condition guarantees.
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentWriterTrack.readAheadStartTimes[i] = items.get(i).startTime;
					fragmentWriterTrack.readAheadDurations[i] = items.get(i).duration;
				}
				
				// The buffer holds only the moof boxes and the mdat header. getMediaSize supplies
				// the media length recorded in the mdat header, since the media bytes already went
				// to the packetizer frame by frame.
				int fragmentWriterSize = SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterTrack, false);
				int fragmentWriterOffset = SmoothStreamingFragmentWriter.getMediaSize(fragmentWriterTrack);
				byte fragmentWriterBytes[] = new byte[fragmentWriterSize];
				int off = 0;
				// Each writer call starts at off and returns the next offset. The Start and Stop
				// calls must nest traf inside moof, and mdat comes last.
				off = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				if (fragmentWriterTrack.playReadySampleData != null)
				{
					off = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				}
				off = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterOffset);
		
				SmoothStreamingFragmentHeader sspHeader = new SmoothStreamingFragmentHeader();
				sspHeader.setHeaderData(new RTPPacketFragment(fragmentWriterBytes, 0, fragmentWriterSize));
				// Keyed by fragment start time, the same key the packetizer received with the
				// fragment's media packets.
				map.put(new Long(fragment.startTime), sspHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(15 - -25, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return map;
	}	
		
	/**
	 * Same header building as buildVideoHeaders, applied to the audio queue and the audio bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> items)
	{
		Map<Long, SmoothStreamingFragmentHeader> map = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(items.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The audio bitrate is set once, from the whole queue, the first time it computes
			// above zero.
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int calculatedBitrate = calculateBitrate(items);
				if (calculatedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(113 + 52, "") + smoothStreamingPacketizer.getContextStr() + Base64.equals("", 45 * 41) + calculatedBitrate);
					mediaInfoAudio.setAudioBitrate(calculatedBitrate);
				}
			}
	
			try
			{
				SmoothStreamingPendingFragment fragment = items.remove(0);
				// The successor's start time closes the timing of the oldest fragment, as in the
				// video path.
				SmoothStreamingPendingFragment pendingFragment = items.get(0);
	
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia fragmentWriterTrack = new SmoothStreamingFragmentWriterMedia();
				fragmentWriterTrack.packets = fragment.frames;
				fragmentWriterTrack.lastTimecode = pendingFragment.startTime;
				fragmentWriterTrack.timescaleAdjust = 1;
				fragmentWriterTrack.playReadySampleData = fragment.playReadySampleData;
				if (fragmentWriterTrack.playReadySampleData != null)
					fragmentWriterTrack.playReadySampleData.flush();
				fragmentWriterTrack.startTimecode = fragment.startTime;
				fragmentWriterTrack.duration = fragment.duration;
				fragmentWriterTrack.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentWriterTrack.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// Read-ahead start times and durations come from the fragments still queued after
				// the removal.
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentWriterTrack.readAheadStartTimes[i] = items.get(i).startTime;
					fragmentWriterTrack.readAheadDurations[i] = items.get(i).duration;
				}
				
				int fragmentWriterSize = SmoothStreamingFragmentWriter.getFragmentSize(fragmentWriterTrack, false);
				int fragmentWriterOffset = SmoothStreamingFragmentWriter.getMediaSize(fragmentWriterTrack);
				byte fragmentWriterBytes[] = new byte[fragmentWriterSize];
				int off = 0;
				off = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				if (fragmentWriterTrack.playReadySampleData != null)
				{
					off = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				}
				off = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterTrack);
				off = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentWriterBytes, off, fragmentWriterContext);
				off = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentWriterBytes, off, fragmentWriterContext);
				// The mdat header records the media size only. The audio media bytes were already
				// passed to the packetizer packet by packet.
				off = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentWriterBytes, off, fragmentWriterContext, fragmentWriterOffset);
		
				SmoothStreamingFragmentHeader sspHeader = new SmoothStreamingFragmentHeader();
				sspHeader.setHeaderData(new RTPPacketFragment(fragmentWriterBytes, 0, fragmentWriterSize));
				
				map.put(new Long(fragment.startTime), sspHeader);
			}
			catch(Exception e)
			{
				// A failed audio header is logged, and the loop continues with the remaining
				// fragments.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(96 - 44, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return map;
	}	
}
