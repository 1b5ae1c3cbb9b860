/*
 * Walks up to three QuickTime tracks (audio, video and data) of one file as a single stream,
 * picking next the not-yet-ended track whose current sample has the earliest timestamp. Each
 * present track gets its own QTMediaCursor and an at-end flag. getCurrentType compares the
 * cursors' times to make the choice, and the generic getters and moveNextSample/movePrevSample
 * then act on the chosen cursor. Per-track methods skip the interleaving and return a fixed
 * default such as 0, -1, false or null when their track is absent. Positions are saved and
 * restored through H264CursorPosition, and close releases the cursors.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor 
{

	private QTAtomtrak videoTrack = null;
	private QTAtomtrak audioTrack = null;
	private QTAtomtrak dataTrack = null;
	
	private QTMediaCursor dataCursor = null;
	/**
	 * A true flag removes its track from the interleaving; initCursors and the reset methods set
	 * it for any track that has no cursor, which isAtEnd and getCurrentType rely on.
	 */
	private boolean dataAtEnd = false;
	
	private QTMediaCursor videoCursor = null;
	private boolean videoAtEnd = false;
	
	private QTMediaCursor audioCursor = null;
	private boolean audioAtEnd = false;
	
	private int cursorType = 0;
	
	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
		this.dataTrack = dataTrack;
		
		initCursors();
	}
	
	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
		this.dataTrack = dataTrack;
		initCursors();
	}

	
	/**
	 * Creates one cursor per non-null track. A missing track is marked at end at once, so it never
	 * wins the timestamp comparison and does not keep isAtEnd false.
	 */
	private final void initCursors()
	{
		dataCursor = dataTrack == null ? null : new QTMediaCursor(dataTrack);
		if(dataCursor != null)
			dataCursor.setCursorType(cursorType);
		if(dataCursor == null)
			dataAtEnd = true;

		videoCursor = videoTrack == null ? null : new QTMediaCursor(videoTrack);
		if(videoCursor != null)
			videoCursor.setCursorType(cursorType);
		if(videoCursor == null)
			videoAtEnd = true;

		audioCursor = audioTrack == null ? null : new QTMediaCursor(audioTrack);
		if(audioCursor != null)
			audioCursor.setCursorType(cursorType);
		if(audioCursor == null)
			audioAtEnd = true;
	}
	
	public boolean containsAudio()
	{
		return audioTrack != null;
	}
	
	public boolean containsVideo()
	{
		return videoTrack != null;
	}
	
	public boolean containsData()
	{
		return dataTrack != null;
	}
	
	/**
	 * Closes and drops each cursor. Afterwards the per-track getters return their defaults, and
	 * getCurrentType returns 0 unless every flag is already set.
	 */
	public void close()
	{
		if(dataCursor != null)
			dataCursor.close();
		dataCursor = null;
		
		if(videoCursor != null)
			videoCursor.close();
		videoCursor = null;
		
		if(audioCursor != null)
			audioCursor.close();
		audioCursor = null;
	}

	
	/**
	 * Maps the track type from getCurrentType to its cursor; it yields null when all tracks have
	 * ended or the type is 0.
	 */
	private final QTMediaCursor currentCursor()
	{
		QTMediaCursor cursor = null;
		if(videoAtEnd && audioAtEnd && dataAtEnd)
			return cursor;
		
		int trackType = getCurrentType();
		
		switch(trackType)
		{
			case 8:
				cursor = audioCursor;
				break;
			case 9:
				cursor = videoCursor;
				break;
			case 18:
				cursor = dataCursor;
				break;
		}

		return cursor;
	}
	
	public int getCurrentType()
	{
		int trackType = 0;
		if(videoAtEnd && audioAtEnd && dataAtEnd)
			return trackType;
		
		// Ended or missing tracks get Long.MAX_VALUE as their time, so they lose every comparison.
		// Ties go to data, then audio, then video. For example, with data ended and audio and
		// video both at 400 ms, dTime is MAX and aTime <= vTime, so 8 is returned.
		long dTime;
		
		if(dataAtEnd || dataCursor == null)
			dTime = Long.MAX_VALUE;
		else
			dTime = dataCursor.getTimeMillis();

		long vTime;
		if(videoAtEnd || videoCursor == null)
			vTime = Long.MAX_VALUE;
		else
			vTime = videoCursor.getTimeMillis();

		long aTime;
		if(audioAtEnd || audioCursor == null)
			aTime = Long.MAX_VALUE;
		else
			aTime = audioCursor.getTimeMillis();

		// track types: 8 = audio, 9 = video, 18 = data; the earliest timestamp wins
		if (dTime <= aTime && dTime <= vTime)
			trackType = 18;
		else if (aTime <= dTime && aTime <= vTime)
			trackType = 8;
		else
			trackType = 9;
		
		// Falls back to 0 when the winning track has no cursor. This happens once close has nulled
		// the cursors while some flag is still false: all three times are then MAX and data wins
		// the tie.
		QTMediaCursor cursor = null;
		switch(trackType)
		{
			case 8:
				cursor = audioCursor;
				break;
			case 9:
				cursor = videoCursor;
				break;
			case 18:
				cursor = dataCursor;
				break;
		}
		
		if(cursor == null)
			trackType = 0;
		
		return trackType;
	}
	
	public boolean isAtEnd()
	{
		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	public boolean isAtAudioEnd()
	{
		return audioAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return (videoAtEnd && audioAtEnd);
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}


	/**
	 * The generic accessors from here on read whichever track getCurrentType selects right now, so
	 * their results switch between tracks as the stream advances.
	 */
	public long getTimeMillis()
	{
		return currentCursor().getTimeMillis();
	}

	public long getTimeSL()
	{
		return currentCursor().getTimeSL();
	}
	
	public long getTimeScaled(int scale)
	{
		return currentCursor().getTimeScaled(scale);
	}

	public long getAudioTimescale()
	{
		if(audioCursor != null)
			return audioCursor.getTimescale();
		return 0;
	}

	public long getDataTimescale()
	{
		if(dataCursor != null)
			return dataCursor.getTimescale();
		return 0;
	}

	public long getVideoTimescale()
	{
		if(videoCursor != null)
			return videoCursor.getTimescale();
		return 0;
	}

	
	public double getSeekPoint()
	{
		return currentCursor().getSeekPoint();
	}

	public int getCTTS()
	{
		return currentCursor().getCTTS();
	}

	public int getCTTSMillis()
	{
		return currentCursor().getCTTSMillis();
	}

	public long getFileLoc()
	{
		return currentCursor().getFileLoc();
	}
	
	public long getSample()
	{
		return currentCursor().getSample();
	}

	public long getSampleDesc()
	{
		return currentCursor().getSampleDesc();
	}

	public boolean getAudioSampleValid(long sample)
	{
		if(audioCursor != null)
			return audioCursor.isSampleValid(sample);
		return false;
	}

	public boolean getDataSampleValid(long sample)
	{
		if(dataCursor != null)
			return dataCursor.isSampleValid(sample);
		return false;
	}

	public boolean getVideoSampleValid(long sample)
	{
		if(videoCursor != null)
			return videoCursor.isSampleValid(sample);
		return false;
	}

	public long getAudioSample()
	{
		if(audioCursor == null)
			return -1;
		return audioCursor.getSample();
	}

	/**
	 * Repositions the audio cursor and revives the track only if the move succeeds. A negative
	 * sample, such as the -1 recorded for an absent track, leaves both the cursor and the flag
	 * untouched.
	 */
	public void setAudioSample(long sample)
	{
		if(audioCursor != null && sample >= 0 && audioCursor.moveToSample(sample))
			audioAtEnd = false;
	}

	public void setDataSample(long sample)
	{
		if(dataCursor != null && sample >= 0 && dataCursor.moveToSample(sample))
			dataAtEnd = false;
	}

	/**
	 * Parks the data cursor on its last sample and marks data as ended, so interleaving continues
	 * with audio and video only; with zero samples only the flag is set.
	 */
	public void setDataAtEnd()
	{
		if(dataCursor != null)
		{
			if(dataCursor.getSampleCount() > 0)
				dataCursor.moveToSample(dataCursor.getSampleCount()-1);
			dataAtEnd = true;
		}
	}

	public void setVideoSample(long sample)
	{
		if(videoCursor != null && sample >= 0 && videoCursor.moveToSample(sample))
			videoAtEnd = false;
	}

	public long getDataSample()
	{
		if(dataCursor == null)
			return -1;
		return dataCursor.getSample();
	}

	public long getVideoSample()
	{
		if(videoCursor == null)
			return -1;
		return videoCursor.getSample();
	}

	public boolean isKeyFrame()
	{
		return currentCursor().isKeyFrame();
	}

	public long getSize()
	{
		return currentCursor().getSize();
	}

	public long dataGetTotalTrackSize()
	{
		if(dataCursor != null)
			return dataCursor.getTotalTrackSize();
		return 0;
	}

	public long videoGetTotalTrackSize()
	{
		if(videoCursor != null)
			return videoCursor.getTotalTrackSize();
		return 0;
	}

	public long audioGetTotalTrackSize()
	{
		if(audioCursor != null)
			return audioCursor.getTotalTrackSize();
		return 0;
	}

	public long dataFindKeySample(long startSample, int direction)
	{
		if(dataCursor != null)
			return dataCursor.findKeySample(startSample, direction);
		return -1;
	}

	public long videoFindKeySample(long startSample, int direction)
	{
		if(videoCursor != null)
			return videoCursor.findKeySample(startSample, direction);
		return -1;
	}

	/**
	 * The conversions between samples, timecodes, milliseconds and SL time go to the track's
	 * cursor. When the track is absent, conversions that take or give a sample number return -1
	 * and the rest return 0.
	 */
	public long dataTimecodeToSample(long dataTimecode)
	{
		if(dataCursor != null)
			return dataCursor.timecodeToSample(dataTimecode);
		return -1;
	}

	public long videoTimecodeToSample(long videoTimecode)
	{
		if(videoCursor != null)
			return videoCursor.timecodeToSample(videoTimecode);
		return -1;
	}

	public long dataSampleToTimecode(long dataSample)
	{
		if(dataCursor != null)
			return dataCursor.sampleToTimecode(dataSample);
		return -1;
	}

	public long videoSampleToTimecode(long videoSample)
	{
		if(videoCursor != null)
			return videoCursor.sampleToTimecode(videoSample);
		return -1;
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		if(dataCursor != null)
			return dataCursor.timeMillisToTimecode(timeMillis);
		return 0;
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		if(videoCursor != null)
			return videoCursor.timeMillisToTimecode(timeMillis);
		return 0;
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		if(dataCursor != null)
			return dataCursor.timecodeToTimeMillis(timecode);
		return 0;
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		if(videoCursor != null)
			return videoCursor.timecodeToTimeMillis(timecode);
		return 0;
	}
	
	public long dataTimecodeToTimeSL(long timecode)
	{
		if(dataCursor != null)
			return dataCursor.timecodeToTimeSL(timecode);
		return 0;
	}

	
	public long videoTimecodeToTimeSL(long timecode)
	{
		if(videoCursor != null)
			return videoCursor.timecodeToTimeSL(timecode);
		return 0;
	}

	
	public long audioTimecodeToSample(long timecode)
	{
		if(audioCursor != null)
			return audioCursor.timecodeToSample(timecode);
		return -1;
	}

	public long audioSampleToTimecode(long sample)
	{
		if(audioCursor != null)
			return audioCursor.sampleToTimecode(sample);
		return -1;
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		if(audioCursor != null)
			return audioCursor.timeMillisToTimecode(timeMillis);
		return 0;
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		if(audioCursor != null)
			return audioCursor.timecodeToTimeMillis(timecode);
		return 0;
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		if(audioCursor != null)
			return audioCursor.timecodeToTimeSL(timecode);
		return 0;
	}

	
	
	/**
	 * Here -1 tells a missing track apart from one with zero samples.
	 */
	public long getAudioSampleCount()
	{
		if(audioCursor != null)
			return audioCursor.getSampleCount();
		return -1;
	}

	public long getDataSampleCount()
	{
		if(dataCursor != null)
			return dataCursor.getSampleCount();
		return -1;
	}

	public long getVideoSampleCount()
	{
		if(videoCursor != null)
			return videoCursor.getSampleCount();
		return -1;
	}

	/**
	 * Steps the selected track's cursor back. If it cannot move, that track is marked ended so
	 * later selection skips it. Returns true once all three tracks have ended; when getCurrentType
	 * gives 0, nothing moves.
	 */
	public boolean movePrevSample()
	{
		switch(getCurrentType())
		{
			case 8:
				if(!(audioCursor.movePrevSample()))
					audioAtEnd = true;
				break;
			case 9:
				if(!(videoCursor.movePrevSample()))
					videoAtEnd = true;
				break;
			case 18:
				if(!(dataCursor.movePrevSample()))
					dataAtEnd = true;
				break;
		}

		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	/**
	 * Advances only the track whose sample is earliest, so repeated calls interleave the tracks in
	 * time order. For example, with audio at 0 ms and video at 40 ms, audio keeps moving until its
	 * time passes 40 ms, and then video is chosen.
	 */
	public boolean moveNextSample()
	{
		switch(getCurrentType())
		{
			case 8:
				if(!(audioCursor.moveNextSample()))
					audioAtEnd = true;
				break;
			case 9:
				if(!(videoCursor.moveNextSample()))
					videoAtEnd = true;
				break;
			case 18:
				if(!(dataCursor.moveNextSample()))
					dataAtEnd = true;
				break;
		}
		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	/**
	 * Advances audio alone, ignoring the timestamp order; the result still reports whether all
	 * tracks have ended.
	 */
	public boolean moveNextAudioSample()
	{
		if(audioCursor != null && !(audioCursor.moveNextSample()))
			audioAtEnd = true;
		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	public boolean moveNextVideoSample()
	{
		if(videoCursor != null && !(videoCursor.moveNextSample()))
			videoAtEnd = true;
		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	public boolean moveNextDataSample()
	{
		if(dataCursor != null && !(dataCursor.moveNextSample()))
			dataAtEnd = true;
		return (videoAtEnd && audioAtEnd && dataAtEnd);
	}

	/**
	 * Lets audio rejoin the interleaving, but keeps the flag set when there is no audio cursor,
	 * since nothing can move a missing track to its end and isAtEnd needs all three flags.
	 */
	public void resetAudioAtEnd()
	{
		audioAtEnd = false;
		if(audioCursor == null)
			audioAtEnd = true;
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = false;
		if(videoCursor == null)
			videoAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
		if(dataCursor == null)
			dataAtEnd = true;
	}
	
	/**
	 * Samples are applied first because each successful move clears that track's flag. The saved
	 * flags are written last so they win; for example, an ended video track stays ended even
	 * though setVideoSample just revived it.
	 */
	public void setCurrentPosition(H264CursorPosition pos)
	{
		setAudioSample(pos.getAudioSample());
		setVideoSample(pos.getVideoSample());
		setDataSample(pos.getDataSample());
		videoAtEnd = pos.isVAtEnd();
		audioAtEnd = pos.isAAtEnd();
		dataAtEnd = pos.isDAtEnd();
	}
	
	/**
	 * Absent tracks are recorded with sample -1, which setCurrentPosition later skips.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition(getVideoSample(), videoAtEnd, getAudioSample(), audioAtEnd, getDataSample(), dataAtEnd);
		return pos;
	}
	
	/**
	 * Key-frame queries exist for video and data only. Counts default to 0, sample lookups to -1
	 * and arrays to null.
	 */
	public int getDataKeyFrameCount()
	{
		if(dataCursor == null)
			return 0;
		return dataCursor.getKeyFrameCount();
	}

	public int getVideoKeyFrameCount()
	{
		if(videoCursor == null)
			return 0;
		return videoCursor.getKeyFrameCount();
	}

	public long getDataKeyFrameSample(int i)
	{
		if(dataCursor == null)
			return -1;
		return dataCursor.getKeyFrameSample(i);
	}

	public long getVideoKeyFrameSample(int i)
	{
		if(videoCursor == null)
			return -1;
		return videoCursor.getKeyFrameSample(i);
	}

	public long[] getDataKeyFrameTimesMillis()
	{
		long[] result = null;
		if(dataCursor != null)
			result = dataCursor.getKeyFrameTimesMillis();
		return result;
	}

	/**
	 * The key-frame array getters without a prefix read the video track.
	 */
	public long[] getKeyFrameTimesMillis()
	{
		long[] result = null;
		if(videoCursor != null)
			result = videoCursor.getKeyFrameTimesMillis();
		return result;
	}

	public long[] getDataKeyFrameTimecodes()
	{
		long[] result = null;
		if(dataCursor != null)
			result = dataCursor.getKeyFrameTimecodes();
		return result;
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] result = null;
		if(videoCursor != null)
			result = videoCursor.getKeyFrameTimecodes();
		return result;
	}
	
}
