/*
 * Builds segment playlists and media segments for DVR playback, turning stored DVR manifest
 * entries and chunks into playlist text and transport-stream or audio-only chunks. The playlist
 * path runs from getAbsolutePlaylist or getMultibitrateAbsolutePlaylist through getEntries and
 * dvrEntriesToShiftedEntries to buildPlaylistEntries. The segment path runs through
 * convertDvrChunks, which parses both chunks into packets, sorts them by time and smooths audio
 * timestamps. It groups audio into holders and sends each holder through emitPacketHolder,
 * tsPacketizer and queueTSHolder. The packetizer, encryptor and pending holder are instance fields
 * that carry state between these calls during one conversion.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = Base64.equals("", -17 - -26);

	/**
	 * Keeps video codec configuration between calls, because emitPacketHolder feeds config packets
	 * to it and later video packets are packetized with it.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Reset and, when encryption info applies, rebuilt at the start of each convertDvrChunks call;
	 * null means queued blocks are written unencrypted.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * One-slot delay queue: a block is written only when the next one arrives, so the encryptor
	 * can be told which block is the last.
	 */
	private CupertinoTSHolder pendingHolder = null;
	
	public DvrPlayerAdapterCupertino()
	{
		super();
		
	}
	
	/**
	 * Converts the request to the DVR time scale with the manifest's time map and fetches the
	 * matching entries. It returns null for a null store, no entries, or any exception. It differs
	 * from getMultibitrateAbsolutePlaylist only in passing true to getEntries.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest,DvrMbrPlaylistAlignment mbrAlignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(561 / 93, ""), logPrefix, streamStore == null ? null : streamStore.getContextStr(), playlistRequest));

		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 11 + 28), logPrefix, streamStore));
			return null;
		}
		
		// Runs before the try block, so a failure in the time map conversion is not caught here.
		DvrPlaylistRequest convertedRequest =  DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(streamStore, convertedRequest, true);			
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(appContext, streamStore, entries, convertedRequest,mbrAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(49 - -21, ""), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same flow as the single-bitrate variant, but calls getEntries with false; both finish in the
	 * entry-list overload of getAbsolutePlaylist.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest,DvrMbrPlaylistAlignment mbrAlignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals("", 780 / 233), logPrefix, streamStore == null ? null : streamStore.getContextStr(), playlistRequest));

		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 48 + 46), logPrefix, streamStore));
			return null;
		}
			
		DvrPlaylistRequest convertedRequest =  DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(streamStore, convertedRequest,false);			
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(appContext, streamStore, entries, convertedRequest,mbrAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", -54 - 49), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Assembles the full playlist text from the manifest entries and returns it encoded with the
	 * platform default charset. On an empty list, or any exception, it returns null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry mbrAlignEntry = null;
			
			if (entries==null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(95 + 105, ""), logPrefix));
				return null;
			}
			
			// The playlist is treated as live only when both the request and the store say live;
			// with a null store, the request alone decides.
			boolean isVirtualPlaylist = playlistRequest.isLiveRequest();
			if(streamStore != null)
			{
				isVirtualPlaylist = isVirtualPlaylist && streamStore.isLive();

				// Alignment data is looked up by stream name, so rendition playlists built against
				// the same alignment can share segment numbering and timing.
				if(mbrAlignment != null)
					mbrAlignEntry = mbrAlignment.get(streamStore.getStreamName());
			}
			
			// The rest of the method works on the shifted entries, whose start, stop and index may
			// differ from the raw manifest values once alignment applies.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(streamStore, entries, playlistRequest, mbrAlignEntry);
		
			int firstIndex = 0;
			// If the shifted list is empty, get(0) throws and the catch below returns null.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			if (firstEntry != null)
				firstIndex = (int) firstEntry.index;
	
			// The computed whole-second target duration is appended after the two fixed header
			// lines.
			int maxSeconds = getMaxDurationSeconds(shiftedEntries);
	
			StringBuffer sb = new StringBuffer();
			
			sb.append(FileChunk.toString(15 * 17, ""));
			sb.append(FileChunk.toString(921 / 164, ""));

			sb.append(FileChunk.toString(27 * 49, "") + maxSeconds + "\n");		
			sb.append(Base64.equals("", -24 - -49) + firstIndex + "\n");
			
			// This extra line is added only when the playlist is not live.
			if (!isVirtualPlaylist)
				sb.append(Base64.equals("", 40 + 53));
			
			sb.append(buildPlaylistEntries(appContext, streamStore, shiftedEntries, mbrAlignEntry));
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(713 / 151, "") + sb);
			
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(875 / 202, ""), logPrefix), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the longest entry duration, divided by 1000 and rounded with an added 0.5, or 2 when
	 * the list is empty. For example, 5400 gives round(5.9) = 6, while exactly 6000 gives
	 * round(6.5) = 7.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> chunks)
	{
		if (!chunks.isEmpty())
		{
			long maxDuration = 0;
			for (DvrMbrShiftedEntry entry : chunks)
			{
				long duration = entry.stop - entry.start;
				if (duration > maxDuration)
					maxDuration = duration;
			}

			return (int) Math.round(((double)maxDuration) / 1000.0 + 0.5);
		}

		return 2;
	}

	/**
	 * Converts one holder into a TS holder and queues it. An audio group (type 8) is packed by
	 * streamMode into MP3, AAC or TS bytes. A single video packet (type 9) becomes TS bytes unless
	 * it is codec config, which only updates tsPacketizer. Type 18 is dropped.
	 */
	private final void emitPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder pHolder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;
		
		if (pHolder.getType() == 8)
		{
			byte[] audioBlock = null;
			
			if (streamMode == 2)
				audioBlock = tsPacketizer.audioPacketsToMP3(pHolder.getHolders());
			else if (streamMode == 3)
				audioBlock = tsPacketizer.audioPacketsToAAC(pHolder.getHolders());
			else
			{
				List<CupertinoPacketHolder> audioHolders = pHolder.getHolders();
				audioBlock = tsPacketizer.audioPacketsToTS(audioHolders);
			}
			
			if (audioBlock != null)
			{
				// Both timecodes are copied from the group's first packet, set when
				// convertDvrChunks created the group.
				tsHolder = new CupertinoTSHolder(8, pHolder.getCodec(), audioBlock, 0, audioBlock.length, pHolder.getTimecode(), pHolder.getTimecode90());
				// The source data length is kept so the chunk's data size counts payload bytes,
				// not packetized bytes.
				tsHolder.setDataLen(pHolder.getDataLen());
			}
			queueTSHolder(chunk, tsHolder, false);
		}
		else if (pHolder.getType() == 9)
		{
			if (pHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(pHolder.getPacket());
			else
			{
				byte[] videoBlock = tsPacketizer.videoPacketToTS(pHolder);
				if (videoBlock != null)
				{
					tsHolder = new CupertinoTSHolder(9, pHolder.getCodec(), videoBlock, 0, videoBlock.length, pHolder.getTimecode(), pHolder.getTimecode90());
					tsHolder.setDataLen(pHolder.getDataLen());
					// Carried into addHolderToChunk to count keyframes in the chunk.
					tsHolder.setKey(pHolder.isKey());
				}
				queueTSHolder(chunk, tsHolder, false);
			}
		}
		else if (pHolder.getType() == 18)
		{
			// data packets are not written to the chunk
		}
		
	}
	
	/**
	 * Writes, for each shifted entry, an optional key line, a duration line and a segment line
	 * formatted with the entry's index.
	 */
	private final String buildPlaylistEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry alignEntry)
	{
		StringBuffer sb = new StringBuffer();		
		String prevEncUrl = "";

		int size = entries.size();
		// Looked up once per playlist; when null, no entry gets a key line.
		DvrBaseEncryptionInfoDelegate encProvider = getChunkEncryptionDelegate(streamStore);			
				
		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				DvrMbrShiftedEntry entry = entries.get(i);

				DvrManifestEntry manifestEntry = entry.entry;

				long durationMillis = entry.stop - entry.start;

				String encUrl = null;				
				long index = manifestEntry.getIndex();
				if(encProvider != null)
				{
					if(manifestEntry instanceof DvrManifestChunkEntry)
					{
						// Only chunk entries are asked for encryption info; other entry types are
						// never encrypted in the playlist.
						IDvrEncryptionInfo encInfo = encProvider.getEncryptionInfo(1, (int)index, manifestEntry, appContext, streamStore);
						// Info of any other type is logged and ignored, so that segment is listed
						// without a key change.
						if(encInfo != null && !(encInfo instanceof CupertinoEncInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(104 + 75, ""), logPrefix, encInfo));
							encInfo = null;
						}
						if(encInfo != null)
							encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					}
				}
				
				// A key line is written only when the URL is non-empty and differs, ignoring case,
				// from the last one written. A run of segments sharing a key therefore gets one
				// line, and the first non-empty URL always counts because prevEncUrl starts empty.
				// A segment without a URL leaves prevEncUrl unchanged.
				if (encUrl != null && encUrl.length()>0 && !prevEncUrl.equalsIgnoreCase(encUrl))
				{
					String tmpKeyEntry = FileChunk.toString(535 / 157, "").replace("", Base64.equals("", 208 / 45));

					String ivData = "";
					if (encUrl.indexOf("") >= 0)
						ivData = "";
					tmpKeyEntry = tmpKeyEntry.replace(FileChunk.toString(46 - 30, ""),encUrl + ivData + Base64.equals("", 7 + 49));
					sb.append(tmpKeyEntry + "\n");
					prevEncUrl = encUrl;
				}

				// Duration uses the shifted entry's stop minus start, converted by the shared
				// utility.
				sb.append(Base64.equals("", 978 / 253) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMillis) + "" + "\n");
				sb.append(String.format(Base64.equals("", 505 / 92), entry.index, FileChunk.toString(31 * 19, ""))).append("\n");
			}
		}
		
		return sb.toString();
	}

	/**
	 * Converts the video and audio DVR chunks of one segment into a Cupertino chunk
	 */

	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long streamTimecodeOffset)
	{
		try
		{
			// Each side needs both its manifest entry and its chunk; a lone half of a pair counts
			// as absent.
			boolean hasVideo = videoManifestEntry!=null && videoChunk!=null;
			boolean hasAudio = audioManifestEntry!=null && audioChunk!=null;
			if(!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 41 * 47), logPrefix));
				return null;
			}
			
			// Number of audio packets grouped into one emitted holder, 3 unless the store's
			// properties override it. A value of 0 or below never matches the group size, so all
			// audio ends up in one group.
			int maxAudioHolders = 3;
			if(streamStore != null)
				maxAudioHolders = streamStore.getProperties().getPropertyInt(Base64.equals("", 41 * 11), maxAudioHolders);

			long startTimecode = 0;
			long stopTimecode = 0;
			int index = 0;

			// Timing and segment index come from the video entry when present, otherwise from the
			// audio entry.
			if(hasVideo)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
				index = videoManifestEntry.getIndex();
			}
			else
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
				index = audioManifestEntry.getIndex();
			}

			// The same offset is passed to the packet parser below, so packet timecodes and chunk
			// bounds stay in one time base; the duration is unchanged by it.
			startTimecode = startTimecode + streamTimecodeOffset;
			stopTimecode = stopTimecode + streamTimecodeOffset;

			MediaCodecInfoAudio mediaCodecInfoAudio = null;
			MediaCodecInfoVideo mediaCodecInfoVideo = null;
			
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSamplesPerSec = -1;
			
			if(hasAudio)
			{
				// Codec ids 10 and 7 are defaults used when the chunk carries no media info;
				// sample rate and frame size stay -1 until found.
				audioCodecId = 10;
				mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
				if (mediaCodecInfoAudio != null)
				{
					audioCodecId = mediaCodecInfoAudio.getCodecId();
					audioSamplesPerSec = mediaCodecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
				}
			}

			if(hasVideo)
			{
				videoCodecId = 7;
				mediaCodecInfoVideo = videoChunk.getMediaInfoVideo();
				if (mediaCodecInfoVideo != null)
					videoCodecId = mediaCodecInfoVideo.getCodecId();
			}

			// stream mode 1: TS, 2: MP3, 3: AAC
			int streamMode = -1;
			if(hasVideo)
				streamMode = 1;
			else if(audioCodecId == 2)
				streamMode = 2;
			else
				streamMode = 3;
			
			// Converts milliseconds to 90 kHz ticks, e.g. 2000 ms becomes 180000.
			long startTimecode90 = startTimecode * 90;

			encryptor = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			
			DvrBaseEncryptionInfoDelegate encProvider = getChunkEncryptionDelegate(streamStore);
			if(encProvider != null)
			{
				IDvrEncryptionInfo encInfo = null;
				if(hasVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encProvider.getEncryptionInfo(1,index, videoManifestEntry, appContext, streamStore);
				else if(hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encProvider.getEncryptionInfo(1,index, audioManifestEntry, appContext, streamStore);
				if(encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals("", 43 * 29), logPrefix, encInfo));
					encInfo = null;
				}
				// The encryptor is keyed with the segment index, and the URL and repeater bytes
				// are stored on the chunk for later use.
				if(encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo)encInfo, index);
					
					encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)encInfo).getEncRepeaterBytes();
				}
			}
			
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(index);
			chunk.setStartTimecode(startTimecode);
			chunk.setCacheable(false);
			
			chunk.setEncUrl(encUrl);
			chunk.setEncRepeaterBytes(encRepeaterBytes);
			
			chunk.setStreamMode(streamMode);
			chunk.setDuration(stopTimecode - startTimecode);

			if(hasAudio)
				chunk.setCodecInfoAudio(mediaCodecInfoAudio);
			if(hasVideo)
				chunk.setCodecInfoVideo(mediaCodecInfoVideo);
		
			// The header is queued first, so it becomes the chunk's first block.
			byte[] header = getPacketHeader(streamMode, videoCodecId, audioCodecId, startTimecode);
			if (header != null)
				queueTSHolder(chunk, new CupertinoTSHolder(18, -1, header, 0, header.length, startTimecode, startTimecode * 90), false);

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk, streamTimecodeOffset);

			long ptsDtsTimecode90Gap = 0;
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk, streamTimecodeOffset);
				UUIDDvrHeaderData uuidDvrHeaderData = parser.extractHeaderInfo(audioChunk);
				if(uuidDvrHeaderData != null)
				{
					// Offset between the stored 90 kHz start and the millisecond start scaled to
					// 90 kHz. For example, packetStart 1000 and packetStart90 90045 give 45. A gap
					// larger than 180 ticks (2 ms) is discarded.
					ptsDtsTimecode90Gap = uuidDvrHeaderData.packetStart90 - (uuidDvrHeaderData.packetStart * 90);
					if(Math.abs(ptsDtsTimecode90Gap) > 180)
						ptsDtsTimecode90Gap = 0;
				}
			}
			
			if (hasAudio && audioPackets != null)
			{
				// Falls back to parsing the first audio packet. For MP3 this is the same packet
				// that is removed from the list just below.
				if(audioSamplesPerSec == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio mediaInfoAudio = extractAudioInfoFromPacket(audioCodecId,audioPackets.get(0));
					if(mediaInfoAudio != null)
					{
						audioSamplesPerSec = mediaInfoAudio.getAudioSampleFrequency();
						audioSamplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				if(audioCodecId == 2)
				{
					// the first MP3 packet is dropped
					AMFPacket firstMp3Packet = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}
			if (videoPackets != null  && !videoPackets.isEmpty())
			{
				packets.addAll(videoPackets);
			}
			
			// Audio is added before video, and Collections.sort is stable, so packets with equal
			// timecodes keep audio first.
			Collections.sort(packets, new PacketTimeComparator());
			CupertinoPacketHolder pHolder = null; 
			int audioCount = 0;
			int lastSampleFrequency = -1;
			long timecode90LastSample = 0;
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				CupertinoPacketHolder holder = packetToHolder(packet);
				// Writes the holder's timecode back to the packet, which is the packet's own
				// absolute timecode.
				packet.setAbsTimecode(holder.getTimecode());				
				// Audio packets are handled only once sample rate and frame size are known;
				// otherwise neither branch matches and audio is silently left out of the chunk.
				if (type == 8 &&  audioSamplesPerSec>0 && audioSamplesPerFrame>0)
				{
					long timecode = holder.getTimecode();
					long timecode90 = timecode * 90 + ptsDtsTimecode90Gap;

					// For MP3 and AAC, timestamps are rebuilt from a running sample count so
					// frames sit exactly one frame apart. Because audioSamplesPerSec does not
					// change inside this loop, only the first audio packet takes the reset branch.
					if(audioCodecId == 2 || audioCodecId == 10)
					{
						if(lastSampleFrequency == -1 || lastSampleFrequency!=audioSamplesPerSec)
						{
							lastSampleFrequency = audioSamplesPerSec;
							timecode90LastSample = Math.round((timecode90 * lastSampleFrequency) / 90000.0);
						}
						else
						{
							long timecode90NewSample = timecode90;

							timecode90LastSample += audioSamplesPerFrame;
							// Drift in ms between the sample-count time and the packet time. At
							// 48000 Hz, 1024 samples per frame and a start at 1000 ms, the count
							// goes 48000 to 49024, which is 1021.33 ms. A packet at 1021 ms drifts
							// 0, so timecode90 becomes round(49024*90000/48000) = 91920. Drift
							// over 1 ms resyncs to the packet's own time.
							int expectedTimecode = (int)Math.abs(Math.round((timecode90LastSample * 1000.0) / lastSampleFrequency) - timecode);
							if(expectedTimecode > 1)
							{
								timecode90LastSample = Math.round((timecode90NewSample * lastSampleFrequency) / 90000.0);
								timecode90 = timecode90NewSample;
							}
							else
								timecode90 = Math.round((double)(timecode90LastSample * 90000L) / lastSampleFrequency);
						}
					}

					holder.setTimecode90(timecode90);
					// A new group takes its type, codec info and timecodes from its first audio
					// packet.
					if (pHolder == null)
					{
						pHolder = new CupertinoPacketHolder();
						pHolder.setType(8);
						pHolder.setCodecInfo(mediaCodecInfoAudio);
						pHolder.setTimecode(timecode);
						pHolder.setTimecode90(timecode90);
					}

					pHolder.addHolder(holder);
					// A full group is emitted at once; any partial group left over is emitted
					// after the loop.
					if (pHolder.getHolders().size() == maxAudioHolders)
					{
						emitPacketHolder(chunk, pHolder,streamMode);
						audioCount++;
						pHolder = null;
					}
				}
				else if (type == 9)
				{
					// Video is not grouped; each packet is emitted alone with the video codec
					// info.
					holder.setCodecInfo(mediaCodecInfoVideo);					
					emitPacketHolder(chunk, holder,streamMode);
				}
			}			
			
			if (pHolder != null)
			{
				emitPacketHolder(chunk, pHolder,streamMode);
				audioCount++;
			}
			chunk.setAudioCount(audioCount);
			// Passing null forces the last pending block out with the final flag set for the
			// encryptor.
			queueTSHolder(chunk, null, true); // flushes pending holder
									
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(
						FileChunk.toString(115 + 86, ""),
						logPrefix, chunk.getCodecInfoAudio(), chunk.getCodecInfoVideo(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
			}
			
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 599 / 138), logPrefix,streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds audio codec info from one packet's bytes, for AAC (10) or MP3 (2) only. It returns
	 * null for other codecs, packets that are too short, or bytes that do not decode.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaInfoAudio = null;
		
		if(audioCodecId == 10)
		{
			AACFrame frame = null;
			// AAC config is read from offset 2 and needs at least 4 bytes. The stored config is
			// everything after those first 2 bytes.
			if (packet.getSize() >= 4)
				frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if (frame != null)
			{
				byte[] codecConfig = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.setCodecId(10);
				mediaInfoAudio.setAudioObjectType(frame.getProfileObjectType());
				mediaInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
				mediaInfoAudio.setAudioChannels(frame.getChannels());
				mediaInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
				mediaInfoAudio.setCodecConfig(codecConfig);
			}
		}
		else if(audioCodecId == 2)
		{
			// start at offset 1 for packet data
			if(packet.getSize() >= 5)
			{
				byte[] header = new byte[4];
				MP3HeaderData mp3Info = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, header, 0, 4);
				// A zero return means no valid MP3 frame header was found in the 4 copied bytes,
				// and null is returned.
				int val = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Info);
				if(val != 0)
				{
					MP3BufferedDecoder.decodeHeader(val, 0, mp3Info);
					int numChannels = 2;
					// In the MPEG audio header, mode 3 is single channel; every other mode is
					// recorded as 2 channels.
					switch (mp3Info.h_mode)
					{
						case 0:
							numChannels = 2;
							break;
						case 1:
							numChannels = 2;
							break;
						case 2:
							numChannels = 2;
							break;
						case 3:
							numChannels = 1;
							break;
					}
					mediaInfoAudio = new MediaCodecInfoAudio();
					mediaInfoAudio.setCodecId(2);
					mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Info.h_layer));
					mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Info));
					mediaInfoAudio.setAudioChannels(numChannels);
					mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Info));
				}
			}
		}
		
		return mediaInfoAudio;
	}
	
	/**
	 * Wraps a packet with its type, codec, config flag and timecodes. The 90 kHz value is the
	 * millisecond timecode times 90, which convertDvrChunks may later replace for audio.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int type = packet.getType();
		int codec = 0;
		
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, isCodecConfig, timecode, timecode * 90);

		if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return holder;
	}
	
	/**
	 * Returns the TS header for mode 1 and the audio tag header for modes 2 and 3. Any other mode
	 * gets null, and then no header block is queued.
	 */
	private final byte[] getPacketHeader(int streamMode, int videoCodecId, int audioCodecId, long startTimecode)
	{
		byte[] header = null;
		if (streamMode == 1)
			header = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);
		else if (streamMode == 3 || streamMode == 2)
			header = tsPacketizer.getAudioID3TagHeader(startTimecode * 90);
		return header;
	}

	/**
	 * Writes the previously queued holder, encrypting it first when an encryptor is set, then
	 * holds the new one. The final flag is true only when the new holder is null. That happens on
	 * the end-of-chunk flush, and also when emitPacketHolder passes a null block.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder, boolean lastHolder)
	{
		if (pendingHolder != null)
		{
			if(encryptor != null)
			{
				byte[] encBlock = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				
				// The encrypted result replaces the block with offset 0; if encryption returns
				// null, the original bytes are written.
				encBlock = encryptor.encryptChunk(encBlock, offset, len, holder == null ? true : false);
				if(encBlock != null)
				{
					pendingHolder.setBlock(encBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(encBlock.length);
				}
			}
			addHolderToChunk(chunk, pendingHolder);
			pendingHolder = null;
		}
			
		pendingHolder = holder;
	}

	/**
	 * Updates per-type counts and appends the block. Type 18 header blocks are appended without
	 * counting. Data size grows by the holder's dataLen, not its block length.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder)
	{		
		if (chunk != null)
		{
			byte[] block = holder.getBlock();
			switch (holder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				case 18:
					break;
			}
			
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Orders packets by absolute timecode ascending. It compares the sign of the long difference
	 * instead of casting it to int, so large gaps cannot overflow into the wrong sign.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket o1, AMFPacket o2)
		{
			long diff = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			return 0;
		}
	}
}
