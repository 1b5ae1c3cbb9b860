/*
 * Collects one segment's bytes as a list of block references and keeps running totals beside them.
 * size always follows the blocks, while dataSize and the audio, video and key frame counters
 * change only through their inc methods (audio also through a setter). Timing, cacheability, the
 * key URL and repeater bytes, stream mode and codec info are plain values the caller sets and
 * reads back.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One HLS chunk (media segment): its blocks of MPEG-TS (or raw audio) data in order, its timing,
 * what it holds and how it is encrypted.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Fixed at construction; there is no setter.
	 */
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Sum of the block lengths. addBlock adds to it and setBlockList recomputes it, so blocks of
	 * 188 and 376 bytes give 564.
	 */
	private int size = 0;
	/**
	 * Kept apart from size: only incDataSize changes it, so it need not match the bytes held in
	 * the blocks.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * A new chunk is in TS mode unless setStreamMode changes it.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// The block keeps a reference to the caller's array, not a copy, so that range must not be
		// overwritten while the chunk is in use.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		// This is the live list: adding to it directly bypasses size, which then no longer matches
		// the blocks.
		return blockList;
	}

	/**
	 * Puts other blocks in place of the chunk's (the same data encrypted).
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// The given list is kept rather than copied, so size is correct only for what it holds at
		// this call.
		this.blockList = blockList;
		size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * The only counter that can be overwritten; the other counters can only grow.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
