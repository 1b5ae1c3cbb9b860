package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One track of an MP4 file being written: it writes the samples into the mdat and keeps their
 * sample tables. Track types: 0 video, 1 audio, 2 data. Sample types (sample descriptions):
 * 0 H.264, 1 AAC, 2 MP3, 3 and 4 data.
 */
public class QTWriterContextTrack
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	/**
	 * Video timecodes count 90000 ticks per second.
	 */
	public static final int TIMESCALE_VIDEO = 90000;
	public static final int TIMESCALE_DEFAULT = 1000;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = -1;
	private int width = 0;
	private int height = 0;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;

	private QTWriterTmpItem trakAtomTmpItem = null;

	// what a file being appended to holds
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	// the samples written now
	private long sampleCount = 0;
	/**
	 * -1 means no sample yet; a sample's duration is known only once the next one arrives.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long sampleDurations = 0;
	private boolean flushed = false;

	// the chunk being written
	private long chunkCount = 0;
	private long chunkSamples = 0;
	/**
	 * -1 matches no file position, so the first sample always opens a chunk.
	 */
	private long nextChunkPos = -1;
	/**
	 * -1 forces an stsc entry for the first chunk.
	 */
	private long lastStscSamples = -1;
	private long lastStscDescription = -1;

	// for the esds rates: total bytes, largest sample and the largest second
	private long totalBytes = 0;
	private long maxSampleSize = 0;
	private long secondStart = 0;
	private long secondBytes = 0;
	private long maxSecondBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(this);
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stss = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	/**
	 * The track's timescale: as set, else the audio sample rate of its codec config, else 90000
	 * for video and 1000 for any other track.
	 */
	public long getTimescale()
	{
		if (timescale > 0)
			return timescale;
		if (trackType == TRACKTYPE_AUDIO)
		{
			for (QTWriterContextTrackCodecConfig config : codecConfigs)
			{
				// Pre-formatted configs are skipped, and the first config with a positive audio
				// sample rate wins.
				if (config != null && !config.isPreFormatted() && config.getAudioSampleRate() > 0)
					return config.getAudioSampleRate();
			}
		}
		return (trackType == TRACKTYPE_VIDEO) ? TIMESCALE_VIDEO : TIMESCALE_DEFAULT;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// Multiplies before dividing. For example, 1500 ms at 90000 gives 135000.
		return (millis * getTimescale()) / 1000;
	}

	public long millisToTimecode(int millis)
	{
		return millisToTimecode((long)millis);
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Adds a sample description; a video one gives the track its size unless it has one.
	 */
	public void addCodecConfig(QTWriterContextTrackCodecConfig config)
	{
		codecConfigs.add(config);
		// Takes the size only when the track has neither width nor height and the config gives
		// both, so the first such config wins.
		if (width <= 0 && height <= 0 && config.getVideoWidth() > 0 && config.getVideoHeight() > 0)
		{
			width = config.getVideoWidth();
			height = config.getVideoHeight();
		}
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	/**
	 * The number of sample description entries.
	 */
	public int getCodecConfigCount()
	{
		// A config can add several entries; null configs add none.
		int entries = 0;
		for (QTWriterContextTrackCodecConfig config : codecConfigs)
		{
			if (config != null)
				entries += config.getItemCount();
		}
		return entries;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	/**
	 * The duration (track timescale) of the file being appended to.
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	/**
	 * The number of the last chunk of the file being appended to; new chunks follow it.
	 */
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	/**
	 * The track duration in its own timescale: the appended file's and that of the samples written now.
	 */
	public long getDuration()
	{
		long duration = appendDuration + sampleDurations;
		// Before flush the last sample's duration is not in stts yet, so the previous sample's
		// duration is used. For example, timecodes 0, 3000, 6000 give 6000 + 3000 = 9000.
		if (!flushed && sampleCount > 0)
			duration += lastDuration;
		return duration;
	}

	/**
	 * The track duration in another timescale (the movie's).
	 */
	public long getDuration(long otherTimescale)
	{
		// For example, 9000 at 90000 becomes 100 at 1000.
		return (getDuration() * otherTimescale) / getTimescale();
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		// Takes the larger of the busiest finished second and the current one, converted from
		// bytes to bits.
		return Math.max(maxSecondBytes, secondBytes) * 8;
	}

	public long getAudESDSAvgRate()
	{
		// Counts only the samples written now, because totalBytes excludes the appended file. For
		// example, 120000 bytes over 90000 ticks at 90000 gives 960000 bits/s.
		long duration = getDuration() - appendDuration;
		if (duration <= 0)
			return 0;
		return (totalBytes * 8 * getTimescale()) / duration;
	}

	/**
	 * The first data sample of a data track: an AMF0 message giving the wall clock time at which
	 * the track's timecode stood at the given value (seconds).
	 */
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("systemTime", new AMFDataItem(new Date()));
		info.put("timecode", new AMFDataItem(timecode));
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("onTimeCoordInfo"));
		message.add(info);
		// AMF0 list of the message name and its object, ready to be stored as the sample bytes.
		return message.serialize();
	}

	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean keyFrame, long timecode)
	{
		addPacket(out, data, offset, len, keyFrame, timecode, 0);
	}

	/**
	 * Writes a sample at the end of the mdat and enters it in the sample tables; timecode and
	 * ctsOffset are in the track timescale. A sample that does not follow this track's previous
	 * one in the file starts a new chunk.
	 */
	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean keyFrame, long timecode, long ctsOffset)
	{
		try
		{
			long pos = out.getFilePointer();
			// A position other than the end of this track's last sample means other data was
			// written between them, so the old chunk is closed. The new chunk's offset is taken
			// before the write.
			if (pos != nextChunkPos)
			{
				closeChunk();
				stco.addOffset(pos);
			}
			out.write(data, offset, len);
			nextChunkPos = pos + len;
			chunkSamples++;

			if (lastTimecode >= 0)
			{
				// The gap to this sample is the previous sample's duration; a timecode that goes
				// backwards gives 0, never a negative duration.
				lastDuration = Math.max(0, timecode - lastTimecode);
				stts.addDuration(lastDuration);
				sampleDurations += lastDuration;
			}
			lastTimecode = timecode;

			stsz.addSize(len);
			// An offset is stored for every sample, 0 included, so ctts stays aligned with the
			// samples.
			ctts.addOffset(ctsOffset);
			sampleCount++;
			if (keyFrame && isVideo())
				stss.addSyncSample(appendSampleCount + sampleCount);

			totalBytes += len;
			maxSampleSize = Math.max(maxSampleSize, len);
			// A new one-second window starts once the timecode is a full timescale past the
			// window's start; the sample that opens it is counted in the new window.
			if (timecode - secondStart >= getTimescale())
			{
				maxSecondBytes = Math.max(maxSecondBytes, secondBytes);
				secondStart = timecode;
				secondBytes = 0;
			}
			secondBytes += len;
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so the caller gets no sign that the sample failed.
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket["+context.getOutPath()+"]: "+e.toString());
		}
	}

	private void closeChunk()
	{
		if (chunkSamples <= 0)
			return;
		chunkCount++;
		// Uses the description count, which is the index of the last description added, and never
		// less than 1.
		long description = Math.max(1, getCodecConfigCount());
		if (chunkSamples != lastStscSamples || description != lastStscDescription)
		{
			// Chunk numbers continue after the appended file's chunks. An entry is added only when
			// samples-per-chunk or the description changes.
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, description);
			lastStscSamples = chunkSamples;
			lastStscDescription = description;
		}
		chunkSamples = 0;
	}

	/**
	 * Ends the samples written now: closes the chunk and gives the last sample the duration of the one before it.
	 */
	public void flush()
	{
		// A second call does nothing, so the last duration is not added twice.
		if (flushed)
			return;
		closeChunk();
		if (sampleCount > 0)
		{
			// The last sample gets the previous sample's duration; with a single sample this is 0.
			stts.addDuration(lastDuration);
			sampleDurations += lastDuration;
			stts.flush();
			ctts.flush();
		}
		flushed = true;
	}
}
