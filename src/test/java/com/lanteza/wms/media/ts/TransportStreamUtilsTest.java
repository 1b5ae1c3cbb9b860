/*
 * Checks the MPEG-TS table writers. It compares a PAT packet byte by byte with a fixed packet, and
 * it parses a PMT by field offsets for both a three-stream case and an audio-only case.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void patIsOneProgramWithItsCrc()
	{
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPAT(packet, 0, 17);
		byte[] expected = {0x47, 0x40, 0x00, 0x11, 0x00, 0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00,
			0x00, 0x01, (byte)0xf0, 0x00, 0x2a, (byte)0xb1, 0x04, (byte)0xb2};
		assertArrayEquals(expected, Arrays.copyOf(packet, expected.length));
		// The space after the section is padded with 0xff up to the packet's last byte, index 187.
		assertEquals((byte)0xff, packet[187]);
	}

	@Test
	public void pmtListsKnownStreamsWithPcrOnVideo()
	{
		byte[] packets = new byte[2 * 188];
		int videoType = TransportStreamUtils.videoCodecToStreamType(7);
		int audioType = TransportStreamUtils.audioCodecToStreamType(10, 2);
		TransportStreamUtils.fillPMT(packets, 188, 3, 0x100, 0x101, 0x102, videoType, audioType);
		int pos = 188;
		assertEquals(0x47, packets[pos] & 0xff);
		// The low 13 bits of bytes 1 and 2 give the PMT PID, 0x1000.
		assertEquals(0x1000, ((packets[pos + 1] & 0x1f) << 8) | (packets[pos + 2] & 0xff));
		// The section starts 5 bytes in: 4 bytes of TS header and 1 pointer-field byte.
		int section = pos + 5;
		int sectionLength = ((packets[section + 1] & 0x0f) << 8) | (packets[section + 2] & 0xff);
		// The 13 fixed bytes, including the CRC, plus 5 bytes for each of the three stream
		// entries.
		assertEquals(13 + 3 * 5, sectionLength);
		// the CRC over a whole section, its own CRC included, is zero
		assertEquals(0, TransportStreamUtils.crc32(packets, section, 3 + sectionLength));
		// The PCR PID sits at section offset 8. The first entry's stream type is at 12, and each
		// later entry is 5 bytes on, at 17 and 22.
		assertEquals(0x100, ((packets[section + 8] & 0x1f) << 8) | (packets[section + 9] & 0xff));
		assertEquals(0x1b, packets[section + 12]);
		assertEquals(0x0f, packets[section + 17]);
		assertEquals(0x15, packets[section + 22]);

		// audio only: no video entry, the PCR on the audio PID, MP3 as MPEG-1 audio
		TransportStreamUtils.fillPMT(packets, 0, 0, 0x100, 0x101, -1, TransportStreamUtils.audioCodecToStreamType(2));
		assertEquals(0x101, ((packets[5 + 8] & 0x1f) << 8) | (packets[5 + 9] & 0xff));
		assertEquals(0x03, packets[5 + 12]);
		assertEquals(-1, TransportStreamUtils.videoCodecToStreamType(2));
	}
}
