package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One piece of work for an encoder: a decoded frame to encode, a packet to pass through, a sorted
 * packet to send, or metadata to pass on.
 */
public class TranscoderEncodeFrameHolder
{
	/**
	 * Each constructor sets one of the first four fields and leaves the others null; that null
	 * pattern tells the kinds of work apart.
	 */
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public TranscoderPacketSorterHolder sorterHolder = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Set only by the metadata constructor; every other kind keeps -1 and false.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		this.sorterHolder = sorterHolder;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
