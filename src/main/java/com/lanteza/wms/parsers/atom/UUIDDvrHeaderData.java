package com.lanteza.wms.parsers.atom;

/**
 * The DVR chunk header uuid box: the chunk's timecodes, durations and its serialized encryption info.
 */
public class UUIDDvrHeaderData
{
	public long timecodeSQN = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int eventDuration = 0;
	public int chunkDuration = 0;
	/**
	 * Null when the size is 0 or the bytes would run past the payload.
	 */
	public byte[] encryptionData = null;
}
