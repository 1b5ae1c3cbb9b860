/*
 * Holds the mutable playback state of one playlist player: the last sent timecode per track, start
 * and end timecodes, seek requests and results, fast-play settings, buffer-send counters, packet
 * counts and the last codec configuration per track. Most members are plain accessors. The logic
 * lies in three places: lastTC, which the audio, video and broadcast setters raise to the largest
 * value seen; the reader count, which gates the interrupt flag; and the fast-play timecode
 * mapping. reset clears the per-stream timing state but keeps the reader count, seek flags, seek
 * types and packet counts, which have their own clear methods. No method here locks.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/** last video timecode sent */
	private long lastVideoTC = 0;
	/** last broadcast timecode sent */
	private long lastBroadcastTC = 0;
	/** last video timecode sent with a Fast Play setting */
	private long lastVideoFastTC = 0;
	/** last audio timecode sent */
	private long lastAudioTC = 0;
	/** last timecode sent */
	private long lastTC = 0;
	/** playlist start timecode */
	private long startTC = 0;
	/** playlist end timecode */
	private long endTC = 0;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean sendAbsAudioTC = false;
	/** last seek location requested */
	private long seekReqLocation = 0;
	/** last seek location returned */
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	
	/**
	 * -1 is both its starting value and the value reset restores.
	 */
	private long forceVideoTC = -1;
	
	private boolean seeking = false;
	
	private int readerCount = 0;
	private boolean interruptPlay = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private int seekType = 0;
	/**
	 * Each seek type appears at most once; see addSeekType for the order.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private boolean playlistReset = false;
	private boolean firstStream = true;
	private long realStartTime = 0;
	private long realStartTC = 0;
	private FastPlaySettings fastPlaySettings = null;
	private boolean videoCanPFrame = false;
	private boolean videoCanDFrame = false;
	private boolean realTimeSet = false;
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private boolean delayedFillBuffer = false;
	private long startTCOffset = 0;
	private boolean waitForKeyFrame = false;
	
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	
	private PlaylistNode node = null;
	
	/**
	 * These starting targets are not restored by reset.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;
	
	private boolean lastAudioWasZero = false;
	
	/**
	 * -1 marks that no sample description is recorded; reset and resetSampleDesc both return to
	 * it.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;

	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	
	public PlaylistCursor()
	{
		
	}

	/**
	 * Everything not cleared here keeps its value, including endTC, node, seeking, seekType, the
	 * seek type list, the reader count and interrupt flag, packet counts, firstStream,
	 * playlistReset, the real start time and timecode, startPlaying, fillBuffer and writeControl.
	 */
	public void reset()
	{
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		lastAudioTC = 0;
		lastTC = 0;
		startTC = 0;
		startTCOffset = 0;
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		sendAbsAudioTC = false;
		seekReqLocation = 0;
		seekResLocation = 0;
		seekVideoStreamPos = null;
		fastPlaySettings = null;
		videoCanPFrame = false;
		videoCanDFrame = false;
		realTimeSet = false;
		delayedFillBuffer = false;
		forceVideoTC = -1;
		
		waitForKeyFrame = false;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		
	}
	
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}
	
	public boolean isStartPlaying()
	{
		return startPlaying;
	}
	
	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}
	
	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}
	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}
	
	public long getSeekResLocation()
	{
		return seekResLocation;
	}
	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}
	
	public long getLastAudioTC()
	{
		return lastAudioTC;
	}
	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Through the per-track setters lastTC only moves forward: audio at 500 after video at 800
		// leaves lastTC at 800. Only setLastTC and reset can lower it.
		this.lastTC = Math.max(lastAudioTC, this.lastTC);
	}
	
	public long getLastTC()
	{
		return this.lastTC;
	}
	
	public long getLastTCAdj()
	{
		// Without fast-play settings the stored timecode is returned unchanged.
		if (fastPlaySettings == null)
			return lastTC;
		
		long ptc = fastPlaySettings.getStartTC();
		long dtc = 0;
		if (fastPlaySettings.getDirection() > 0)
		{
			dtc = (lastTC - ptc);
			// Forward example: start 10000, lastTC 14000 and multiplier 4 give dtc 4000, so the
			// result is 10000 + round(1000) = 11000. dtc is cast to float before the division.
			ptc += Math.round((float)dtc / fastPlaySettings.getMultiplier());
		}
		else
		{
			dtc = (ptc - lastTC);
			// The backward difference is start minus lastTC, and it is still added to start: start
			// 10000, lastTC 6000 and multiplier 4 give 10000 + 1000 = 11000.
			ptc += Math.round((float)dtc / fastPlaySettings.getMultiplier());
		}
		
		return ptc;
	}
	
	public long calcTCAdj(long TC)
	{
		// Same mapping as getLastTCAdj but for any timecode passed in, so calcTCAdj(getLastTC())
		// equals getLastTCAdj().
		if (fastPlaySettings == null)
			return TC;
		
		long ptc = fastPlaySettings.getStartTC();
		long dtc = 0;
		if (fastPlaySettings.getDirection() > 0)
		{
			dtc = (TC - ptc);
			ptc += Math.round((float)dtc / fastPlaySettings.getMultiplier());
		}
		else
		{
			dtc = (ptc - TC);
			ptc += Math.round((float)dtc / fastPlaySettings.getMultiplier());
		}
		
		return ptc;
	}
	
	public void setLastTC(long lastTC)
	{
		// Sets lastTC directly, without the max rule of the per-track setters, so it can move the
		// value backward.
		this.lastTC = lastTC;
	}
	
	public long getLastVideoTC()
	{
		return lastVideoTC;
	}
	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = Math.max(lastVideoTC, this.lastTC);
	}
	
	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}
	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = Math.max(lastBroadcastTC, this.lastTC);
	}
	
	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}
	
	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}
	
	public void incLastVideoFastTC(long inc)
	{
		this.lastVideoFastTC += inc;
	}
	
	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}
	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}
	
	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}
	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}
	
	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}
	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}
	
	public boolean isSeeking()
	{
		return seeking;
	}
	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}
	
	/**
	 * enterReader and leaveReader are meant to be called in pairs around each read pass.
	 */
	public void enterReader()
	{
		readerCount++;
	}
	public void leaveReader()
	{
		readerCount--;
		// The interrupt flag is cleared only when the last active reader leaves, so it stays set
		// for every read pass that was running when it was raised.
		if (readerCount == 0)
			interruptPlay = false;
	}
	public boolean isInterruptPlay()
	{
		return interruptPlay;
	}

	public boolean isBreakLoop()
	{
		// True while a seek is in progress or an interrupt is pending.
		return seeking || interruptPlay;
	}

	public void setInterruptPlay()
	{
		// With no reader inside, the request is dropped rather than kept for a later pass.
		if (readerCount > 0)
			interruptPlay = true;
	}
	
	public int getSeekType()
	{
		return seekType;
	}
	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}
	public void addSeekType(int seekType)
	{
		Integer t = new Integer(seekType);
		// remove gets the boxed Integer, so List.remove(Object) removes the value; passing the int
		// would remove by index instead. The list keeps each type once, with the last added at the
		// end: [1, 3] plus 1 gives [3, 1].
		if (seekTypes.contains(t))
			seekTypes.remove(t);
		seekTypes.add(seekType);
	}
	public List<Integer> getSeekTypes()
	{
		// Returns a copy, so callers can iterate over it or change it without affecting the
		// cursor's list.
		return new ArrayList<Integer>(seekTypes);
	}
	public void clearSeekTypes()
	{
		seekTypes.clear();
	}
	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}
	
	public boolean isFirstStream()
	{
		return firstStream;
	}
	
	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}
	
	public long getStartTC()
	{
		return startTC;
	}
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}
	public void incStartTC(long timebase)
	{
		// Adds timebase to the start timecode instead of replacing it.
		this.startTC += timebase;
	}
	
	public long getEndTC()
	{
		return endTC;
	}
	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}
	
	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	
	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	
	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	
	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	
	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	
	public boolean isRealTimeSet()
	{
		return realTimeSet;
	}

	
	public void setRealTimeSet(boolean realTimeSet)
	{
		this.realTimeSet = realTimeSet;
	}

	
	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The same results object is returned every time and is cleared on each call, so a caller
		// must finish with one set of results before asking again.
		writeResults.reset();
		return writeResults;
	}

	
	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	
	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}


	
	public long getStartTCOffset()
	{
		return startTCOffset;
	}


	
	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	
	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	
	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	
	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	
	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	
	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	
	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	
	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	
	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	
	public int incSendSeqCount()
	{
		// Pre-increment, so the new count is returned: a count of 0 becomes 1 and 1 is returned.
		// decSendSeqCount likewise returns the lowered count.
		return ++sendSeqCount;
	}

	
	public int decSendSeqCount()
	{
		return --sendSeqCount;
	}

	
	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	
	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	
	public PlaylistNode getNode()
	{
		return node;
	}

	
	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	
	public int getSeekTarget()
	{
		return seekTarget;
	}

	
	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	
	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	
	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}
	
	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}


	public long getAudioPacketCount()
	{
		return audioPacketCount;
	}


	public void setAudioPacketCount(long audioPacketCount)
	{
		this.audioPacketCount = audioPacketCount;
	}
	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}


	public long getVideoPacketCount()
	{
		return videoPacketCount;
	}


	public void setVideoPacketCount(long videoPacketCount)
	{
		this.videoPacketCount = videoPacketCount;
	}
	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public long getDataPacketCount()
	{
		return dataPacketCount;
	}


	public void setDataPacketCount(long dataPacketCount)
	{
		this.dataPacketCount = dataPacketCount;
	}
	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}
	
	/**
	 * Kept apart from reset, which leaves these counters alone.
	 */
	public void resetPacketCounts()
	{
		this.audioPacketCount = 0;
		this.videoPacketCount = 0;
		this.dataPacketCount = 0;
	}


	public boolean isLastAudioWasZero()
	{
		return lastAudioWasZero;
	}


	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}


	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}


	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}


	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}


	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}


	public byte[] getLastAudioCodecConfig()
	{
		return lastAudioCodecConfig;
	}


	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}


	public byte[] getLastVideoCodecConfig()
	{
		return lastVideoCodecConfig;
	}


	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}


	public boolean compareAndSetAudioCodecConfig(byte[] audioCodecConfig)
	{
		// Arrays.equals treats two null arrays as equal, and a null against any array as unequal.
		// The new config is stored whether or not it matched, so the first call after reset
		// returns false and a repeat with the same bytes returns true.
		boolean match = Arrays.equals(audioCodecConfig, this.lastAudioCodecConfig);
		this.lastAudioCodecConfig = audioCodecConfig;
		return match;
	}


	public boolean compareAndSetVideoCodecConfig(byte[] videoCodecConfig)
	{
		// Same rule as the audio version, applied to the video config.
		boolean match = Arrays.equals(videoCodecConfig, this.lastVideoCodecConfig);
		this.lastVideoCodecConfig = videoCodecConfig;
		return match;
	}
	
}
