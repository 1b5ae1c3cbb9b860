/*
 * Declares where cut chunks go: a start call with a chunk mode, video and audio codec ids and a
 * timecode, calls that add packet holders, an end call with a timecode, setters for the audio and
 * video codec info, and flags saying whether audio, video and data are packetized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where the packet handler writes the chunks it cuts.
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int chunkMode, int videoCodecId, int audioCodecId, long timecode);

	public void addToChunk(CupertinoPacketHolder holder);

	public void endChunk(long timecode);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
