package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame on its way to the encoders: its timecode and frame type, and the decoder and encoder
 * buffer slots it sits in.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	/**
	 * Both slots start at -1 until a decoder or encoder buffer slot is set.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
