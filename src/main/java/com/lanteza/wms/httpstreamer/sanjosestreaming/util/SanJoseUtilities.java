package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static final int FLVTAGHEADER_SIZE = 11;

	/**
	 * The bytes a string takes in a bootstrap box: the string and its null terminator.
	 */
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset. Null and "" take 1 byte; "abc" takes 4.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * A packet as an FLV tag: the tag header (type, size, timecode, stream id), the data and the size of the tag after it.
	 * @return null if the holder carries no packet
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder == null ? null : holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		// The data is the smaller of the packet size and the array length, so nothing is copied
		// past either.
		int dataLen = Math.min(packet.getSize(), packet.getData().length);
		long timecode = holder.getTimecode();
		byte[] block = new byte[FLVTAGHEADER_SIZE + dataLen + 4];

		block[0] = (byte)holder.getType();
		// The data size is 24 bits big-endian, so at most 16,777,215.
		block[1] = (byte)((dataLen >> 16) & 0xff);
		block[2] = (byte)((dataLen >> 8) & 0xff);
		block[3] = (byte)(dataLen & 0xff);
		// The low 24 bits of the timecode go in bytes 4-6 and the high 8 bits in byte 7.
		// 0x01020304 is written 02 03 04 01.
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		block[7] = (byte)((timecode >> 24) & 0xff);
		// stream id (bytes 8-10) stays 0

		System.arraycopy(packet.getData(), 0, block, FLVTAGHEADER_SIZE, dataLen);

		// The size after the tag is header plus data. 100 data bytes give 111, in a 115-byte
		// block.
		int tagSize = FLVTAGHEADER_SIZE + dataLen;
		int pos = FLVTAGHEADER_SIZE + dataLen;
		block[pos] = (byte)((tagSize >> 24) & 0xff);
		block[pos + 1] = (byte)((tagSize >> 16) & 0xff);
		block[pos + 2] = (byte)((tagSize >> 8) & 0xff);
		block[pos + 3] = (byte)(tagSize & 0xff);
		return block;
	}
}
