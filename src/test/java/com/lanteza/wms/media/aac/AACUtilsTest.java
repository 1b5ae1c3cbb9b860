/*
 * Checks the AAC helpers. It decodes AudioSpecificConfig bytes, including explicit SBR, short
 * frames and invalid input, and encodes a config back. It writes a 7-byte ADTS header and decodes
 * it again, compares frame parameters against a header, and finds the first usable frame in a
 * buffer that starts with a false sync word.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigDecodesLcHeAndShortFrames()
	{
		// Offset 2 skips the two leading bytes, so the decoder reads the same two config bytes
		// that the later tests pass at offset 0.
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[] {(byte)0xaf, 0x00, 0x12, 0x10}, 2);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(44100, lc.getSampleRate());
		assertEquals(2, lc.getChannels());
		assertEquals(1024, lc.getSampleCount());

		// explicit SBR: 22050 core rate, 44100 extension rate, AAC LC core
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[] {0x2b, (byte)0x92, 0x08, 0x00}, 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(22050, he.getSampleRate());
		assertEquals(7, he.getRateIndex());

		// frameLengthFlag set: 960 samples a frame
		assertEquals(960, AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x14}, 0).getSampleCount());

		// Encoding the decoded LC frame gives back exactly its two input bytes, a full round trip.
		byte[] encoded = new byte[2];
		AACUtils.encodeAACCodecConfig(lc, encoded, 0);
		assertArrayEquals(new byte[] {0x12, 0x10}, encoded);

		// reserved sample rate index 13 and a config cut short
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] {0x16, (byte)0x90}, 0));
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] {0x12}, 0));
	}

	@Test
	public void adtsHeaderWrittenAndDecoded()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		// The frame size must be set before the header is written; decodeFrame reads back the same
		// 107.
		config.setSize(107);
		byte[] header = new byte[7];
		AACUtils.frameToDTSBuffer(config, header, 0);
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x0d, 0x7f, (byte)0xfc}, header);

		AACFrame frame = AACUtils.decodeFrame(header, 0);
		assertEquals(107, frame.getSize());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(1024, frame.getSampleCount());
		assertTrue(frame.isErrorBitsAbsent());
		// The parameters 4 and 2 match the header; changing the first one to 3 makes the
		// comparison fail.
		assertTrue(AACUtils.compareFrameParams(header, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(header, 0, 3, 2));

		header[1] = (byte)0xf0; // CRC present: 9 byte header
		assertFalse(AACUtils.decodeFrame(header, 0).isErrorBitsAbsent());
		// Once the first byte is no longer part of the sync word, decodeFrame returns null.
		header[0] = 0x7f;
		assertNull(AACUtils.decodeFrame(header, 0));
	}

	@Test
	public void firstChunkIsTheFirstFrameFollowedByAnother()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		config.setSize(20);
		// Frames start at 3, 23 and 43. The third writes only its 7 header bytes, which end at
		// index 49, the last byte of the 50-byte buffer.
		byte[] data = new byte[3 + 40 + 7];
		// a lone sync word in front that no frame follows
		data[0] = (byte)0xff;
		data[1] = (byte)0xf1;
		for (int i = 0; i < 3; i++)
			AACUtils.frameToDTSBuffer(config, data, 3 + 20 * i);
		assertEquals(3, AACUtils.decodeFirstChunkAACP(data, 0, data.length));
		// A buffer of zeros, with no frame in it, gives 0.
		assertEquals(0, AACUtils.decodeFirstChunkAACP(new byte[30], 0, 30));
	}
}
