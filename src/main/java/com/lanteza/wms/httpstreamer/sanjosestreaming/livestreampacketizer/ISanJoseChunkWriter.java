/*
 * Fragments arrive as a sequence of calls: startChunk with a sequence number, codec ids and start
 * timecode, then addToChunk for each packet, then endChunk with the end timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where the packet handler writes the HDS fragments it cuts.
 */
public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkSequenceNumber, int videoCodecId, int audioCodecId, long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void endChunk(long timecode);

	public void setMetaData(SanJosePacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	/**
	 * These three report which kinds of packet the writer wants in its fragments.
	 */
	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
