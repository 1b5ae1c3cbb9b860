package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet queued for a decoder.
 */
public class TranscoderAMFPacketHolder
{
	/**
	 * Only the reference is held; the packet's bytes are not copied here.
	 */
	public AMFPacket packet = null;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
