package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an audio sample description: its decoder config and decoder specific info.
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	/**
	 * The decoder specific info bytes; null until set.
	 */
	public byte[] specData = null;
}
