package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame (or codec header) the native encoder hands back: its bytes, length, timecode and
 * frame type (1 key frame, 2 inter frame).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
