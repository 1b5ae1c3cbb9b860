/*
 * Converts H.264 configuration and video payloads between avcC records, SPS/PPS lists from RTP,
 * and start code delimited or length prefixed NAL streams. decodeAVCC runs breakApartAVCC, then
 * decodeSPS, which strips emulation prevention bytes and reads fields through BitStream, ending in
 * decodeVUI for aspect ratio and frame rate. findNALUnits and splitAtStartCodes locate NAL units
 * as {offset, length} pairs that extractCodecConfigFromFrame and extractFrameType walk, while
 * fixH264VideoNALLenStartcodeMix and breakH264PacketIntoDelimitedNALUnits rewrite one framing into
 * the other. The static methods share no state; BitStream holds the only mutable position.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: avcC records (ISO/IEC 14496-15), sequence parameter sets and NAL units (ITU-T H.264).
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;

	public static final byte[] NAL_STARTCODE = {0, 0, 0, 1};

	/**
	 * Indexed by nal_unit_type; types 16 and above get a numbered label instead.
	 */
	private static final String[] NALTYPE_NAMES = {"unspecified", "slice", "slice partition A", "slice partition B", "slice partition C",
		"IDR slice", "SEI", "SPS", "PPS", "access unit delimiter", "end of sequence", "end of stream", "filler data",
		"SPS extension", "prefix NAL", "subset SPS"};

	/**
	 * Indexed by the VUI aspect_ratio_idc; entry 0 (unspecified) is 1:1, and decodeVUI looks up
	 * only 1 to 16.
	 */
	private static final int[][] SAR_TABLE = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static String nalUnitTypeToStr(int nalType)
	{
		if (nalType >= 0 && nalType < NALTYPE_NAMES.length)
			return NALTYPE_NAMES[nalType];
		return "NAL type "+nalType;
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		}
		return profileIDC+"";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc is ten times the level: 31 gives 3.1, 40 gives 4.
		if (levelIDC % 10 == 0)
			return (levelIDC / 10)+"";
		return (levelIDC / 10)+"."+(levelIDC % 10);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0);
	}

	/**
	 * Decodes the first SPS of the avcC record at offset; null if there is none.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null)
			return null;
		// The record is taken to run to the end of the array.
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		return decodeSPS(parts.sps, 0, parts.sps.length);
	}

	/**
	 * Splits an avcC record into its profile/level bytes and parameter sets; null if it is malformed.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		// Version byte must be 1; seven bytes cover the five fixed bytes, the SPS count and at
		// least one more byte.
		if (avcc == null || offset < 0 || len < 7 || offset + len > avcc.length || avcc[offset] != 1)
			return null;

		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.profileLevel = new byte[3];
		System.arraycopy(avcc, offset + 1, parts.profileLevel, 0, 3);
		// lengthSizeMinusOne sits in the low two bits, so NAL lengths are 1 to 4 bytes.
		parts.nalLengthSize = (avcc[offset + 4] & 0x03) + 1;

		int end = offset + len;
		int pos = offset + 5;
		// Five bit SPS count; every SPS is read to advance pos, but only the first is kept.
		int spsCount = avcc[pos++] & 0x1f;
		for (int i = 0; i < spsCount; i++)
		{
			byte[] nal = readParameterSet(avcc, pos, end);
			if (nal == null)
				return null;
			pos += 2 + nal.length;
			if (parts.sps == null)
				parts.sps = nal;
		}
		// A record ending after its SPSs is accepted with an empty PPS list.
		if (pos >= end)
			return parts;
		int ppsCount = avcc[pos++] & 0xff;
		for (int i = 0; i < ppsCount; i++)
		{
			byte[] nal = readParameterSet(avcc, pos, end);
			if (nal == null)
				return null;
			pos += 2 + nal.length;
			parts.ppss.add(nal);
		}
		return parts;
	}

	private static byte[] readParameterSet(byte[] buffer, int pos, int end)
	{
		// Each set has a 16 bit big endian length; one running past end makes the caller reject
		// the whole record.
		if (pos + 2 > end)
			return null;
		int nalLen = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
		if (pos + 2 + nalLen > end)
			return null;
		byte[] nal = new byte[nalLen];
		System.arraycopy(buffer, pos + 2, nal, 0, nalLen);
		return nal;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	/**
	 * Builds an avcC record (four byte NAL lengths) from an SPS and its PPSs; the profile/level bytes
	 * come from profileLevel when given, else from the SPS.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		byte[] sps = codecConfigInfo.sps;
		List<byte[]> ppss = codecConfigInfo.ppss;
		// The SPS needs four bytes because bytes 1 to 3 (profile, constraint flags, level) may be
		// copied as the profile/level fields.
		if (sps == null || sps.length < 4 || ppss == null || ppss.isEmpty())
			return null;

		// Six header bytes, two length bytes and the SPS, one PPS count byte, then two length
		// bytes plus data per PPS.
		int size = 6 + 2 + sps.length + 1;
		for (byte[] pps : ppss)
			size += 2 + pps.length;

		byte[] avcc = new byte[size];
		avcc[0] = 1;
		if (profileLevel != null && profileLevel.length >= 3)
			System.arraycopy(profileLevel, 0, avcc, 1, 3);
		else
			System.arraycopy(sps, 1, avcc, 1, 3);
		// Reserved bits set and lengthSizeMinusOne 3, so readers expect four byte NAL lengths.
		avcc[4] = (byte)0xff;
		// Three reserved bits, then an SPS count of one.
		avcc[5] = (byte)0xe1;
		int pos = writeParameterSet(sps, avcc, 6);
		avcc[pos++] = (byte)ppss.size();
		for (byte[] pps : ppss)
			pos = writeParameterSet(pps, avcc, pos);
		return avcc;
	}

	private static int writeParameterSet(byte[] nal, byte[] buffer, int pos)
	{
		buffer[pos] = (byte)((nal.length >> 8) & 0xff);
		buffer[pos + 1] = (byte)(nal.length & 0xff);
		System.arraycopy(nal, 0, buffer, pos + 2, nal.length);
		return pos + 2 + nal.length;
	}

	/**
	 * Finds the SPS and PPSs of a frame, start code delimited or with four byte NAL lengths; null if either is missing.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
		for (int[] nal : findNALUnits(buffer, offset, len))
		{
			// The NAL type is the low five bits of the first NAL byte.
			int nalType = buffer[nal[0]] & 0x1f;
			if (nalType != NALTYPE_SPS && nalType != NALTYPE_PPS)
				continue;
			byte[] nalBytes = new byte[nal[1]];
			System.arraycopy(buffer, nal[0], nalBytes, 0, nal[1]);
			if (nalType == NALTYPE_SPS)
			{
				// Only the first SPS is kept; every PPS is added in order, and the list is created
				// on the first PPS if the info holds none.
				if (codecConfigInfo.sps == null)
					codecConfigInfo.sps = nalBytes;
			}
			else
			{
				if (codecConfigInfo.ppss == null)
					codecConfigInfo.ppss = new ArrayList<byte[]>();
				codecConfigInfo.ppss.add(nalBytes);
			}
		}
		if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
			return null;
		return codecConfigInfo;
	}

	private static boolean startsWithStartCode(byte[] buffer, int offset, int len)
	{
		// Matches 00 00 01 or 00 00 00 01 at offset; four bytes are required even for the short
		// form.
		return len >= 4 && buffer[offset] == 0 && buffer[offset + 1] == 0 && (buffer[offset + 2] == 1 || (buffer[offset + 2] == 0 && buffer[offset + 3] == 1));
	}

	private static boolean lengthPrefixesReachEnd(byte[] buffer, int pos, int end)
	{
		// True only when the data parses as positive four byte lengths landing exactly on end.
		// Example: 00 00 00 01 09 is a length of 1 plus one byte, so it counts as length prefixed
		// although it also starts like a start code.
		while (pos + 4 <= end)
		{
			int nalLen = readInt32(buffer, pos);
			if (nalLen <= 0 || nalLen > end - pos - 4)
				return false;
			pos += 4 + nalLen;
		}
		return pos == end;
	}

	/**
	 * The NAL units ({offset, length}) of a frame, start code delimited or with four byte NAL lengths.
	 */
	private static List<int[]> findNALUnits(byte[] buffer, int offset, int len)
	{
		// Start codes win only when the data does not also parse cleanly as lengths; otherwise
		// lengths are read until the first that is zero, negative or runs past end, keeping the
		// units before it.
		if (startsWithStartCode(buffer, offset, len) && !lengthPrefixesReachEnd(buffer, offset, offset + len))
			return splitAtStartCodes(buffer, offset, offset + len, 3);

		List<int[]> nals = new ArrayList<int[]>();
		int pos = offset;
		int end = offset + len;
		// Strict less-than leaves at least one byte after each length.
		while (pos + 4 < end)
		{
			int nalLen = readInt32(buffer, pos);
			pos += 4;
			if (nalLen <= 0 || nalLen > end - pos)
				break;
			nals.add(new int[] {pos, nalLen});
			pos += nalLen;
		}
		return nals;
	}

	/**
	 * Splits start code delimited data; minStartCode 3 finds 00 00 01 and 00 00 00 01, 4 only the latter.
	 */
	private static List<int[]> splitAtStartCodes(byte[] buffer, int start, int end, int minStartCode)
	{
		List<int[]> nals = new ArrayList<int[]>();
		// nalStart stays -1 until the first start code, and bytes before it become a unit of their
		// own. Example: 00 00 01 67 AA 00 00 00 01 68 BB gives {3, 2} and {9, 2}.
		int nalStart = -1;
		int pos = start;
		while (pos + 3 <= end)
		{
			int codeLen = 0;
			if (buffer[pos] == 0 && buffer[pos + 1] == 0)
			{
				// With minStartCode 4 a three byte code never matches, so only the 00 00 00 01
				// branch can set codeLen.
				if (buffer[pos + 2] == 1 && minStartCode <= 3)
					codeLen = 3;
				else if (pos + 4 <= end && buffer[pos + 2] == 0 && buffer[pos + 3] == 1)
					codeLen = 4;
			}
			if (codeLen == 0)
			{
				pos++;
				continue;
			}
			if (nalStart >= 0)
				addNAL(nals, buffer, nalStart, pos);
			else if (pos > start)
				nals.add(new int[] {start, pos - start});
			pos += codeLen;
			nalStart = pos;
		}
		if (nalStart >= 0)
			addNAL(nals, buffer, nalStart, end);
		else if (end > start)
			nals.add(new int[] {start, end - start});
		return nals;
	}

	private static void addNAL(List<int[]> nals, byte[] buffer, int nalStart, int nalEnd)
	{
		// trailing zero bytes belong to the next start code
		while (nalEnd > nalStart && buffer[nalEnd - 1] == 0)
			nalEnd--;
		// Units left empty after trimming, such as between two adjacent start codes, are dropped.
		if (nalEnd > nalStart)
			nals.add(new int[] {nalStart, nalEnd - nalStart});
	}

	private static int readInt32(byte[] buffer, int pos)
	{
		return ((buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
	}

	private static void writeInt32(int value, byte[] buffer, int pos)
	{
		buffer[pos] = (byte)((value >> 24) & 0xff);
		buffer[pos + 1] = (byte)((value >> 16) & 0xff);
		buffer[pos + 2] = (byte)((value >> 8) & 0xff);
		buffer[pos + 3] = (byte)(value & 0xff);
	}

	/**
	 * Rewrites video data whose NAL units mix four byte lengths and start codes so that every NAL
	 * unit has a four byte length. The bytes before offset (the FLV video header) are kept.
	 * nalFixParam is the shortest start code to look for: 3 (00 00 01) or 4 (00 00 00 01).
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int nalFixParam)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		// Each step either finds the rest start code delimited, reads a valid four byte length
		// whose payload is itself split at any start codes inside it, or on a bad length splits
		// all that is left at start codes; a length prefixed unit with embedded start codes thus
		// becomes several units.
		while (pos < end)
		{
			if (startsWithStartCode(data, pos, end - pos) && !lengthPrefixesReachEnd(data, pos, end))
			{
				nals.addAll(splitAtStartCodes(data, pos, end, nalFixParam));
				break;
			}
			int nalLen = (pos + 4 <= end) ? readInt32(data, pos) : -1;
			if (nalLen <= 0 || nalLen > end - pos - 4)
			{
				nals.addAll(splitAtStartCodes(data, pos, end, nalFixParam));
				break;
			}
			nals.addAll(splitAtStartCodes(data, pos + 4, pos + 4 + nalLen, nalFixParam));
			pos += 4 + nalLen;
		}

		// Output size is the header bytes plus four length bytes and the data of each unit.
		int size = offset;
		for (int[] nal : nals)
			size += 4 + nal[1];
		byte[] fixed = new byte[size];
		// The header copied is data[0, offset), so offset is both the header length and where NAL
		// data begins.
		System.arraycopy(data, 0, fixed, 0, offset);
		int writePos = offset;
		for (int[] nal : nals)
		{
			writeInt32(nal[1], fixed, writePos);
			System.arraycopy(data, nal[0], fixed, writePos + 4, nal[1]);
			writePos += 4 + nal[1];
		}
		return fixed;
	}

	/**
	 * The FLV frame type of length prefixed video data: 1 key frame (IDR slice), 3 disposable
	 * (a slice no picture refers to), 2 any other inter frame; -1 if there is no slice.
	 */
	public static int extractFrameType(byte[] data, int offset, int len)
	{
		int frameType = -1;
		for (int[] nal : findNALUnits(data, offset, len))
		{
			int nalHeader = data[nal[0]] & 0xff;
			int nalType = nalHeader & 0x1f;
			// An IDR slice returns at once; otherwise any reference slice (nal_ref_idc bits 0x60
			// nonzero) fixes the result at 2, and only non-reference slices alone give 3. Types 1
			// to 4 count as slices.
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType >= NALTYPE_SLICE && nalType <= 4 && frameType != 2)
				frameType = ((nalHeader & 0x60) == 0) ? 3 : 2;
		}
		return frameType;
	}

	/**
	 * Smooth Streaming CodecPrivateData: the SPS and PPSs, each after a start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts configParts)
	{
		if (configParts == null || configParts.sps == null)
			return null;
		int size = 4 + configParts.sps.length;
		for (byte[] pps : configParts.ppss)
			size += 4 + pps.length;
		byte[] data = new byte[size];
		// Every unit, the SPS included, gets a four byte start code.
		System.arraycopy(NAL_STARTCODE, 0, data, 0, 4);
		System.arraycopy(configParts.sps, 0, data, 4, configParts.sps.length);
		int pos = 4 + configParts.sps.length;
		for (byte[] pps : configParts.ppss)
		{
			System.arraycopy(NAL_STARTCODE, 0, data, pos, 4);
			System.arraycopy(pps, 0, data, pos + 4, pps.length);
			pos += 4 + pps.length;
		}
		return data;
	}

	/**
	 * Turns length prefixed NAL units into start code delimited ones; a key frame without its own
	 * SPS/PPS gets those of configParts in front.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts configParts)
	{
		// NAL length size comes from the avcC when configParts is given, else four; parsing stops
		// at the first length that is zero or runs past end.
		int nalLengthSize = (configParts != null) ? configParts.nalLengthSize : 4;
		List<int[]> nals = new ArrayList<int[]>();
		boolean hasSPS = false;
		boolean hasPPS = false;
		int pos = offset;
		int end = offset + len;
		while (pos + nalLengthSize <= end)
		{
			int nalLen = 0;
			// Lengths of nalLengthSize bytes are read big endian.
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (buffer[pos + i] & 0xff);
			pos += nalLengthSize;
			if (nalLen <= 0 || nalLen > end - pos)
				break;
			int nalType = buffer[pos] & 0x1f;
			hasSPS |= nalType == NALTYPE_SPS;
			hasPPS |= nalType == NALTYPE_PPS;
			nals.add(new int[] {pos, nalLen});
			pos += nalLen;
		}

		RTPPacketFragmentList fragments = new RTPPacketFragmentList();
		// Only key frames lacking the SPS or a PPS get parameter sets from configParts, ahead of
		// the frame's own units: the SPS only if absent, all stored PPSs only if the frame has
		// none.
		if (frameType == 1 && configParts != null && !(hasSPS && hasPPS))
		{
			if (configParts.sps != null && !hasSPS)
			{
				fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, 4));
				fragments.addPacketFragment(new RTPPacketFragment(configParts.sps, 0, configParts.sps.length));
			}
			if (!hasPPS)
			{
				for (byte[] pps : configParts.ppss)
				{
					fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, 4));
					fragments.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
				}
			}
		}
		for (int[] nal : nals)
		{
			fragments.addPacketFragment(new RTPPacketFragment(NAL_STARTCODE, 0, 4));
			// Each unit is passed as buffer with its offset and length, after the shared
			// NAL_STARTCODE array.
			fragments.addPacketFragment(new RTPPacketFragment(buffer, nal[0], nal[1]));
		}
		return fragments;
	}

	/**
	 * Decodes a sequence parameter set NAL unit (with its NAL header); null if it is not one.
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] nal, int offset, int len)
	{
		// Requires type 7 in the NAL header and four bytes for header, profile, constraint flags
		// and level.
		if (nal == null || len < 4 || (nal[offset] & 0x1f) != NALTYPE_SPS)
			return null;

		// remove the emulation prevention bytes
		byte[] rbsp = new byte[len - 1];
		int rbspLen = 0;
		int zeros = 0;
		// Starts after the one byte NAL header. A 03 after two zero bytes is dropped and resets
		// the count: 00 00 03 01 becomes 00 00 01.
		for (int i = offset + 1; i < offset + len; i++)
		{
			int b = nal[i] & 0xff;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			rbsp[rbspLen++] = (byte)b;
		}

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			BitStream bits = new BitStream(rbsp, rbspLen);
			// profile_idc, constraint flags (skipped), level_idc, then seq_parameter_set_id.
			info.profileIDC = bits.u(8);
			bits.u(8);
			info.levelIDC = bits.u(8);
			bits.ue();

			int chromaFormat = 1;
			boolean separateColourPlane = false;
			int p = info.profileIDC;
			// These profiles carry chroma format, bit depths, the transform bypass flag and
			// optional scaling lists; all others imply 4:2:0.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				chromaFormat = bits.ue();
				if (chromaFormat == 3)
					separateColourPlane = bits.u(1) == 1;
				bits.ue();
				bits.ue();
				bits.u(1);
				if (bits.u(1) == 1)
				{
					// Six 4x4 lists of 16 entries, then 8x8 lists of 64: two of them, or six with
					// 4:4:4.
					int lists = (chromaFormat != 3) ? 8 : 12;
					for (int i = 0; i < lists; i++)
					{
						if (bits.u(1) == 1)
							skipScalingList(bits, (i < 6) ? 16 : 64);
					}
				}
			}

			// log2_max_frame_num, then picture order count fields laid out by pic_order_cnt_type.
			bits.ue();
			int pocType = bits.ue();
			if (pocType == 0)
				bits.ue();
			else if (pocType == 1)
			{
				bits.u(1);
				bits.se();
				bits.se();
				int cycle = bits.ue();
				for (int i = 0; i < cycle; i++)
					bits.se();
			}
			// max_num_ref_frames and the gaps flag precede the size in macroblocks.
			bits.ue();
			bits.u(1);
			int widthInMbs = bits.ue() + 1;
			int heightInMapUnits = bits.ue() + 1;
			int frameMbsOnly = bits.u(1);
			// When frame_mbs_only is 0 an adaptive frame/field flag follows, and map units count
			// double in height below.
			if (frameMbsOnly == 0)
				bits.u(1);
			bits.u(1);

			int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
			if (bits.u(1) == 1)
			{
				cropLeft = bits.ue();
				cropRight = bits.ue();
				cropTop = bits.ue();
				cropBottom = bits.ue();
			}

			int chromaArrayType = separateColourPlane ? 0 : chromaFormat;
			// Crop offsets are in chroma sample units: 2 by 2 for 4:2:0, doubled vertically when
			// frame_mbs_only is 0. Example 1920x1080: 120 macroblocks wide, 68 map units,
			// cropBottom 4 gives 68*16 - 2*4 = 1080.
			int cropUnitX = (chromaArrayType == 0) ? 1 : ((chromaFormat == 3) ? 1 : 2);
			int cropUnitY = ((chromaArrayType == 0) ? 1 : ((chromaFormat == 1) ? 2 : 1)) * (2 - frameMbsOnly);

			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

			if (bits.u(1) == 1)
				decodeVUI(bits, info);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// a short SPS ends the VUI early: keep what was read
		}

		info.displayHeight = info.height;
		info.displayWidth = info.width;
		// Non-square pixels scale only the width, rounded to nearest: 720 with SAR 16:11 gives
		// (11520 + 5) / 11 = 1047.
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (int)(((long)info.width * info.sarWidth + info.sarHeight / 2) / info.sarHeight);
		return info;
	}

	private static void decodeVUI(BitStream bits, H264CodecConfigInfo info)
	{
		// Index 255 carries an explicit 16 bit SAR; indexes 17 to 254 leave 1:1.
		if (bits.u(1) == 1)
		{
			int aspectRatioIdc = bits.u(8);
			if (aspectRatioIdc == 255)
			{
				info.sarWidth = bits.u(16);
				info.sarHeight = bits.u(16);
			}
			else if (aspectRatioIdc > 0 && aspectRatioIdc < SAR_TABLE.length)
			{
				info.sarWidth = SAR_TABLE[aspectRatioIdc][0];
				info.sarHeight = SAR_TABLE[aspectRatioIdc][1];
			}
		}
		// Overscan, video signal type (4 bits, plus 24 bits of colour description) and chroma
		// location are skipped to reach the timing info.
		if (bits.u(1) == 1)
			bits.u(1);
		if (bits.u(1) == 1)
		{
			bits.u(4);
			if (bits.u(1) == 1)
				bits.u(24);
		}
		if (bits.u(1) == 1)
		{
			bits.ue();
			bits.ue();
		}
		if (bits.u(1) == 1)
		{
			// Each 32 bit value is read as two 16 bit halves into a long so it stays unsigned.
			// time_scale 60000 over 2 * 1001 gives about 29.97.
			long unitsInTick = ((long)bits.u(16) << 16) | bits.u(16);
			long timeScale = ((long)bits.u(16) << 16) | bits.u(16);
			if (unitsInTick > 0 && timeScale > 0)
				info.frameRate = timeScale / (2.0 * unitsInTick);
		}
	}

	private static void skipScalingList(BitStream bits, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			// Follows the scaling_list syntax: a delta is read only while nextScale is nonzero, so
			// a zero ends the reads for that list.
			if (nextScale != 0)
				nextScale = (lastScale + bits.se() + 256) % 256;
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Reads the fixed and Exp-Golomb coded fields of an RBSP; reading past the end throws ArrayIndexOutOfBoundsException.
	 */
	private static class BitStream
	{
		private final byte[] data;
		private final int bitLen;
		private int bitPos = 0;

		BitStream(byte[] data, int len)
		{
			this.data = data;
			// data may be longer than len; only the first len bytes are readable.
			this.bitLen = len * 8;
		}

		int u(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				// Throwing here lets decodeSPS keep the fields read so far.
				if (bitPos >= bitLen)
					throw new ArrayIndexOutOfBoundsException(bitPos);
				value = (value << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01);
				bitPos++;
			}
			return value;
		}

		int ue()
		{
			int zeros = 0;
			// Counts leading zeros, consuming the terminating 1, and throws past 31; the value is
			// 2^zeros - 1 plus the next zeros bits. Example 00111: two zeros, suffix 3, result 6.
			while (u(1) == 0)
			{
				if (++zeros > 31)
					throw new ArrayIndexOutOfBoundsException(bitPos);
			}
			return (int)((1L << zeros) - 1 + (zeros > 0 ? u(zeros) & 0xffffffffL : 0));
		}

		int se()
		{
			int k = ue();
			// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
			return ((k & 1) == 1) ? (k + 1) / 2 : -(k / 2);
		}
	}
}
