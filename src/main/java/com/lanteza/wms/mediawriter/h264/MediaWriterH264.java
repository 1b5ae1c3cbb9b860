/*
 * Writes FLV-style audio, video and data packets into an MP4/QuickTime file, one batch per call,
 * keeping its per-recording state in fields between calls. A call with newFile set prepares the
 * target file: the old file is deleted, versioned or loaded for append. The first audio and video
 * packets of the recording set up the codec details of each track. Each packet is then interleaved
 * by time, re-based to the recording's start and added to its track. A call with finalizeFile set
 * flushes the buffered data, writes the movie atom, removes the temporary side file and notifies
 * the application once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{

	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Holds metadata entries added through putMetaData or replaced by setExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing file that is not appended to is versioned instead of deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each pending flag stays true until that track's codec or data configuration has been set up
	 * from a batch with a usable first packet.
	 */
	private boolean audioCodecPending = true;
	private boolean videoCodecPending = true;
	private boolean dataTrackPending = true;
	/**
	 * Each first-packet flag forces the first sample of that track to time zero, or, for data,
	 * triggers the leading info sample.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;

	private int audioCodecType = -1;
	private int videoCodecType = -1;

	/**
	 * Bytes skipped at the start of each video payload before the sample body; this becomes 5 for
	 * H.264, covering the FLV tag byte, the packet-type byte and the 3-byte composition time.
	 */
	private int videoNalLengthSize = 1;
	/**
	 * Bytes skipped at the start of each audio payload; this is 1 for MP3 and becomes 2 for AAC,
	 * which adds a packet-type byte.
	 */
	private int audioHeaderSize = 1;
	private int unusedCount = 1;
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Interleave state passed to FLVUtils.interleavePackets on every call, so packet ordering
	 * carries across batches.
	 */
	private long[] interleaveTimes = new long[3];

	/**
	 * True means the warning for an unsupported codec has not been logged yet, so each warning is
	 * logged only once.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	/**
	 * When set, video is dropped until the first key frame, and skipLeadingFrames also holds back
	 * audio until then.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipLeadingFrames = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet; later timecodes are stored relative to it.
	 */
	private long baseTimecode = 0L;
	private boolean baseTimecodeSet = false;

	private double unusedValue = 0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	
	private boolean debugEnabled = false;
	/**
	 * Length of the existing recording when appending; it is added to cue-point times so they line
	 * up after the earlier content.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read, so they are read once, on the first write.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 104 - 27));
	}


	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", -46 - -53) + describeClient() + Base64.equals("", 55 * 29) + mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}

	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 1043 / 151) + describeClient() + Base64.equals("", 5 * 47) + stream);
	}

	/**
	 * Writes the batch and then clears every input list, so the caller's lists are consumed;
	 * extraPackets may be null.
	 */
	public void writePackets(List  audioData, List  videoData, List  dataPackets, List  audioTimecodes, List  videoTimecodes, List  dataTimecodes, List extraPackets, boolean newFile, boolean finalizeFile)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(84 + 110, "") + describeClient() + FileChunk.toString(17 * 3, "") + newFile + FileChunk.toString(21 * 21, "") + newFile);

		writePacketsInternal(audioData,videoData,dataPackets,audioTimecodes,videoTimecodes,dataTimecodes,extraPackets,newFile,finalizeFile);


		audioData.clear();
		videoData.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}
 
	/**
	 * Returns the stream's client ID as text, or a fixed default when there is no stream or
	 * client.
	 */
	private final String describeClient()
	{
		String clientStr = Base64.equals("", 70 + 45);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				clientStr = client.getClientId() + "";
			}
		}
		return clientStr;
	}
	
	/**
	 * The order of the steps matters: the file is prepared, codec details are set from the batch's
	 * first packets, then samples are written, and on finalizeFile the movie atom is written last.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public void writePacketsInternal(List <ByteBuffer> audioData, List <ByteBuffer> videoData, List <ByteBuffer> dataPackets, List  <Long> audioTimecodes, List  <Long> videoTimecodes, List  <Long> dataTimecodes, List extraPackets, boolean newFile, boolean finalizeFile)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(234 / 39, "") + describeClient() + Base64.equals("", 38 + 13) + newFile + FileChunk.toString(63 * 55, "") + newFile + Base64.equals("", 35 * 39) + stream.isAppend());
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaWriterH264.class);
		logger.debug(Base64.equals("", 12 + 97) + newFile + Base64.equals("", 8 - 58) + finalizeFile + FileChunk.toString(22 - -21, "") + audioData.size() + Base64.equals("", 35 * 41) + videoData.size() + FileChunk.toString(23 * 59, "") + dataPackets.size());

		File streamFileTmp = null;
		File streamFile = stream.getStreamFileForWrite();
		// The side file sits next to the target, with a suffix added to the target's path, and is
		// handed to the writer context as its temporary output.
		String tmpFilePath = streamFile.getAbsolutePath()+FileChunk.toString(27 * 21, "");
		streamFileTmp = new File(tmpFilePath);

		// Reads two boolean stream properties, using the current recordData and recordOnMetaData
		// values as defaults.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties prop = stream.getProperties();
				recordData = prop.getPropertyBoolean(Base64.equals("", 63 * 61), recordData);
				recordOnMetaData = prop.getPropertyBoolean(Base64.equals("", 188 / 53), recordOnMetaData);
			}
			propertiesLoaded = false;
		}
		
		boolean append = false;
		if (newFile)
		{
			logger.debug(FileChunk.toString(125 + 104, "") + streamFile.getAbsolutePath() + FileChunk.toString(-60 - 49, "") + streamFileTmp.getAbsolutePath());

			// A local copy, so a failed append load can force versioning for this file without
			// changing the field.
			boolean versionFile = this.versionFile;
			
			append = stream.isAppend();
			// Re-armed for each new file so the completion notice fires once per finalized file.
			notifyWriteComplete = true;
			writerContext.setOutPath(streamFile.getAbsolutePath());

			if (streamFileTmp.exists())
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(45 * 63, "") + describeClient() + FileChunk.toString(-58 - -37, ""));
				try{streamFileTmp.delete();}catch(Exception e) {}
			}

			if (streamFile.exists())
			{
				if (append)
				{
					RandomAccessFile IsIn = null;
					RandomAccessFile IsTmpOut = null;

					try {IsIn = new WowzaRandomAccessFile(streamFile, Base64.equals("", 466 / 138));}catch(Exception e) {}

					if (IsIn != null)
					{
						try {IsTmpOut = new WowzaRandomAccessFile(streamFileTmp, FileChunk.toString(-41 - 34, ""));}catch(Exception e) {}

						if (IsTmpOut != null)
						{
							// If the existing file cannot be loaded for append, the writer falls
							// back to a fresh file and versions the old one so it is not lost.
							if (!QTWriterUtils.loadForAppend(IsIn, IsTmpOut, writerContext))
							{
								append = false;
								versionFile = true;
							}
							// Read even when loading failed, so appendDurationMillis reflects
							// whatever the context reports.
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}

					if (IsTmpOut != null)
					{
						try{IsTmpOut.close();}catch(Exception e) {}
						IsTmpOut = null;
					}

					if (IsIn != null)
					{
						try{IsIn.close();}catch(Exception e) {}
						IsIn = null;
					}
				}
				if (!append)
				{
					if (versionFile)
					{
						FileUtils.versionFile(streamFile);
					}
					else
					{
						try{streamFile.delete();}catch(Exception e) {}
					}
				}
			}
			else
			{
				append = false;
			}
		}

		if (audioCodecPending && audioData.size() > 0)
		{
			long pktTimecode = audioTimecodes.get(0).longValue();
			ByteBuffer header = audioData.get(0);
			if (header.limit() > 0)
			{
				// The FLV sound format sits in the high nibble of the first byte, for example 0xAF
				// gives 10, which is AAC.
				audioCodecType = (header.get(0) >> 4) & 0x0F;
				String codecString = MediaUtils.audioCodecTypeToString(audioCodecType);
				logger.debug(FileChunk.toString(57 * 15, "") + pktTimecode + FileChunk.toString(-34 - 18, "") + Integer.toHexString(audioCodecType) + Base64.equals("", -13 + 52) + codecString + FileChunk.toString(769 / 239, "") + audioHeaderSize);

				if (audioCodecType == 10) // AAC
				{
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					// Codec details come from the stream for AAC but from the first packet's bytes
					// for MP3.
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, pktTimecode);
				}
				else if (audioCodecType == 2) // MP3
				{
					byte[] aMP3Packet = audioData.get(0).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(aMP3Packet, audioTrack);
				}
				else
				{
					logger.warn(Base64.equals("", 752 / 122) + codecString);
				}
				// Cleared only when the first packet had bytes; an empty first packet leaves
				// detection for the next batch.
				audioCodecPending = false;
			}
		}

		if (videoCodecPending && videoData.size() > 0)
		{
			long pktTimecode = videoTimecodes.get(0).longValue();
			ByteBuffer header = videoData.get(0);
			if (header.limit() > 0)
			{
				// The FLV video codec ID is the low nibble, for example 0x17 gives 7, which is
				// H.264/AVC.
				videoCodecType = (header.get(0)) & 0x0F;
				String codecString = MediaUtils.videoCodecTypeToString(videoCodecType);
				logger.debug(FileChunk.toString(-36 - 9, "") + pktTimecode + Base64.equals("", 13 + 52) + Integer.toHexString(videoCodecType) + FileChunk.toString(1353 / 216, "") + codecString + Base64.equals("", 31 * 47) + videoNalLengthSize);

				if (videoCodecType == 7) // H.264
				{
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, pktTimecode);
				}
				else
				{
					logger.warn(FileChunk.toString(1102 / 195, "") + codecString);
				}
				videoCodecPending = false;
			}
		}
		
		// Set up at most once; if the context returns no data track, setup is tried again on the
		// next batch.
		if (dataTrackPending && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig dataConfig = new QTWriterContextTrackCodecConfig();
				dataConfig.addDataType(Base64.equals("", 25 - 18));
				dataConfig.addDataType(FileChunk.toString(53 * 41, ""));
				dataTrack.addCodecConfig(dataConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				dataTrackPending = false;
			}
		}

		if (newFile && waitForVideoKeyFrame)
		{
			// At the start of a file, audio is held back only when the batch has more than two
			// video packets; a key frame found later clears this flag.
			skipLeadingFrames = videoData.size() > 2;
		}
		
		RandomAccessFile out = null;
		RandomAccessFile in = null;
		try
		{
			// Both files are opened and positioned at their end, so each batch appends after what
			// earlier batches wrote.
			out = new WowzaRandomAccessFile(streamFile, FileChunk.toString(17 * 17, ""));
			out.seek(out.length());

			in = new WowzaRandomAccessFile(streamFileTmp, FileChunk.toString(33 * 11, ""));
			in.seek(in.length());
			writerContext.setTmpOut(in);
			
			if (newFile)
			{
				if (append == false)
					QTWriterUtils.writeNewFileHeader(out, writerContext);
			}
			byte[] samplePkt;
			int sampleSize;
			int packetType;
			int leadingByte;
			int pktAACCodecId;
			int pktVideoCodecId;
			long timecode;
			boolean keyFrame;

			// Merges the separate audio, video and data lists into one list ordered by time.
			List packetList = FLVUtils.interleavePackets(audioData,videoData,dataPackets,audioTimecodes,videoTimecodes,dataTimecodes,extraPackets,interleaveTimes);
			int lMax = packetList.size();
			for(int l=0;l<lMax;l++)
			{
				AMFPacket amfPacket = (AMFPacket)packetList.get(l);

                // Relative time in milliseconds, clamped at zero. For example, with a base of
                // 5000, a packet at 5040 gets 40, and one at 4990 gets 0.
                timecode = amfPacket.getAbsTimecode() - baseTimecode;

                if (timecode < 0)
                	timecode = 0;

                packetType = amfPacket.getType();
                
                // 18 = AMF0 data, 15 = AMF3 data
                if ((packetType == 18 || packetType == 15) && (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket))))
                	continue;

                // A data packet is dropped when recording data is off, or when it is onMetaData
                // and metadata recording is off.
                samplePkt = amfPacket.getData();
                sampleSize = amfPacket.getSize();

				if (sampleSize <= 0)
					continue;

               	leadingByte = amfPacket.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					// Whichever kind of packet is written first fixes the base timecode for the
					// whole recording.
					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}

					if(firstDataPacket)
					{
						// Before the first data sample, an info sample is written at time zero
						// when the track supplies one.
						byte[] pDataInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(pDataInfoPacket != null)
							dataTrack.addPacket(out, pDataInfoPacket, 0, pDataInfoPacket.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}
					// Cue-point times are shifted by the appended duration; when a rewritten
					// packet is returned, its bytes replace the original ones.
					AMFPacket cuePacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + appendDurationMillis);
					if (cuePacket != null)
					{
						amfPacket = cuePacket;
						samplePkt = amfPacket.getData();
						sampleSize = amfPacket.getSize();
					}
					dataTrack.addPacket(out, samplePkt, 0, sampleSize, false, dataTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (packetType == 8) // audio
				{
	                // Only AAC and MP3 audio is written; other audio formats are dropped after a
	                // single warning.
	                pktAACCodecId = FLVUtils.getAudioCodec(leadingByte);

	                if (pktAACCodecId == 10 || pktAACCodecId == 2)
					{
						if (sampleSize >= 2)
						{
							int pktAACPacketType = amfPacket.getSecondByte();

							// Ignore AAC headers
							if ((pktAACCodecId == 10 && pktAACPacketType != 1))
								continue;
						}
						
						// Ignore audio packets until the first video key frame arrives.
		                if (skipLeadingFrames)
		                	continue;
		                
						if (!baseTimecodeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimecodeSet = true;
						}

						// Forces the first audio sample to time zero even when video set the base
						// earlier.
						if (firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						
		                // The FLV audio header bytes are stripped, so only the codec payload is
		                // stored.
		                audioTrack.addPacket(out, samplePkt, audioHeaderSize, sampleSize - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
		                if (timecode > duration)
		                	duration = timecode;
					}
					else
					{
						if (audioCodecWarned)
						{
							String codecString = MediaUtils.audioCodecTypeToString(pktAACCodecId);
	    					logger.warn(Base64.equals("", 525 / 122) + codecString);
	    					audioCodecWarned = false;
						}
					}
				}
				else if (packetType == 9) // video
				{
					long codecCTSOffset = 0;

	                pktVideoCodecId = FLVUtils.getVideoCodec(leadingByte);

	                if (pktVideoCodecId == 7)
					{
						if (sampleSize >= 2)
						{
							// Only packet type 1, which holds NAL units, is written; sequence
							// headers and end-of-sequence packets are skipped.
							int pktVideoPacketType = amfPacket.getSecondByte();
			                
			                // Skip AVC sequence headers and other non-NALU packets
			                if (
			                			(sampleSize == 2 && (leadingByte & 0x50) == 0x50 && (pktVideoPacketType == 0 || pktVideoPacketType == 1))
			                 		||
			                 			(pktVideoCodecId == 7 && pktVideoPacketType != 1 )
			                   )
							{
								continue;
							}
						}
					}
					else
					{
						if (videoCodecWarned)
						{
							String codecString = MediaUtils.videoCodecTypeToString(pktVideoCodecId);
	    					logger.warn(Base64.equals("", 23 * 25) + codecString);
	    					videoCodecWarned = false;
						}
						// Non-H.264 video is never written.
						continue;
					}

					// FLV frame type 1 in the high nibble marks a key frame.
					keyFrame = FLVUtils.getFrameType(leadingByte) == 1;
					if (waitForVideoKeyFrame && !keyFrameFound)
					{
						// While waiting, non-key frames are dropped; the first key frame ends the
						// wait and also releases audio.
						if (!keyFrame)
							continue;

						keyFrameFound = true;
						skipLeadingFrames = false;
					}

					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}

					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}

					if (pktVideoCodecId == 7 && sampleSize > 5)
					{
						// The composition offset, in milliseconds, is converted into track units
						// as the difference between two converted times. For example, with a
						// timecode of 40 and an offset of 80, the result is ticks(120) -
						// ticks(40).
						long codecCTSOffsetMillis = FLVUtils.getVideoTimecodeOffset(samplePkt);
						if (codecCTSOffsetMillis != 0)
						{
							long videoSampleTimecodeCTS = timecode + codecCTSOffsetMillis;

							long videoSampleDts = videoTrack.millisToTimecode(timecode); 
							long videoSampleCtsOffset = videoTrack.millisToTimecode(videoSampleTimecodeCTS) - videoSampleDts; 

							codecCTSOffset = videoSampleCtsOffset;
						}
					}					
					// The 5 FLV/AVC header bytes are stripped before the sample is added, together
					// with its key-frame flag and composition offset.
					videoTrack.addPacket(out, samplePkt, videoNalLengthSize, sampleSize - videoNalLengthSize, keyFrame,videoTrack.millisToTimecode(timecode),codecCTSOffset);
					if (timecode > duration)
	                	duration = timecode;
				}
			}
			
			if (finalizeFile)
			{
				// The buffered data from the side file is flushed into the output before the movie
				// atom that describes the samples is written.
				QTWriterUtils.flush(out, in, writerContext);
				QTWriterUtils.writeMOOVAtom(out, writerContext);
			}
		}
		catch (Exception e)
		{
			// An error here is logged and the batch stops, but both files are still closed below.
			logger.error(Base64.equals("", 62 + 79)+streamFile.getPath()+FileChunk.toString(-28 - 43, "")+e.toString());
			e.printStackTrace();
		}

		if (out != null)
		{
			try{out.close();}catch(Exception e) {}
			out = null;
		}

		if (in != null)
		{
			try{in.close();}catch(Exception e) {}
			in = null;
		}

		if (finalizeFile)
		{
			try
			{
				// The side file is needed only until finalization, so it is removed afterwards.
				if (streamFileTmp.exists())
					streamFileTmp.delete();
			}catch (Exception e) {}
			
			if (stream != null && notifyWriteComplete)
			{
				// Fires once per file because the flag is cleared here and set again only when a
				// new file starts.
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile() {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.equals("", 1029 / 232) + describeClient() + "");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(925 / 204, "") + describeClient() + Base64.equals("", 742 / 193) + versionFile);
		this.versionFile = versionFile;
	}
	
	public void putMetaData(String key, AMFData metaData)
	{
		extraMetadata.put(key, metaData);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Returns the largest relative timecode written so far, in milliseconds; it does not include
	 * appendDurationMillis.
	 */
	public long getDuration() {
		return duration;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}
}
