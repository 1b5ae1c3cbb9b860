package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * MPEG-4 Part 2 video (ISO/IEC 14496-2) helpers: the configuration headers and the VOP type of a frame.
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VOP = 0xB6;

	/**
	 * Indexed by aspect_ratio_info; codes 0 and 1 give 1:1, and codes 6 to 14 leave the 1:1
	 * default.
	 */
	public final static int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] buffer, int pos, int end)
	{
		// Four bytes must remain so that the code byte after 00 00 01 can be read.
		return pos + 4 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1;
	}

	private static boolean isVOLStartCode(int code)
	{
		return code >= 0x20 && code <= 0x2f;
	}

	/**
	 * Decodes the visual object sequence and video object layer headers in the bytes.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] codecBytes, int off, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = off + len;
		for (int i = off; i < end - 4; i++)
		{
			if (!isStartCode(codecBytes, i, end))
				continue;
			int code = codecBytes[i + 3] & 0xff;
			if (code == STARTCODE_VOS && i + 4 < end)
			{
				// High nibble is the profile, low nibble the level, e.g. 0xF3 gives profile 15,
				// level 3.
				int profileAndLevel = codecBytes[i + 4] & 0xff;
				info.profile = profileAndLevel >> 4;
				info.level = profileAndLevel & 0x0f;
			}
			else if (isVOLStartCode(code))
			{
				// Positions are in bits; only the first VOL header is decoded.
				decodeVOL(codecBytes, (i + 4) * 8, end * 8, info);
				break;
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// E.g. 352x288 with a 12:11 pixel aspect displays as 384x288.
		if (info.par_width > 0 && info.par_height > 0 && info.par_width != info.par_height)
			info.displayWidth = info.frameWidth * info.par_width / info.par_height;
		return info;
	}

	private static void decodeVOL(byte[] data, int bitPos, int bitEnd, MPEG4CodecConfigInfo info)
	{
		// A one-element array, so that bits can advance the caller's position.
		int[] pos = new int[] {bitPos};
		try
		{
			bits(data, pos, bitEnd, 1); // random accessible vol
			info.objectType = bits(data, pos, bitEnd, 8);
			int verid = 1;
			if (bits(data, pos, bitEnd, 1) == 1) // is object layer identifier
			{
				verid = bits(data, pos, bitEnd, 4);
				bits(data, pos, bitEnd, 3);
			}
			info.aspect_ratio_info = bits(data, pos, bitEnd, 4);
			if (info.aspect_ratio_info == 15)
			{
				info.par_width = bits(data, pos, bitEnd, 8);
				info.par_height = bits(data, pos, bitEnd, 8);
			}
			else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
			{
				info.par_width = PIXEL_ASPECT[info.aspect_ratio_info][0];
				info.par_height = PIXEL_ASPECT[info.aspect_ratio_info][1];
			}
			if (bits(data, pos, bitEnd, 1) == 1) // vol control parameters
			{
				bits(data, pos, bitEnd, 3); // chroma format, low delay
				if (bits(data, pos, bitEnd, 1) == 1) // vbv parameters
					pos[0] += 79;
			}
			int shape = bits(data, pos, bitEnd, 2);
			if (shape == 3 && verid != 1)
				bits(data, pos, bitEnd, 4);
			bits(data, pos, bitEnd, 1); // marker
			int resolution = bits(data, pos, bitEnd, 16);
			info.timeIncrementResolution = resolution;
			bits(data, pos, bitEnd, 1); // marker
			if (bits(data, pos, bitEnd, 1) == 1) // fixed vop rate
			{
				int incrementBits = 1;
				// The increment field is as wide as needed to count up to the resolution, e.g.
				// 30000 needs 15 bits; an increment of 1001 then gives about 29.97.
				while (resolution > 0 && (1 << incrementBits) < resolution)
					incrementBits++;
				int increment = bits(data, pos, bitEnd, incrementBits);
				if (increment > 0)
					info.frameRate = (double)resolution / increment;
			}
			// The frame size is present only for rectangular shape 0, with a marker bit before
			// each dimension.
			if (shape == 0)
			{
				bits(data, pos, bitEnd, 1);
				info.frameWidth = bits(data, pos, bitEnd, 13);
				bits(data, pos, bitEnd, 1);
				info.frameHeight = bits(data, pos, bitEnd, 13);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// a short header: keep what was read
		}
	}

	private static int bits(byte[] data, int[] pos, int bitEnd, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			// Stops at bitEnd, so a header is never read past the given range even if the array is
			// longer.
			if (pos[0] >= bitEnd)
				throw new ArrayIndexOutOfBoundsException(pos[0]);
			// Most significant bit first.
			value = (value << 1) | ((data[pos[0] >> 3] >> (7 - (pos[0] & 7))) & 0x01);
			pos[0]++;
		}
		return value;
	}

	/**
	 * The configuration headers in front of the first VOP of the packet; null if the packet has no video object layer header.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return null;

		// From the first start code up to the first VOP; with no VOP, to the end of the packet.
		int configStart = -1;
		int configEnd = len;
		boolean hasVOL = false;
		for (int i = 0; i < len - 4; i++)
		{
			if (!isStartCode(buffer, i, len))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == STARTCODE_VOP)
			{
				configEnd = i;
				break;
			}
			if (configStart < 0)
				configStart = i;
			hasVOL |= isVOLStartCode(code);
		}

		// Other headers without a VOL header still give null.
		if (!hasVOL)
			return null;
		byte[] codecBytes = new byte[configEnd - configStart];
		System.arraycopy(buffer, configStart, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Sets the packet's frame type from its VOP coding type (I: key, P and S: inter, B: disposable)
	 * and makes its data one fragment; false if the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecBytes)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return false;

		int frameType = -1;
		for (int i = 0; i < len - 4; i++)
		{
			if (isStartCode(buffer, i, len) && (buffer[i + 3] & 0xff) == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits of the byte after the start code: 0 becomes
				// frame type 1, 2 becomes 3, and 1 or 3 become 2.
				int codingType = (buffer[i + 4] >> 6) & 0x03;
				frameType = (codingType == 0) ? 1 : ((codingType == 2) ? 3 : 2);
				break;
			}
		}
		if (frameType < 0)
			return false;

		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		// The whole packet becomes a single fragment, replacing the fragments it had.
		rtpPacket.addFragment(new RTPPacketFragment(buffer, 0, len));
		return true;
	}
}
