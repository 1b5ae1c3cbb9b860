/*
 * Holds per-output write settings: a timecode limit, a bitmask filter on video frame types, audio
 * flags, a chunk size and a sequence counter.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl {
	public static final int FILTER_NOKFRAMES = 0;
	public static final int FILTER_NOPFRAMES = 1;
	public static final int FILTER_NODFRAMES = 3;
	public static final int FILTER_OUTPUTALL = 7;
	
	private long maxTC = 0;
	private int videoFilter = FILTER_OUTPUTALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 0;
	private long sequence = 0;

	/**
	 * The audio filter flag, chunk size and sequence counter are left unchanged here.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = FILTER_OUTPUTALL;
		skipAudio = false;
	}
	
	public long getMaxTC() {
		return maxTC;
	}

	public void setMaxTC(long maxTC) {
		this.maxTC = maxTC;
	}

	public int getVideoFilter() {
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter) {
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter() {
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter) {
		this.audioFilter = audioFilter;
	}

	public boolean testVideoFrame(int frameType)
	{
		if (videoFilter == FILTER_OUTPUTALL)
			return true;
		// frame type is held in bits 4-5 of the flags
		return (videoFilter & (1 << (((frameType & 0x30) >> 4) - 1))) != 0;
	}
	
	public boolean testVideoFrameByType(int frameTypeId)
	{
		if (videoFilter == FILTER_OUTPUTALL)
			return true;
		return (videoFilter & (1 << (frameTypeId - 1))) != 0;
	}

	public boolean isSkipAudio() {
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio) {
		this.skipAudio = skipAudio;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * The value before incrementing is returned, so a new instance yields 0 on its first call.
	 */
	public long incSequence()
	{
		return sequence++;
	}
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

}
