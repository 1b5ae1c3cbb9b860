/*
 * Turns a live stream's FLV-style audio (8), video (9) and data (18) packets into chunks written
 * through an IDvrPacketWriter. handlePacket can reorder packets by arrival time.
 * handlePacketSorted then drops disallowed or backward packets, reads codec config, refines audio
 * 90 kHz timecodes from sample counts, groups audio packets and wraps each unit in a
 * DvrPacketHolder. handleHolder and handleHolderInternal share pendingHolders: a holder the
 * decision logic defers is queued, and a flush request replays the queue in order, so recording
 * start and chunk breaks land on the right packets. setChunkWriter must be called before recording
 * starts, because the writer is used without a null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * Static, so it is shared by every instance; it only gates extra info logging in startStream
	 * and handleHolderInternal.
	 */
	private static boolean debug = false;

	/* Stream properties */
	private boolean streamReset = false;
	/**
	 * While true, video packets are not passed on until a key frame arrives. It starts from
	 * canRecordVideo, so a handler without video never waits.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * -1 means no packet seen yet. A later packet of the same type whose absolute timecode is
	 * smaller counts as a gap and is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Frame timecodes are updated only by non-config packets, so codec config packets never move
	 * them.
	 */
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;

	/* AAC timecode tracking */
	private AACFrame aacConfig = null;
	/**
	 * Running sample count at the AAC sample rate. It gives an RTP timecode without the rounding
	 * error of converting whole milliseconds; -1 means it is not anchored yet.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;

	/* MP3 timecode tracking */
	private int mp3SampleRate = -1;
	/**
	 * Same sample-position tracking as for AAC, driven by the MP3 frame header of each packet.
	 */
	private long mp3SamplePosition = -1;

	/* Audio grouping */
	private DvrPacketHolder audioGroupHolder = null;

	/* Publish codec Ids */
	private int publishVideoCodecId = -1;
	/**
	 * Codec IDs reported by the stream. They are polled only until recording starts; -1 means
	 * unknown. They choose the chunk-break branch and the chunk mode.
	 */
	private int publishAudioCodecId = -1;

	/* Recording start */
	private boolean startedRecording = false;
	/**
	 * Timecode of the first non-data holder seen before recording starts; the waitForCodecTime
	 * timeout is measured from it.
	 */
	private long firstTimecode = -1;

	/* Chunk tracking */
	private int chunkMode = 1;

	/**
	 * Holders that handleHolderInternal deferred (result.accepted). They are replayed in insertion
	 * order whenever a flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	// chunk building config settings
	private int audioGroupCount = 3;
	/**
	 * Milliseconds after firstTimecode before recording starts even if the codecs are still
	 * unknown.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Milliseconds from chunk start after which a key frame may break the chunk when video is
	 * present.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length in milliseconds used by the branch without valid video, where chunks break on
	 * time alone.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * When more holders than this are pending, recording starts or a chunk breaks regardless of
	 * duration.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Video packets whose getTimecode value exceeds this many milliseconds are logged and dropped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * A chunk that reaches more than this many key frames is broken at the next key frame.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the composition time offset is added to video timecodes before duration checks.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	// used for MP3 timecode tracking
	private byte[] mp3HeaderBytes = null;
	/**
	 * Buffers reused across MP3 packets for timecode tracking. They are allocated on the first MP3
	 * packet and overwritten by each later one.
	 */
	private MP3HeaderData mp3HeaderData = null;

	// chunk properties
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Codec info for the current chunk and whether it has reached the writer. Each is sent once
	 * per chunk and cleared when the chunk closes.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	private long chunkAudioTimecode = -1;
	private long chunkAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that triggered a pending break; -1 when no break is pending.
	 */
	private long chunkBreakTimecode = -1;
	/**
	 * Set once a break is decided but the chunk must stay open, so that audio up to the break
	 * timecode can still go in.
	 */
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	/**
	 * Key frames seen in the current chunk, compared against maxChunkKeyCount.
	 */
	private long keyFrameCount = 0;

	/**
	 * True once startChunk has been called for the current chunk.
	 */
	private boolean chunkOpen = false;
	/**
	 * A chunk is closed lazily: endChunk is called when the next holder arrives, using that
	 * holder's timecode as the end.
	 */
	private boolean chunkEndPending = false;

	private IDvrPacketWriter chunkWriter = null;
	private String chunkLabel = null;

	/* Stats */
	private int audioGapCount = 0;
	private int videoGapCount = 0;
	/**
	 * True means the next backward timecode is logged. It then flips to false, so only the first
	 * gap after a reset warns.
	 */
	private boolean audioGapWarned = true;
	private boolean videoGapWarned = true;

	/* Codec info taken from codec config packets */
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Latest codec info parsed from config packets; it is attached to every holder built
	 * afterwards.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;

	private AMFPacket videoConfigPacket = null;
	/**
	 * Metadata is sent to the writer at most once per reset, just before the first packet that is
	 * passed on.
	 */
	private boolean metadataSent = false;
	/**
	 * Last data packet whose handler name matched. sendMetadataOnce prefers it over provider
	 * metadata.
	 */
	private AMFPacket metadataPacket;

	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;

	private boolean debugRawPackets = false;
	/**
	 * 0 means unlimited raw-packet logging; otherwise at most this many packets are logged.
	 */
	private int debugRawPacketLimit = 200;
	private int rawPacketsLogged = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * 0 or less disables reordering; a positive value is the window in milliseconds handed to the
	 * sorter.
	 */
	private int packetSortTime = 0;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public DvrPacketHandler()
	{
	}
	
	/**
	 * Sets which packet types are recorded. It must precede streaming so that
	 * awaitingVideoKeyFrame matches the video setting.
	 */
	public void initCapabilities(boolean audio, boolean video, boolean data)
	{
		audioAllowed = audio;
		videoAllowed = video;
		dataAllowed = data;
		
		awaitingVideoKeyFrame = canRecordVideo();
	}
	
	public void startStream(IMediaStream stream)
	{
		resetState();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals("", 489 / 102) + getStreamName(stream) + "");
	}

	/**
	 * Unlike startStream, sets streamReset, which makes the next key frame force a chunk break.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();

		streamReset = true;
	}

	/**
	 * Clears gap counters, per-type timecodes, metadata state and queued holders. Recording start,
	 * publish codec IDs, chunk state and audio sample tracking are kept.
	 */
	private final void resetState()
	{
		audioGapCount = 0;
		videoGapCount = 0;
		audioGapWarned = true;
		videoGapWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();

		metadataSent = false;
		
		// Deferred holders are discarded without being written.
		pendingHolders.clear();
		
		// A fresh sorter drops any packets still buffered for reordering.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one line per packet, with key frame and config flags for video, a config flag for audio
	 * and the raw packet text.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{

		String idStr = String.format(FileChunk.toString(11 * 3, ""), getStreamName(stream));

		int pktType = packet.getType();

		if (pktType == 9)
		{
			boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(125 - 122, ""),
					idStr,
					packet.getAbsTimecode(),
					isVideoKeyFrame ? FileChunk.toString(33 + 34, "") : FileChunk.toString(25 - -28, ""),
					isVideoCodecConfig ? Base64.equals("", 62 + 82) : FileChunk.toString(-34 - -39, "%&'()"),
					videoCodecId,
					packet.toString()
					));
		}
		else if (pktType == 8)
		{
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(57 - -34, ""), idStr, packet.getAbsTimecode(), isAudioCodecConfig ? Base64.equals("", 20 - -19) : Base64.equals("\"#$%&", 4 + 126),
					audioCodecId, packet.toString()));
		}
		else if (pktType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(423 / 131, ""), idStr, packet.getAbsTimecode(), packet.toString()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 41 + 27), packet.getAbsTimecode(), idStr, packet.getAbsTimecode(), packet.toString()));
		}
	}

	/**
	 * Joins the application name, instance name and stream name for log lines.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Entry point for every packet. It optionally logs the packet, then either processes it
	 * directly or feeds it through the reordering sorter.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || rawPacketsLogged < debugRawPacketLimit))
		{
			rawPacketsLogged++;
			logPacket(stream, packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Wall-clock arrival time is the sorter key. Only packets the sorter releases for this
			// window are processed, so some calls process nothing.
			long packetTimecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, packetTimecode);
			List<AMFPacket> packets = packetSorter.getPackets(packetTimecode, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Classifies one packet, updates codec and timecode state, and builds DvrPacketHolder objects
	 * for handleHolder. Any exception is logged and the packet is dropped, but the gap check at
	 * the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			int pktType = packet.getType();

			if (shouldIgnorePacket(packet, pktType))
				return;

			AMFDataList rtmpList = null;
			long pktTimecode = packet.getAbsTimecode();
			// 90kHz timescale
			long rtpPacketTimecode = pktTimecode * 90;
			int packetSize = packet.getSize();

			// Empty packets are skipped entirely but still reach the gap-reset check at the end.
			if (packetSize > 0)
			{
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean handleDvrPacket = true;

				int videoCodecId = -1;
				int audioCodecId = -1;
				DvrPacketHolder handlePacketHolder = null;

				if (pktType == 18)
				{
					try
					{
						byte[] dataBuffer = packet.getData();
						if (dataBuffer != null && dataBuffer.length > 0)
						{
							int dataPos = 0;

							// A leading zero byte is skipped before AMF decoding.
							if (dataBuffer[dataPos] == 0)
								dataPos++;
							rtmpList = new AMFDataList(dataBuffer, dataPos, dataBuffer.length - dataPos);

							// AMF type 2 is a string. Only lists starting with a string are
							// inspected for a handler name.
							if (rtmpList.size() > 1 && rtmpList.get(0).getType() == 2)
							{
								// Drops a leading fixed-name string, so that the handler name
								// becomes element 0.
								if (rtmpList.getString(0).equals(FileChunk.toString(205 / 64, "")))
									rtmpList.remove(0);

								if (rtmpList.size() > 1 && (rtmpList.get(0).getType() == 2 && rtmpList.getString(0).equalsIgnoreCase(Base64.equals("", 43 * 11))))
								{
									// sent once the first packet is recorded
									metadataPacket = packet;
								}
							}
						}
					}
					catch (Exception e)
					{
						// A decode failure is only logged; the packet still goes on as an ordinary
						// data packet.
						WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", -3 - -45) + e.toString());
					}
				}

				// Before recording starts, the stream is asked for each allowed codec ID on every
				// packet until it reports one, and the result is logged with its validity.
				if (!startedRecording)
				{
					if (publishVideoCodecId == -1 && canRecordVideo())
					{
						int detectedVideoCodec = stream.getPublishVideoCodecId();
						if (detectedVideoCodec != -1)
						{
							publishVideoCodecId = detectedVideoCodec;
							WMSLoggerFactory.getLogger(logClass).info(
									FileChunk.toString(617 / 99, "") + getStreamName(stream) + FileChunk.toString(125 + 69, "") + FLVUtils.videoCodecToString(detectedVideoCodec) + Base64.equals("", -44 + 95)
											+ isValidVideoCodec(detectedVideoCodec));
						}
					}

					if (publishAudioCodecId == -1 && canRecordAudio())
					{
						int detectedAudioCodec = stream.getPublishAudioCodecId();
						if (detectedAudioCodec != -1)
						{
							publishAudioCodecId = detectedAudioCodec;
							WMSLoggerFactory.getLogger(logClass).info(
									Base64.equals("", 98 + 18) + getStreamName(stream) + FileChunk.toString(73 - 71, "") + FLVUtils.audioCodecToString(detectedAudioCodec) + FileChunk.toString(798 / 217, "")
											+ isValidAudioCodec(detectedAudioCodec));
						}
					}
				}

				// no need to check for validity of codecs here since we're
				// only adding this info for valid chunks

				if (pktType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

					// H.264
					if (isCodecConfig && videoCodecId == 7)
					{
						H264CodecConfigInfo codecConfig = null;
						if (packet.getSize() > 5)
							codecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
						if (codecConfig != null)
						{
							byte[] codecConfigBytes = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
							videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(codecConfig.levelIDC);
							videoCodecInfo.setVideoProfile(codecConfig.profileIDC);
							videoCodecInfo.setVideoWidth(codecConfig.width);
							videoCodecInfo.setVideoHeight(codecConfig.height);
							videoCodecInfo.setDisplayWidth(codecConfig.displayWidth);
							videoCodecInfo.setDisplayHeight(codecConfig.displayHeight);
							videoCodecInfo.setFrameRate(codecConfig.frameRate);
							videoCodecInfo.setCodecConfig(codecConfigBytes);
						}
					}

					// Non-key frames before the first key frame are dropped, since a chunk cannot
					// be decoded from them; a config packet seen meanwhile is kept.
					if (awaitingVideoKeyFrame)
					{
						if (isKeyFrame)
						{
							awaitingVideoKeyFrame = false;
						}
						else
						{
							handleDvrPacket = false;

							// keep video codec config packet if we're
							// awaiting a key frame
							if (isCodecConfig)
								videoConfigPacket = packet;
						}
					}
				}
				else if (pktType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isCodecConfig)
					{
						// AAC
						if (audioCodecId == 10)
						{
							AACFrame codecConfig = null;
							if (packet.getSize() >= 4)
								codecConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							aacConfig = codecConfig;
							if (codecConfig != null)
							{
								byte[] codecConfigBytes = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(codecConfig.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(codecConfig.getSampleCount());
								audioCodecInfo.setAudioChannels(codecConfig.getChannels());
								audioCodecInfo.setAudioSampleFrequency(codecConfig.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfigBytes);
							}
						}
					}
					else if (audioCodecId == 2 && audioCodecInfo == null)
					{
						// try to detect the mp3 config
						if (packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

							// get the header
							int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);

								int channels = 2;
								// MPEG audio mode 3 is single channel; the other modes carry two
								// channels.
								switch (headerData.h_mode)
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

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								audioCodecInfo.setCodecConfig(headerBytes);
							}
						}
					}
				}
				else if (pktType == 18)
				{
					// pass through
				}
				else
				{
					// other packet, ignore for DVR packet handling
					handleDvrPacket = false;
				}


				if (handleDvrPacket)
				{
					if (pktType == 9)
					{
						handlePacketHolder = null;

						// Equal timecodes are allowed; only a strictly earlier packet is treated
						// as a gap.
						if (lastVideoTimecode < 0 || pktTimecode >= lastVideoTimecode)
						{
							// Such a packet is dropped without updating lastVideoTimecode and
							// without resetting the gap counter.
							if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(logClass).warn(
										Base64.equals("", 892 / 242) + getStreamName(stream) + Base64.equals("", 24 + 121) + packet);
							}
							else
							{
								lastVideoTimecode = pktTimecode;

								if (!isCodecConfig)
									lastVideoFrameTimecode = pktTimecode;

								videoGapCount = 0;

								if (handleDvrPacket)
								{
									// send the metadata when ready
									sendMetadataOnce(stream, pktTimecode);

									// The holder carries both millisecond and 90 kHz timecodes
									// plus the current codec info, which handleHolderInternal
									// compares to detect codec changes.
									handlePacketHolder = new DvrPacketHolder(packet, 9, videoCodecId, isCodecConfig, pktTimecode, rtpPacketTimecode);
									handlePacketHolder.setKey(isKeyFrame);

									handlePacketHolder.setCodecInfo(videoCodecInfo);

									handleHolder(handlePacketHolder);
								}
							}
						}
						else
						{
							// Backward video packets are dropped; the count drives the stream
							// reset after more than 10 in a row.
							if (videoGapWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(
										FileChunk.toString(508 / 102, "") + getStreamName(stream) + Base64.equals("", 13 * 37) + pktTimecode + "" + lastVideoTimecode);
								videoGapWarned = false;
							}
							videoGapCount++;
						}
					}
					else if (pktType == 8)
					{
						handlePacketHolder = null;

						if (lastAudioTimecode < 0 || pktTimecode >= lastAudioTimecode)
						{
							// Audio uses a fixed 3000 ms limit here instead of
							// packetDurationMaximum.
							if (!isCodecConfig && packet.getTimecode() > 3000L)
							{
								System.out.println(FileChunk.toString(18 - -5, "") + packet);
							}
							else
							{
								lastAudioTimecode = pktTimecode;

								if (!isCodecConfig)
									lastAudioFrameTimecode = pktTimecode;

								audioGapCount = 0;

								// Example: at 44100 Hz with 1152 samples per frame, a frame at
								// 1000 ms anchors at position 44100. The next expected position
								// 45252 maps to round(1026.1) = 1026 ms. A packet stamped 1026 is
								// within 1 ms, so the RTP timecode becomes round(45252 * 90000 /
								// 44100) = 92351 rather than 1026 * 90 = 92340.
								if (packetSize >= 5 && audioCodecId == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

										// The first frame or a sample-rate change re-anchors the
										// position from the packet's own timecode.
										if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
										{
											mp3SampleRate = sampleRate;
											mp3SamplePosition = Math.round(pktTimecode * mp3SampleRate / 1000.0);
										}
										else
										{
											long mp3PositionNew = mp3SamplePosition + sampleCount;
											long timecodeNew = Math.round(mp3PositionNew * 1000.0 / mp3SampleRate);
											int timecodeDiff = (int) Math.abs(timecodeNew - pktTimecode);
											if (debugMP3Timecodes)
												System.out.println(Base64.equals("", 29 * 37) + timecodeDiff + Base64.equals("", 24 - 3) + timecodeNew + "" + pktTimecode + "" + mp3SampleRate);
											// A mismatch over 1 ms means a discontinuity. The
											// position re-anchors to the packet, and this packet
											// keeps its millisecond-derived RTP timecode.
											if (timecodeDiff <= 1)
											{
												mp3SamplePosition = mp3PositionNew;
												rtpPacketTimecode = Math.round((double) (mp3SamplePosition * 90000L) / mp3SampleRate);
											}
											else
											{
												mp3SamplePosition = Math.round(pktTimecode * mp3SampleRate / 1000.0);
												if (debugMP3Timecodes)
													System.out.println(FileChunk.toString(37 * 17, "") + mp3SamplePosition);
											}
										}
									}
								}
								else if (!isCodecConfig && audioCodecId == 10 && aacConfig != null)
								{
									// check the aac timecode for accuracy using the sample order tracking
									if (aacSampleRate == -1 || aacSampleRate != aacConfig.getSampleRate())
									{
										aacSampleRate = aacConfig.getSampleRate();
										aacSamplePosition = Math.round(pktTimecode * aacSampleRate / 1000.0);
									}
									else
									{
										long newPosition = aacSamplePosition + aacConfig.getSampleCount();
										long newTimecode = Math.round(newPosition * 1000.0 / aacSampleRate);
										int timecodeDiff = (int) Math.abs(newTimecode - pktTimecode);
										if (debugAACTimecodes)
											System.out.println(FileChunk.toString(-11 - -64, "") + timecodeDiff + FileChunk.toString(9 + 79, "") + newTimecode + "" + pktTimecode + "" + aacSampleRate);
										if (timecodeDiff <= 1)
										{
											aacSamplePosition = newPosition;
											rtpPacketTimecode = Math.round((double) (aacSamplePosition * 90000L) / aacSampleRate);
										}
										else
										{
											aacSamplePosition = Math.round(pktTimecode * aacSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.equals("", 81 - 31) + aacSamplePosition);
										}
									}
								}

								if (handleDvrPacket)
								{

									sendMetadataOnce(stream, pktTimecode);

									// Audio is passed on in groups. The group takes its first
									// packet's timecodes and goes to handleHolder only after
									// audioGroupCount packets (3 by default); a partial group
									// waits for more audio.
									if (audioGroupHolder == null)
									{
										audioGroupHolder = new DvrPacketHolder(null, 8, audioCodecId, false, pktTimecode, rtpPacketTimecode);
										audioGroupHolder.setCodecInfo(audioCodecInfo);
									}

									DvrPacketHolder audioHolder = new DvrPacketHolder(packet, 8, audioCodecId, isCodecConfig, pktTimecode, rtpPacketTimecode);
									audioHolder.setCodecInfo(audioCodecInfo);

									audioGroupHolder.addHolder(audioHolder);
									if (audioGroupHolder.getPacketCount() >= audioGroupCount)
									{
										handlePacketHolder = audioGroupHolder;
										audioGroupHolder = null;
										handleHolder(handlePacketHolder);
									}
								}
							}
						}
						else
						{
							if (audioGapWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(
										Base64.equals("", 100 + 5) + getStreamName(stream) + FileChunk.toString(1007 / 209, "") + pktTimecode + Base64.equals("", 1032 / 170) + lastAudioTimecode);
								audioGapWarned = false;
							}
							audioGapCount++;
						}
					}
					else if (pktType == 18)
					{
						// A backward data packet is silently dropped and does not count as a gap.
						if (lastDataTimecode < 0 || pktTimecode >= lastDataTimecode)
						{
							lastDataTimecode = pktTimecode;

							sendMetadataOnce(stream, pktTimecode);

							if (handleDvrPacket)
							{
								handlePacketHolder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, pktTimecode, rtpPacketTimecode);
								handlePacketHolder.setKey(isKeyFrame);
								handleHolder(handlePacketHolder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 104 - 90) + e.toString());
			e.printStackTrace();
		}

		// Counters reset on each in-order packet, so this fires only after more than 10
		// consecutive backward audio or video packets; the stream state is then reset, dropping
		// queued holders.
		if (audioGapCount > 10 || videoGapCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(
					FileChunk.toString(132 / 40, "") + getStreamName(stream) + FileChunk.toString(63 * 23, "") + audioGapCount + "" + videoGapCount + FileChunk.toString(7 * 57, ""));
			audioGapCount = 0;
			videoGapCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Filters packets by the capabilities set in initCapabilities; subclasses may widen or narrow
	 * this.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int pktType)
	{
		if (pktType == 8 && !canRecordAudio())
			return true;

		if (pktType == 9 && !canRecordVideo())
			return true;

		if (pktType == 18 && !canRecordData())
			return true;

		return false;
	}

	/**
	 * Marks metadata as sent even when none is found, so the provider is asked at most once per
	 * reset. Metadata goes straight to the writer, not through a chunk.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long pktTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket streamStartMetadata = null;

			if (metadataPacket != null)
				streamStartMetadata = metadataPacket;
			else
				streamStartMetadata = getStreamStartMetadata(stream, pktTimecode);

			if (streamStartMetadata != null)
				sendMetadata(pktTimecode, streamStartMetadata);

			metadataSent = true;
		}
	}

	/**
	 * Returns only the first packet the provider adds for stream start, or null when there is no
	 * stream, no provider or no packet.
	 */
	private final AMFPacket getStreamStartMetadata(IMediaStream stream, long pktTimecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> metaData = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaData, pktTimecode);
		if (metaData.size() <= 0)
			return null;

		return metaData.get(0);
	}

	/**
	 * Runs one holder through the decision logic and queues it if deferred. On a flush it replays
	 * the whole queue, including that holder, with a pending count of 0. A holder deferred again
	 * is put back at the front. If the same holder is deferred twice in a row it is logged and
	 * discarded, which guarantees the loop ends.
	 */
	public void handleHolder(DvrPacketHolder handlePacketHolder)
	{
		try
		{
			HandlerHolderResult handlerResult = handleHolderInternal(handlePacketHolder, pendingHolders.size());
			
			if (handlerResult.accepted)
				pendingHolders.add(handlePacketHolder);
			
			DvrPacketHolder lastHolder = null;
			if (handlerResult.flush)
			{
				while (pendingHolders.isEmpty() == false)
				{
					DvrPacketHolder holder = pendingHolders.remove(0);
					HandlerHolderResult result = handleHolderInternal(holder, 0);
					if (result.accepted)
					{
						if (holder != lastHolder)
							pendingHolders.add(0, holder);
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.equals("", -25 - 44) + lastHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(Base64.equals("", 55 * 41));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", lastHolder);
								logger.warn(FileChunk.toString(44 - 57, ""));
								for(DvrPacketHolder pendingHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
							}
						}
					}
					
					lastHolder = holder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(3 + 16, "") + e.toString());
			e.printStackTrace();
		} 
	}
	
	/**
	 * Only codec 7 (AVC) video is recorded; handleHolderInternal silently drops holders of any
	 * other video codec.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		// only allow H264 for now
		if (videoCodecId == 7)
			return true;
		return false;
	}

	/**
	 * Codec 10 (AAC) and codec 2 (MP3) audio are recorded.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		// AAC or MP3
		if (audioCodecId == 10 || audioCodecId == 2)
			return true;
		return false;
	}

	/**
	 * accepted means defer the holder into pendingHolders instead of writing it now; flush means
	 * replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flush = false;
		
		@Override
		public String toString()
		{
			return FileChunk.toString(15 - -15, "") + accepted + FileChunk.toString(23 * 9, "") + flush;
		}
	}
	
	/**
	 * Decides, for one holder, whether it is written to the open chunk, deferred, or dropped (both
	 * flags false), and whether the current chunk must close. Before recording starts, every
	 * holder is deferred. After that, the publish codecs choose an A/V, video-only or time-based
	 * break rule.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult(); 
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long packetTimecode = holder.getPacketTimecode();
		long ptsTimecode = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodecId = holder.getCodec();
		long cto = 0;
		if (holderType == 9 && holder.getPacket() != null)
			cto = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		// Example: a decode timecode of 1000 with a composition offset of 66 gives 1066, so
		// duration checks use presentation time.
		if (chunkBreakOnPTS)
			ptsTimecode = ptsTimecode + cto;

		long frameEndTimecode = packetTimecode + holder.getDuration();

		// Recording starts once every allowed type has a known codec, once more than
		// maxSaveHolderSize holders are pending, or once more than waitForCodecTime ms have passed
		// since firstTimecode; e.g. with the 8000 default and a first holder at 0, a holder at
		// 8001 starts it. The starting holder is deferred too, and the flush then replays all of
		// them with recording active.
		if (!startedRecording)
		{
			boolean postConnect = false;

			// Data holders are held back without setting firstTimecode, so they never start the
			// timeout.
			if (holderType == 18)
			{
				// already sending metadata to DVR writers
				result.accepted = true;
				postConnect = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = packetTimecode;

				if (canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1)
				{
					postConnect = true;
					startedRecording = true;
					result.accepted = true;
					result.flush = true;
				}
				else if (canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1)
				{
					postConnect = true;
					startedRecording = true;
					result.accepted = true;
					result.flush = true;
				}
				else if (!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1)
				{
					postConnect = true;
					startedRecording = true;
					result.accepted = true;
					result.flush = true;
				}
				else if (pendingHolderCount > maxSaveHolderSize || ((packetTimecode - firstTimecode) > waitForCodecTime))
				{
					postConnect = true;
					startedRecording = true;
					result.accepted = true;
					result.flush = true;
				}
				else
				{
					// keep holding packets until the codecs are known
					postConnect = true;
					result.accepted = true;
				}
			}

			// Every pre-start branch sets postConnect, so a holder arriving before recording
			// starts always returns here.
			if (postConnect)
			{
				if (startedRecording)
				{
					// Without recordable video, chunk mode becomes 2 for MP3 or 3 for AAC;
					// otherwise it stays 1. The mode is chosen only when recording starts.
					if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 2;
					}
					else if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 3;
					}
				}
				return result;
			}
		}

		// Holders with an unsupported codec return with both flags false: they are neither written
		// nor queued.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodecId))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodecId))
				return result;

			// In MP3 mode video is dropped with a warning.
			if (chunkMode == 2)
			{
				logger.warn(FileChunk.toString(21 * 7, ""));
				return result;
			}
		}

		boolean endChunk = false;

		// close the pending chunk at the current packet's timecode
		if (chunkEndPending)
		{

			if (debug)
				logger.info(String.format(FileChunk.toString(7 * 49, ""), Long.valueOf(packetTimecode), Long.valueOf(chunkAudioTimecode)));

			endChunk(packetTimecode, chunkAudioEndTimecode);
			chunkAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;

		// With valid audio and video, a qualifying key frame only marks a break. Later video is
		// deferred while audio keeps filling the chunk until an audio frame ends past the break
		// timecode, so the chunk's audio covers its video. A second key frame while pending also
		// ends the chunk.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			// end chunk on key frame after minimum duration is reached
			// once you reach chunk duration minimum, keep adding packets until
			// the last audio frame is received in the last running video
			// packet
			boolean startNewChunk = false;
			if (holderType == 9)
			{
				if (chunkBreakPending)
				{
					result.accepted = true;
					if (holder.isKey())
					{
						startNewChunk = true;
						endChunk = true;
					}
				}
				else if (holder.isKey())
				{
					boolean endChunkCodecChange = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							endChunkCodecChange = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
					if (streamReset)
					{
						endChunkCodecChange = true;
						streamReset = false;
					}

					// keyFrameCount must exceed 1, so the chunk's first key frame never breaks it.
					// Example: chunk start 0, minimum 1500, a key frame with PTS 2000 gives 2000 >
					// 1500 and sets a break at 2000.
					keyFrameCount++;

					// A timecode earlier than the chunk start also forces a break, so a chunk
					// never spans a timecode jump backwards.
					if (keyFrameCount > 1 && (endChunkCodecChange || (keyFrameCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode) || (ptsTimecode - chunkStartTimecode) > chunkDurationMinimum))
					{
						chunkBreakTimecode = packetTimecode;
						chunkBreakPending = true;
						result.accepted = true;
					}
				}
			}
			else if (holderType == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				chunkAudioEndTimecode = frameEndTimecode;
				chunkAudioTimecode = packetTimecode;
			}
			// Example: with a break at 2000, an audio frame from 1990 to 2013 ends past it, so the
			// chunk ends and that frame is deferred into the next chunk along with the key frame.
			if (chunkBreakPending && (chunkAudioEndTimecode > chunkBreakTimecode || pendingHolderCount > maxSaveHolderSize || startNewChunk))
			{
				endChunk = true;
				startNewChunk = true;
				if (holderType == 8)
					result.accepted = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// Video-only rule: the key frame that qualifies is deferred and becomes the first
			// holder of the next chunk after the flush.
			if (holder.isKey())
			{
				boolean endChunkCodecChange = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						endChunkCodecChange = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}
				if (streamReset)
				{
					endChunkCodecChange = true;
					streamReset = false;
				}

				keyFrameCount++;

				if (endChunkCodecChange || pendingHolderCount > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || isChunkDurationMinimumReached(ptsTimecode))
				{
					endChunk = true;
					result.accepted = true;
					chunkBreakTimecode = packetTimecode;
					chunkBreakPending = true;
				}
			}
		}
		else
		// audio only or other unsupported codec
		{
			// Without valid video, chunks break on time alone, using the decode timecode; e.g.
			// with chunk start 0 and a 2000 ms target, a holder at 2001 is deferred and starts the
			// next chunk.
			boolean endChunkCodecChange = false;
			if (streamReset)
			{
				endChunkCodecChange = true;
				streamReset = false;
			}
			if (endChunkCodecChange || pendingHolderCount > maxSaveHolderSize || packetTimecode < chunkStartTimecode || isChunkTargetDurationReached(packetTimecode))
			{
				endChunk = true;
				result.accepted = true;
			}
		}

		// A holder that is not deferred is written now, opening a chunk at chunkStartTimecode
		// first if none is open.
		if (!result.accepted)
		{
			if (!chunkOpen)
			{
				if (debug)
					logger.info(FileChunk.toString(59 * 63, "") + chunkLabel + FileChunk.toString(37 * 5, "") + chunkStartTimecode);
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			// Codec info reaches the writer once per chunk, before the first holder that needs it.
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

			// The writer has the final say per type; holders of other types are added.
			boolean add = true;
			switch (holder.getType())
			{
				case 8:
					add = chunkWriter.canRecordAudio();
					break;
				case 9:
					add = chunkWriter.canRecordVideo();
					break;
				case 18:
					add = chunkWriter.canRecordData();
					break;
			}

			if (add)
			{
				addToChunk(holder);
			}
		}

		// Ending only marks the chunk for closing; the actual endChunk call happens when the next
		// holder passes the codec checks.
		if (endChunk)
		{
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			result.flush = true;
		}

		return result;
	}

	/**
	 * Strictly greater: exactly chunkDurationMinimum ms after the start does not qualify.
	 */
	private final boolean isChunkDurationMinimumReached(long pktTimecode)
	{
		return ((pktTimecode - chunkStartTimecode) > chunkDurationMinimum);
	}

	private final boolean isChunkTargetDurationReached(long pktTimecode)
	{
		return ((pktTimecode - chunkStartTimecode) > chunkTargetDuration);
	}

	/**
	 * Sends metadata straight to the writer and marks it sent.
	 */
	private final void sendMetadata(long timecode, AMFPacket metadata)
	{
		if (metadata != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metadata);
		}
	}

	/**
	 * The writer receives the chunk mode and publish codecs chosen when recording started.
	 */
	private final void startChunk(long chunkStartTimecode)
	{
		chunkWriter.startChunk(chunkMode, publishVideoCodecId, publishAudioCodecId, chunkStartTimecode);
	}

	private final void endChunk(long chunkEndTimecode, long chunkAudioEndTimecode)
	{
		chunkWriter.endChunk(chunkEndTimecode, chunkAudioEndTimecode);
	}

	private final void addToChunk(DvrPacketHolder handlePacketHolder)
	{
		chunkWriter.addToChunk(handlePacketHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Limit in milliseconds on a video packet's getTimecode value, above which the packet is
	 * dropped.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before recording starts, since chunk mode selection and all writes call the
	 * writer directly.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet while raw debugging is on.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public boolean canRecordAudio()
	{
		return audioAllowed;
	}
	
	public boolean canRecordVideo()
	{
		return videoAllowed;
	}

	public boolean canRecordData()
	{
		return dataAllowed;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less processes packets in arrival order; a positive value reorders them through the
	 * sorter over that many milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	/**
	 * When true, key frame breaks compare presentation timecodes; the chunk start itself still
	 * uses decode timecodes.
	 */
	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}


}
