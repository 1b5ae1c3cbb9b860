/*
 * Contract for turning one channel's buffered packets, or an onMetadata AMF packet, into a DVR
 * chunk stamped with a DVR timecode; channel chunks also carry a sequence number and duration.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int sequenceNo, int durationMS, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int sequenceNo, int durationMS, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long dvrTimecode, int sequenceNo, int durationMS, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long timeMS, AMFPacket amfPacket);
}
