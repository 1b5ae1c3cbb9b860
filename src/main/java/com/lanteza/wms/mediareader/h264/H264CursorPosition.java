/*
 * Holds a snapshot of an H264Cursor: the current sample number of the video, audio and data tracks
 * plus each track's at-end flag. getCurrentPosition builds it and setCurrentPosition replays it. A
 * sample of -1 marks a track the cursor did not have. The class only stores the values and does
 * not check them against any track.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition 
{
	private long videoSample = 0;
	private long audioSample = 0;
	private long dataSample = 0;	
	private boolean videoAtEnd = false;
	private boolean audioAtEnd = false;
	private boolean dataAtEnd = false;
	
	/**
	 * The argument order pairs each sample with its flag: video, then audio, then data.
	 */
	public H264CursorPosition(long videoSample, boolean isVAtEnd, long audioSample, boolean isAAtEnd, long dataSample, boolean isDAtEnd)
	{
		this.videoSample = videoSample;
		this.videoAtEnd = isVAtEnd;
		this.audioSample = audioSample;
		this.audioAtEnd = isAAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = isDAtEnd;
	}

	public long getDataSample() {
		return dataSample;
	}

	public long getVideoSample() {
		return videoSample;
	}

	public void setDataSample(long dataSample) {
		this.dataSample = dataSample;
	}

	public void setVideoSample(long videoSample) {
		this.videoSample = videoSample;
	}

	public long getAudioSample() {
		return audioSample;
	}

	public void setAudioSample(long audioSample) {
		this.audioSample = audioSample;
	}

	public boolean isDAtEnd() {
		return dataAtEnd;
	}

	public boolean isVAtEnd() {
		return videoAtEnd;
	}
	
	public void setDAtEnd(boolean isDAtEnd) {
		this.dataAtEnd = isDAtEnd;
	}

	public void setVAtEnd(boolean isVAtEnd) {
		this.videoAtEnd = isVAtEnd;
	}
	
	public boolean isAAtEnd() {
		return audioAtEnd;
	}
	
	public void setAAtEnd(boolean isAAtEnd) {
		this.audioAtEnd = isAAtEnd;
	}
}
