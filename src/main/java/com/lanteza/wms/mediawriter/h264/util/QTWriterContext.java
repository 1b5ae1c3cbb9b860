package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The state of one MP4 file being written (or appended to): its tracks, the movie timescale,
 * the positions of the boxes still open, and the temporary file that holds the sample tables.
 */
public class QTWriterContext
{
	/**
	 * Movie units per second; 1000 puts the movie duration in milliseconds.
	 */
	public static final long TIMESCALE_DEFAULT = 1000;

	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	private static final String MAJOR_BRAND = "mp42";
	private static final String[] COMPATIBLE_BRANDS = {"mp42", "isom"};

	private String outPath = null;
	/**
	 * Shared by all header writes, so a header built in it must be written out before the buffer
	 * is used again.
	 */
	private byte[] workBuffer = new byte[64];
	/**
	 * A stack: positions come back in reverse order of pushing, so nested boxes must be closed
	 * innermost first.
	 */
	private LinkedList<Long> startLocs = new LinkedList<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private long timescale = TIMESCALE_DEFAULT;
	/**
	 * Fixed when the context is made and counted from the MP4 epoch, so every box written from it
	 * carries the same time.
	 */
	private long time = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
	private int highestAtomVersion = 0;
	private long mdatLocation = -1;
	private RandomAccessFile tmpOut = null;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	/**
	 * A scratch buffer for box headers.
	 */
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long loc)
	{
		startLocs.push(loc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public String getMajorBrand()
	{
		return MAJOR_BRAND;
	}

	public int getMajorBrandVersion()
	{
		return 0;
	}

	public String[] getCompatibleBrands()
	{
		return COMPATIBLE_BRANDS;
	}

	/**
	 * The creation time of the file in seconds since 1904-01-01.
	 */
	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * The movie duration in the movie timescale: that of its longest track.
	 */
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	public void updateHighestAtomVersion(int version)
	{
		// Only ever rises, keeping the largest version reported by any box.
		highestAtomVersion = Math.max(highestAtomVersion, version);
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public int getNextTrackId()
	{
		// Ids are 1-based and follow the track count, so they stay distinct only while tracks are
		// only ever added.
		return tracks.size() + 1;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	/**
	 * The first track of the type wins. A missing one is made and appended, so calling this never
	 * gives null.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	/**
	 * The video track, made when there is none yet.
	 */
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA);
	}

	/**
	 * Ends the samples written now on every track.
	 */
	public void flush(RandomAccessFile out)
	{
		// Each track closes its open chunk and settles its last duration; a track that is already
		// flushed does nothing.
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	/**
	 * The duration (movie timescale) of the file being appended to.
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Multiplies before dividing to keep precision. For example, 6000 at timescale 600 gives
		// 10000 ms; a timescale of 0 gives 0.
		return (timescale > 0) ? (appendDuration * 1000) / timescale : 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * True if the file being appended to has its moov box in front of its mdat box (it cannot be appended to then).
	 */
	public boolean isMoovAboveMDat()
	{
		// -1 means an offset is not known, and both must be known for this to be true.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public String toString()
	{
		return "{QTWriterContext: path: "+outPath+", tracks: "+tracks.size()+", timescale: "+timescale+", mdat: "+mdatLocation+", append: "+isAppend+", moov: "+moovAtomTmpItem+"}";
	}
}
