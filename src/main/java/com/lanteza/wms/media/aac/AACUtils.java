/*
 * Parses and writes AAC framing data: seven byte ADTS headers in raw streams and the
 * AudioSpecificConfig used as codec configuration. decodeFrame and decodeAACCodecConfig both fill
 * an AACFrame from the shared sample rate and channel tables, and frameToDTSBuffer and
 * encodeAACCodecConfig write those same fields back out. decodeFirstChunkAACP chains decodeFrame
 * and compareFrameParams to find a start position that two consecutive headers agree on.
 * codecConfigToWaveFormatEX decodes a config first and then wraps its bytes in a WAVEFORMATEX
 * block.
 */
package com.lanteza.wms.media.aac;

/**
 * AAC helpers: ADTS frame headers (ISO/IEC 13818-7) and the AudioSpecificConfig (ISO/IEC 14496-3).
 */
public class AACUtils
{
	/**
	 * Fixed plus variable header without CRC; a header with CRC is two bytes longer, which is why
	 * decodeFrame's minimum size depends on the protection bit.
	 */
	public static final int ADTS_HEADERSIZE = 7;

	/**
	 * Indexed by the four bit sampling frequency index; the last three entries are zero, so
	 * decodeFrame rejects those indexes and decodeAACCodecConfig reads index 15 as an explicit
	 * rate instead.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

	/**
	 * Indexed by channel configuration: index 7 maps to 8 channels, and 0 and every index above 7
	 * give 0.
	 */
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 0, 0, 0, 0, 0};

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		}
		// Unknown object types fall back to their decimal number.
		return objectType+"";
	}

	private static boolean isSync(byte[] buffer, int offset)
	{
		// Mask 0xf6 checks the twelve sync bits and the two layer bits; the MPEG version bit and
		// the protection absent bit may take either value.
		return (buffer[offset] & 0xff) == 0xff && (buffer[offset + 1] & 0xf6) == 0xf0;
	}

	/**
	 * Decodes the ADTS header at offset; null if there is no valid header there.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		int off = (int)offset;
		if (buffer == null || off < 0 || off + ADTS_HEADERSIZE > buffer.length || !isSync(buffer, off))
			return null;

		// Byte 2 holds profile (2 bits), rate index (4), a private bit and the high channel bit.
		// For header FF F1 50 80, 0x50 gives profile 1 and rate index 4 (44100).
		int rateIndex = (buffer[off + 2] >> 2) & 0x0f;
		if (AAC_SAMPLERATES[rateIndex] == 0)
			return null;

		boolean errorBitsAbsent = (buffer[off + 1] & 0x01) == 1;
		int frameSize = ((buffer[off + 3] & 0x03) << 11) | ((buffer[off + 4] & 0xff) << 3) | ((buffer[off + 5] & 0xe0) >> 5);
		// The 13 bit size spans bytes 3 to 5 and counts the header, so it must cover at least 7
		// bytes, or 9 when a CRC follows.
		if (frameSize < (errorBitsAbsent ? ADTS_HEADERSIZE : ADTS_HEADERSIZE + 2))
			return null;

		// Three bit channel configuration split over bytes 2 and 3; FF F1 50 80 gives 2.
		int channelIndex = ((buffer[off + 2] & 0x01) << 2) | ((buffer[off + 3] & 0xc0) >> 6);

		AACFrame frame = new AACFrame();
		// ADTS stores object type minus one, so profile 1 becomes object type 2 (LC).
		frame.setProfileObjectType(((buffer[off + 2] >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);
		frame.setErrorBitsAbsent(errorBitsAbsent);
		frame.setSize(frameSize);
		// The low two bits are the raw data block count minus one, each block 1024 samples.
		frame.setSampleCount(((buffer[off + 6] & 0x03) + 1) * 1024);
		return frame;
	}

	/**
	 * True if the ADTS header at offset has the given sample rate and channel indexes.
	 */
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		// Only bytes 2 and 3 are read, so four bytes from offset suffice; sync is not checked
		// here.
		if (offset + 4 > buffer.length)
			return false;
		int frameRateIndex = (buffer[offset + 2] >> 2) & 0x0f;
		int frameChannelIndex = ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] & 0xc0) >> 6);
		return frameRateIndex == rateIndex && frameChannelIndex == channelIndex;
	}

	/**
	 * Finds the position of the first ADTS frame that is followed by another frame with the same
	 * parameters (0 if there is none).
	 */
	public static long decodeFirstChunkAACP(byte[] data, int offset, long size)
	{
		long end = offset + size;
		// Every byte position is tried; a candidate counts only when the header at index plus
		// frame size syncs and repeats the rate and channel indexes, which filters out sync-like
		// bytes inside payload.
		for (int index = offset; index + ADTS_HEADERSIZE <= end; index++)
		{
			AACFrame frame = decodeFrame(data, index);
			if (frame == null)
				continue;
			int next = index + frame.getSize();
			if (next + 4 <= end && isSync(data, next) && compareFrameParams(data, next, frame.getRateIndex(), frame.getChannelIndex()))
				return index;
		}
		return 0;
	}

	/**
	 * Decodes an AudioSpecificConfig; null if it is too short or names no known sample rate.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || offset < 0 || offset + 2 > data.length)
			return null;

		// readBits works on absolute bit positions. Example config 12 10: object type 2, rate
		// index 4 (44100), channel index 2, then frameLengthFlag 0 gives 1024 samples.
		int bitPos = offset * 8;
		int objectType = readBits(data, bitPos, 5);
		bitPos += 5;
		// Object type 31 is an escape: the real type is 32 plus the next six bits.
		if (objectType == 31)
		{
			objectType = 32 + readBits(data, bitPos, 6);
			bitPos += 6;
		}

		int rateIndex = readBits(data, bitPos, 4);
		bitPos += 4;
		int sampleRate = 0;
		// Index 15 carries the sample rate itself in the next 24 bits.
		if (rateIndex == 0x0f)
		{
			if (bitPos + 24 > data.length * 8)
				return null;
			sampleRate = readBits(data, bitPos, 24);
			bitPos += 24;
		}
		else
			sampleRate = AAC_SAMPLERATES[rateIndex];
		if (sampleRate <= 0 || bitPos + 4 > data.length * 8)
			return null;

		int channelIndex = readBits(data, bitPos, 4);
		bitPos += 4;

		int coreObjectType = objectType;
		if ((objectType == 5 || objectType == 29) && bitPos + 9 <= data.length * 8)
		{
			// explicit SBR: skip the extension sample rate, the core object type follows
			int extIndex = readBits(data, bitPos, 4);
			// Extension index 15 is followed by a 24 bit explicit rate, so 28 bits are skipped
			// instead of 4.
			bitPos += (extIndex == 0x0f) ? 28 : 4;
			if (bitPos + 5 <= data.length * 8)
				coreObjectType = readBits(data, bitPos, 5);
			bitPos += 5;
		}

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);

		// GASpecificConfig frameLengthFlag selects 960 sample frames
		boolean frameLength960 = false;
		// Only object types 1 to 4 have the GASpecificConfig right here; past the end of data the
		// flag stays false.
		if (coreObjectType >= 1 && coreObjectType <= 4 && bitPos < data.length * 8)
			frameLength960 = readBits(data, bitPos, 1) == 1;
		frame.setSampleCount(frameLength960 ? 960 : 1024);
		return frame;
	}

	/**
	 * Writes the two byte AudioSpecificConfig of a frame.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		// Five and four bit masks leave no room for escaped object types or an explicit rate; the
		// three trailing flag bits stay zero. Object type 2, rate index 4, channel index 2 gives
		// 12 10.
		int objectType = frame.getProfileObjectType() & 0x1f;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x0f;
		buffer[offset] = (byte)((objectType << 3) | (rateIndex >> 1));
		buffer[offset + 1] = (byte)(((rateIndex & 0x01) << 7) | (channelIndex << 3));
	}

	/**
	 * Writes the seven byte ADTS header (no CRC) for a frame whose size includes the header.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int objectType = frame.getProfileObjectType();
		// The ADTS profile field has two bits, so HE, HEv2 and anything outside 1 to 4 are written
		// as LC.
		if (objectType == 5 || objectType == 29 || objectType < 1 || objectType > 4)
			objectType = 2;
		int profile = objectType - 1;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x07;
		int size = frame.getSize() & 0x1fff;
		// sampleCount 2048 gives one extra block; below 1024 the max keeps it at 0.
		int blocks = Math.max(0, frame.getSampleCount() / 1024 - 1) & 0x03;

		buffer[offset] = (byte)0xff;
		// Sync, MPEG-4 ID bit 0, layer 00 and protection absent set, matching the seven byte
		// header with no CRC.
		buffer[offset + 1] = (byte)0xf1;
		buffer[offset + 2] = (byte)((profile << 6) | (rateIndex << 2) | (channelIndex >> 2));
		buffer[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | (size >> 11));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		// The low five bits here and the high six of byte 6 form buffer fullness 0x7FF; byte 6
		// keeps the block count in its low two bits.
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buffer[offset + 6] = (byte)(0xfc | blocks);
	}

	/**
	 * Builds the WAVEFORMATEX structure (little endian, format tag 0x00FF) that carries an AudioSpecificConfig.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(codecConfig, offset);
		if (frame == null)
			return null;

		// Eighteen fixed bytes, then the config copied after cbSize; average byte rate 0, block
		// align 1 and 16 bits per sample are fixed.
		byte[] waveFormat = new byte[18 + len];
		int pos = putLittleEndian(0x00ff, waveFormat, 0, 2);
		pos = putLittleEndian(frame.getChannels(), waveFormat, pos, 2);
		pos = putLittleEndian(frame.getSampleRate(), waveFormat, pos, 4);
		pos = putLittleEndian(0, waveFormat, pos, 4);
		pos = putLittleEndian(1, waveFormat, pos, 2);
		pos = putLittleEndian(16, waveFormat, pos, 2);
		pos = putLittleEndian(len, waveFormat, pos, 2);
		System.arraycopy(codecConfig, offset, waveFormat, pos, len);
		return waveFormat;
	}

	private static int putLittleEndian(int value, byte[] buffer, int offset, int size)
	{
		for (int i = 0; i < size; i++)
			buffer[offset + i] = (byte)((value >> (8 * i)) & 0xff);
		// Returns the position after the written bytes so calls chain.
		return offset + size;
	}

	private static int readBits(byte[] data, int bitPos, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int pos = bitPos + i;
			// Bits are read most significant first; positions past the array read as zero, so
			// short configs decode zero-filled fields instead of throwing.
			int bit = (pos >> 3) < data.length ? (data[pos >> 3] >> (7 - (pos & 7))) & 0x01 : 0;
			value = (value << 1) | bit;
		}
		return value;
	}
}
