package com.lanteza.wms.media.ts;

/**
 * MPEG-2 transport stream (ISO/IEC 13818-1) tables: PAT and PMT packets with their CRC.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAMTYPE_AUDIO_AAC = 0x0f;
	public static final int STREAMTYPE_METADATA = 0x15;

	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x80000000) != 0) ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * The CRC-32 of the MPEG-2 sections (polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection).
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		// No final XOR, so recomputing over a section together with its CRC gives 0.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ data[i]) & 0xff];
		return crc;
	}

	/**
	 * The stream type of an FLV video codec id (7 H.264, 10 MPEG-4, 11 MPEG-2); -1 if none fits.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_VIDEO_H264;
		case 10:
			return STREAMTYPE_VIDEO_MPEG4;
		case 11:
			return STREAMTYPE_VIDEO_MPEG2;
		}
		return -1;
	}

	/**
	 * The stream type of an FLV audio codec id (2 and 14 MP3, 10 AAC); -1 if none fits.
	 */
	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
		case 2:
		case 14:
			return STREAMTYPE_AUDIO_MPEG1;
		case 10:
			return STREAMTYPE_AUDIO_AAC;
		}
		return -1;
	}

	/**
	 * As audioCodecToStreamType: AAC goes out in ADTS frames (stream type 0x0F) whatever its object type.
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		// The object type does not change the result.
		return audioCodecToStreamType(audioCodec);
	}

	private static int writePacketHeader(byte[] buffer, int offset, int pid, long continuity)
	{
		// 0x47 is the sync byte; 0x40 marks a payload unit start, and the PID keeps 13 bits.
		buffer[offset] = 0x47;
		buffer[offset + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buffer[offset + 2] = (byte)(pid & 0xff);
		// 0x10 means payload only, with no adaptation field; only the low 4 bits of continuity are
		// used, so callers can pass a running count.
		buffer[offset + 3] = (byte)(0x10 | (continuity & 0x0f));
		// A zero pointer field puts the section right after this byte.
		buffer[offset + 4] = 0; // pointer field
		return offset + 5;
	}

	private static void finishSection(byte[] buffer, int packetOffset, int sectionStart, int pos)
	{
		// Counts from after the length field through the 4 CRC bytes; e.g. the PAT has 5 header
		// bytes, a 4 byte program entry and the CRC, giving 13.
		int sectionLength = pos - (sectionStart + 3) + 4;
		// 0xb0 sets the section syntax bit and the reserved bits above the 12-bit length.
		buffer[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buffer[sectionStart + 2] = (byte)(sectionLength & 0xff);
		// The CRC covers the section from the table id and includes the length, so the length must
		// be written first.
		int crc = crc32(buffer, sectionStart, pos - sectionStart);
		buffer[pos++] = (byte)(crc >>> 24);
		buffer[pos++] = (byte)(crc >>> 16);
		buffer[pos++] = (byte)(crc >>> 8);
		buffer[pos++] = (byte)crc;
		// Stuffing with 0xff to the end of the 188 byte packet; the buffer must have 188 bytes
		// from packetOffset.
		while (pos < packetOffset + TS_PACKETLEN)
			buffer[pos++] = (byte)0xff;
	}

	private static int writeSectionStart(byte[] buffer, int pos, int tableId, int tableIdExtension)
	{
		buffer[pos] = (byte)tableId;
		// The two bytes skipped here are filled in by finishSection once the length is known.
		pos += 3; // section syntax and length: finishSection
		buffer[pos++] = (byte)(tableIdExtension >> 8);
		buffer[pos++] = (byte)tableIdExtension;
		// 0xc1: reserved bits set, version 0, current_next set.
		buffer[pos++] = (byte)0xc1; // version 0, current
		buffer[pos++] = 0; // section number
		buffer[pos++] = 0; // last section number
		return pos;
	}

	/**
	 * Writes a 188 byte packet holding the program association table (one program, its PMT on PID_PMT).
	 */
	public static void fillPAT(byte[] buffer, int offset, long continuity)
	{
		int sectionStart = writePacketHeader(buffer, offset, PID_PAT, continuity);
		// Table id 0 is the PAT; the extension is the transport stream id.
		int pos = writeSectionStart(buffer, sectionStart, 0x00, 1);
		buffer[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buffer[pos++] = (byte)PROGRAM_NUMBER;
		// 0xe0 sets the reserved bits over the 13-bit PID; PID_PMT 0x1000 gives F0 00.
		buffer[pos++] = (byte)(0xe0 | (PID_PMT >> 8));
		buffer[pos++] = (byte)(PID_PMT & 0xff);
		finishSection(buffer, offset, sectionStart, pos);
	}

	public static void fillPMT(byte[] buffer, int offset, long continuity, int videoPid, int audioPid, int videoStreamType, int audioStreamType)
	{
		// A dataPid of -1 leaves out the metadata stream.
		fillPMT(buffer, offset, continuity, videoPid, audioPid, -1, videoStreamType, audioStreamType);
	}

	/**
	 * Writes a 188 byte packet holding the program map table: the video and audio streams whose
	 * stream type is known (above 0) and, with a data PID above 0, a timed metadata stream.
	 * The PCR is carried on the video PID, or on the audio PID when there is no video.
	 */
	public static void fillPMT(byte[] buffer, int offset, long continuity, int videoPid, int audioPid, int dataPid, int videoStreamType, int audioStreamType)
	{
		int sectionStart = writePacketHeader(buffer, offset, PID_PMT, continuity);
		int pos = writeSectionStart(buffer, sectionStart, 0x02, PROGRAM_NUMBER);
		// With neither stream type known the audio PID still becomes the PCR PID.
		int pcrPid = (videoStreamType > 0) ? videoPid : audioPid;
		buffer[pos++] = (byte)(0xe0 | ((pcrPid >> 8) & 0x1f));
		buffer[pos++] = (byte)(pcrPid & 0xff);
		// A zero program_info_length, with its reserved bits set.
		buffer[pos++] = (byte)0xf0; // no program descriptors
		buffer[pos++] = 0;
		if (videoStreamType > 0)
			pos = writeStream(buffer, pos, videoStreamType, videoPid);
		if (audioStreamType > 0)
			pos = writeStream(buffer, pos, audioStreamType, audioPid);
		if (dataPid > 0)
			pos = writeStream(buffer, pos, STREAMTYPE_METADATA, dataPid);
		finishSection(buffer, offset, sectionStart, pos);
	}

	private static int writeStream(byte[] buffer, int pos, int streamType, int pid)
	{
		buffer[pos++] = (byte)streamType;
		buffer[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buffer[pos++] = (byte)(pid & 0xff);
		buffer[pos++] = (byte)0xf0; // no stream descriptors
		// A zero ES_info_length, so each stream entry is exactly 5 bytes.
		buffer[pos++] = 0;
		return pos;
	}
}
