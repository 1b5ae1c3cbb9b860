package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Reads the payload of the fragment boxes (trun, sdtp) and of the uuid boxes DVR chunks carry.
 * Each parser returns null for a null or too short box.
 */
public class AtomDetailParser
{
	public static final int UUID_SIZE = 16;

	private static long read(byte[] data, int pos, int len)
	{
		return AtomBytesToTree.readUnsigned(data, pos, len);
	}

	/**
	 * Codec info box: uuid, version, flags, codec id (2), duration (4), info size (2), serialized codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = (atom == null) ? null : atom.getData();
		// 20 = the 16 byte uuid, plus 1 version byte and 3 flag bytes.
		int pos = UUID_SIZE + 4;
		// The 8 fixed bytes are codec (2), duration (4) and info size (2), so at least 28 bytes
		// are needed.
		if (data == null || data.length < pos + 8)
			return null;

		UUIDCodecInfoData ret = new UUIDCodecInfoData();
		ret.codec = (int)read(data, pos, 2);
		ret.duration = read(data, pos + 2, 4);
		int infoSize = (int)read(data, pos + 6, 2);
		pos += 8;
		// At least 5 info bytes are needed for the version byte and 4 byte type. Info that runs
		// past the payload is skipped, leaving codecInfo null and type -1.
		if (infoSize >= 5 && pos + infoSize <= data.length)
		{
			// the serialized info starts with its version byte and its type (8 audio, 9 video)
			int type = (int)read(data, pos + 1, 4);
			IMediaCodecInfo codecInfo = null;
			if (type == 8)
				codecInfo = new MediaCodecInfoAudio();
			else if (type == 9)
				codecInfo = new MediaCodecInfoVideo();
			// Types other than 8 and 9 leave codecInfo null and type -1.
			if (codecInfo != null)
			{
				codecInfo.deserialize(data, pos, pos + infoSize);
				ret.codecInfo = codecInfo;
				ret.type = type;
			}
		}
		return ret;
	}

	/**
	 * Start time and duration box: uuid, version, flags, then both values in 8 bytes (version 1) or 4.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = (atom == null) ? null : atom.getData();
		if (data == null || data.length < UUID_SIZE + 4)
			return null;
		// data[UUID_SIZE] is the version byte. Version 1 needs 20 + 16 = 36 bytes; any other
		// version needs 20 + 8 = 28.
		int size = (data[UUID_SIZE] == 1) ? 8 : 4;
		int pos = UUID_SIZE + 4;
		if (data.length < pos + 2 * size)
			return null;

		UUIDDurationData ret = new UUIDDurationData();
		ret.startTime = read(data, pos, size);
		ret.duration = read(data, pos + size, size);
		return ret;
	}

	/**
	 * DVR header box: uuid, version, flags, timecode SQN, real, packet and 90kHz packet start (8 each),
	 * event and chunk duration (4 each), encryption info size (4) and bytes.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = (atom == null) ? null : atom.getData();
		int pos = UUID_SIZE + 4;
		// 44 = four 8 byte values, two 4 byte durations and the 4 byte encryption size, so at
		// least 64 bytes are needed.
		if (data == null || data.length < pos + 44)
			return null;

		UUIDDvrHeaderData ret = new UUIDDvrHeaderData();
		ret.timecodeSQN = read(data, pos, 8);
		ret.realStart = read(data, pos + 8, 8);
		ret.packetStart = read(data, pos + 16, 8);
		ret.packetStart90 = read(data, pos + 24, 8);
		ret.eventDuration = (int)read(data, pos + 32, 4);
		ret.chunkDuration = (int)read(data, pos + 36, 4);
		int encryptionSize = (int)read(data, pos + 40, 4);
		pos += 44;
		// A zero size, a size read as negative, or bytes running past the payload all leave
		// encryptionData null.
		if (encryptionSize > 0 && pos + encryptionSize <= data.length)
		{
			ret.encryptionData = new byte[encryptionSize];
			System.arraycopy(data, pos, ret.encryptionData, 0, encryptionSize);
		}
		return ret;
	}

	/**
	 * Sample dependency box: version, flags, then one byte per sample.
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = (atom == null) ? null : atom.getData();
		if (data == null || data.length < 4)
			return null;
		SdtpData ret = new SdtpData();
		// The length comes from the payload, not from any sample count.
		ret.data = new byte[data.length - 4];
		System.arraycopy(data, 4, ret.data, 0, ret.data.length);
		return ret;
	}

	/**
	 * Track run box: version, flags, sample count, the optional data offset and first sample flags,
	 * then per sample the fields the flags name (duration 0x100, size 0x200, flags 0x400, composition offset 0x800).
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = (atom == null) ? null : atom.getData();
		if (data == null || data.length < 8)
			return null;

		TrunData ret = new TrunData();
		int version = data[0] & 0xff;
		ret.flags = (int)read(data, 1, 3);
		long count = read(data, 4, 4);
		int pos = 8;
		// An optional field is read only if it fits; otherwise it stays 0 and pos does not move.
		if ((ret.flags & 0x01) != 0 && pos + 4 <= data.length)
		{
			ret.dataOffset = (int)read(data, pos, 4);
			pos += 4;
		}
		if ((ret.flags & 0x04) != 0 && pos + 4 <= data.length)
		{
			ret.firstSampleFlags = (int)read(data, pos, 4);
			pos += 4;
		}

		// Each flag in 0xf00 adds one 4 byte field per sample. For example, flags 0x301 give a
		// data offset and 8 bytes per sample. The loop ends at count or when a whole record no
		// longer fits.
		int fieldCount = Integer.bitCount(ret.flags & 0xf00);
		for (long i = 0; i < count && pos + 4 * fieldCount <= data.length; i++)
		{
			TrunDataRecord record = new TrunDataRecord();
			if ((ret.flags & 0x100) != 0)
			{
				record.duration = read(data, pos, 4);
				pos += 4;
			}
			if ((ret.flags & 0x200) != 0)
			{
				record.size = (int)read(data, pos, 4);
				pos += 4;
			}
			// The first sample takes firstSampleFlags unless the record carries its own flags
			// field, which is read next and wins.
			record.flags = (i == 0 && (ret.flags & 0x04) != 0) ? ret.firstSampleFlags : 0;
			if ((ret.flags & 0x400) != 0)
			{
				record.flags = (int)read(data, pos, 4);
				pos += 4;
			}
			if ((ret.flags & 0x800) != 0)
			{
				int offset = (int)read(data, pos, 4);
				// The offset is unsigned in version 0 and signed in version 1. For example, FF FF
				// FF FF gives 4294967295 or -1.
				record.ctts = (version == 0) ? (offset & 0xffffffffL) : offset;
				pos += 4;
			}
			ret.records.add(record);
		}
		return ret;
	}
}
