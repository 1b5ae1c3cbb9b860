/*
 * Contract for a sink of cut chunks. Chunks are opened with a number, codecs and first timecode,
 * filled packet holder by packet holder, and closed with the last video and audio timecodes. It
 * also receives onMetadata packets and codec info and reports which channels it records.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks the DVR packet handler cuts from a live stream.
 */
public interface IDvrPacketWriter
{
	public void startChunk(int chunkNumber, int videoCodec, int audioCodec, long firstTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void endChunk(long lastVideoTimecode, long lastAudioTimecode);
	public void sendOnMetadata(long timecode, AMFPacket amfData);
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
