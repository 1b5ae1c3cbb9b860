/*
 * Checks the video helpers against hand-built bitstreams. An H.264 SPS is written field by field
 * through the Bits writer and wrapped into an avcC record by codecConfigInfoToAVCC; that record is
 * then decoded for size, aspect and rate, split into parameter sets and SDP strings, and turned
 * into Smooth private data. Other tests feed start-code and length-prefixed frames to the NAL
 * helpers, round-trip or hand-write H.263 picture headers with BitWriter, and split RTP packets of
 * MPEG-2 pictures into timed frames.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class H264UtilsTest
{
	/**
	 * Writes the fields of an RBSP and adds the emulation prevention bytes.
	 */
	private static class Bits
	{
		/**
		 * The bits as '0' and '1' characters, most significant first; nal() packs them eight at a
		 * time.
		 */
		private StringBuilder bits = new StringBuilder();

		/**
		 * Appends the low count bits of value, high bit first: u(8, 0x67) gives 01100111.
		 */
		Bits u(int count, long value)
		{
			for (int i = count - 1; i >= 0; i--)
				bits.append(((value >> i) & 1) == 1 ? '1' : '0');
			return this;
		}

		/**
		 * Exp-Golomb code: value + 1 in binary, after one fewer zeros than its length, so ue(4)
		 * gives 5 = 101 written as 00101, and ue(0) is the single bit 1.
		 */
		Bits ue(int value)
		{
			String code = Integer.toBinaryString(value + 1);
			for (int i = 1; i < code.length(); i++)
				bits.append('0');
			bits.append(code);
			return this;
		}

		byte[] nal()
		{
			// The RBSP stop bit, then zeros up to the next byte boundary.
			bits.append('1');
			while (bits.length() % 8 != 0)
				bits.append('0');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int zeros = 0;
			for (int i = 0; i < bits.length(); i += 8)
			{
				int b = Integer.parseInt(bits.substring(i, i + 8), 2);
				// After two zero bytes, a byte from 0 to 3 would read as part of a start code, so
				// 03 goes in first: 00 00 01 is written as 00 00 03 01.
				if (zeros >= 2 && b <= 3)
				{
					out.write(3);
					// The inserted 03 breaks the run of zeros, so the count starts over.
					zeros = 0;
				}
				out.write(b);
				zeros = (b == 0) ? zeros + 1 : 0;
			}
			return out.toByteArray();
		}
	}

	// High profile 1920x1080 (1088 lines cropped by 8), SAR 4:3, 30000/1001 frames per second
	private static byte[] sps()
	{
		// NAL header 0x67, profile 100, constraint flags 0, level 40 and SPS id 0.
		Bits b = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0);
		// chroma_format_idc 1 (4:2:0), 8-bit luma and chroma, no transform bypass and no scaling
		// matrices.
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);
		// Frame number and POC type 0 fields and 4 reference frames, then 119 and 67 give (119 +
		// 1) * 16 = 1920 wide and (67 + 1) * 16 = 1088 high, with frame macroblocks only.
		b.ue(0).ue(0).ue(0).ue(4).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1);
		// Cropping is on with only the bottom offset 4; in 4:2:0 each unit is two lines, so 1088 -
		// 8 = 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		// VUI with the extended SAR code 255 and an explicit 4:3 ratio, and no overscan, signal
		// type or chroma location info.
		b.u(1, 1).u(1, 1).u(8, 255).u(16, 4).u(16, 3).u(1, 0).u(1, 0).u(1, 0);
		// Timing: 60000 / (2 * 1001) = 29.97 frames per second at a fixed rate; the writer stops
		// after this.
		b.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);
		return b.nal();
	}

	/**
	 * Wraps one SPS and one PPS into the avcC record that the decode and split helpers read.
	 */
	private static byte[] avcc(byte[] sps, byte[] pps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(pps);
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	@Test
	public void spsGivesSizeAspectAndFrameRate()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(sps(), new byte[] {0x68, (byte)0xce, 0x38, (byte)0x80}), 0);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		// The display width is the coded width scaled by the SAR: 1920 * 4 / 3 = 2560, while the
		// height stays 1080.
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.001);
		assertEquals("High", H264Utils.profileIDCToString(info.profileIDC));
		// 31 reads as level 3.1.
		assertEquals("3.1", H264Utils.levelIDCToString(31));
		// A record that ends right after its SPS length field gives null, not a read past the end.
		assertNull(H264Utils.decodeAVCC(new byte[] {1, 100, 0, 40, (byte)0xff, (byte)0xe1, 0, 40}, 0));
	}

	@Test
	public void avccSplitsIntoParameterSetsAndSdpStrings()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xce, 0x38, (byte)0x80};
		// Five leading bytes in front of the record check that the split starts at the given
		// offset rather than at 0.
		byte[] flv = new byte[5];
		byte[] avcc = avcc(sps, pps);
		byte[] packet = new byte[5 + avcc.length];
		System.arraycopy(flv, 0, packet, 0, 5);
		System.arraycopy(avcc, 0, packet, 5, avcc.length);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet, 5, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(pps, parts.ppss.get(0));
		assertEquals(4, parts.nalLengthSize);
		// profile-level-id is profile, constraint byte and level in hex: 100 = 64, then 00, then
		// 40 = 28.
		assertEquals("640028", parts.getProfileLevelIdStr());
		// sprop-parameter-sets is each set in Base64, SPS first, joined by a comma.
		assertEquals(java.util.Base64.getEncoder().encodeToString(sps) + ",aM44gA==", parts.getSpropParameterSetsStr());

		byte[] smooth = H264Utils.configPartsToSmoothPrivateData(parts);
		// Each set gets a four-byte prefix, hence 8 extra bytes; byte 3 being 1 and the PPS header
		// 0x68 at 8 + sps.length both fit a 00 00 00 01 prefix before each set.
		assertEquals(8 + sps.length + pps.length, smooth.length);
		assertEquals(1, smooth[3]);
		assertEquals(0x68, smooth[8 + sps.length]);
	}

	@Test
	public void nalUnitsOfFrames()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xce, 0x38, (byte)0x80};
		// start code delimited key frame: its SPS and PPS make the codec config
		ByteArrayOutputStream annexB = new ByteArrayOutputStream();
		// Both the four-byte and the three-byte start code forms appear, and an IDR slice follows
		// the parameter sets.
		annexB.write(new byte[] {0, 0, 0, 1}, 0, 4);
		annexB.write(sps, 0, sps.length);
		annexB.write(new byte[] {0, 0, 1}, 0, 3);
		annexB.write(pps, 0, pps.length);
		annexB.write(new byte[] {0, 0, 1, 0x65, (byte)0x88, 0x10}, 0, 6);
		byte[] frame = annexB.toByteArray();
		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		assertArrayEquals(sps, config.sps);
		assertArrayEquals(pps, config.ppss.get(0));
		// A frame with only a slice and no parameter sets yields no config.
		assertNull(H264Utils.extractCodecConfigFromFrame(new byte[] {0, 0, 1, 0x65, 1}, 0, 5));

		// a length that wraps two start code delimited units becomes two lengths
		byte[] mixed = {0x17, 1, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1, 0x06, 0x05, 0, 0, 1, 0x41, (byte)0x9a};
		// The length 10 after the five header bytes covers two start-code units; with start code
		// length 3, each becomes its own four-byte length of 2, so 19 bytes shrink to 5 + 4 + 2 +
		// 4 + 2 = 17.
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 3);
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x06, 0x05, 0, 0, 0, 2, 0x41, (byte)0x9a}, fixed);

		// The SEI (06) does not set the type; the slice 41 that follows, with a nonzero
		// nal_ref_idc, gives 2.
		assertEquals(2, H264Utils.extractFrameType(fixed, 5, fixed.length - 5));
		// NAL type 5 gives 1, a slice with nal_ref_idc 0 gives 3, and a frame holding only an SEI
		// gives -1.
		assertEquals(1, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x65, 1}, 0, 6));
		assertEquals(3, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x01, 1}, 0, 6));
		assertEquals(-1, H264Utils.extractFrameType(new byte[] {0, 0, 0, 2, 0x06, 1}, 0, 6));
	}

	// a four byte length of 256 to 511 (00 00 01 xx) or of 1 (00 00 00 01) looks like a start code
	@Test
	public void lengthPrefixesThatLookLikeStartCodes()
	{
		byte[] frame = new byte[5 + 4 + 300];
		frame[0] = 0x17;
		frame[7] = 1;
		// Bytes 5 to 8 are the length 00 00 01 2C = 300, the size of the IDR slice that follows,
		// so the length looks like a three-byte start code.
		frame[8] = 0x2C;
		frame[9] = 0x65;
		for (int i = 10; i < frame.length; i++)
			frame[i] = 0x11;
		assertEquals(1, H264Utils.extractFrameType(frame, 5, frame.length - 5));
		// The buffer must come back unchanged; reading the length as a start code would cut it
		// apart.
		assertArrayEquals(frame, H264Utils.fixH264VideoNALLenStartcodeMix(frame, 5, frame.length - 5, 3));
		// A length of 1 (00 00 00 01) before the one-byte slice 41 still gives type 2.
		assertEquals(2, H264Utils.extractFrameType(new byte[] {0, 0, 0, 1, 0x41}, 0, 5));
	}

	// an H.263 picture header with a standard source format, and an H.263+ one with a custom size and square pixels
	@Test
	public void h263PictureHeadersGiveSizeTypeAndQuant()
	{
		H263Frame qcif = new H263Frame();
		qcif.width = 176;
		qcif.height = 144;
		qcif.frameType = 1;
		qcif.qscale = 10;
		byte[] buf = new byte[8];
		// Writes the QCIF picture with a standard source format; decoding must give back the same
		// four fields.
		H263Utils.encodeH263Header(new BitWriter(buf), qcif);
		H263Frame f = H263Utils.decodeH263Header(buf, 0);
		assertEquals(176, f.width);
		assertEquals(144, f.height);
		assertEquals(1, f.frameType);
		assertEquals(10, f.qscale);

		// PLUSTYPE: UFEP 1, custom format, P picture, pixel aspect code 1 (1:1), 320x240, quant 7
		BitWriter bw = new BitWriter(buf = new byte[12]);
		// TR 0, PTYPE bits 10000 and source format 7, which makes the PLUSTYPE fields follow.
		bw.putInt(6, 32); bw.putInt(8, 0); bw.putInt(5, 0x10); bw.putInt(3, 7);
		// UFEP 1, source format 6 (custom), then all 15 optional flags off.
		bw.putInt(3, 1); bw.putInt(3, 6); bw.putInt(15, 0);
		// Picture type 1 (P) and seven further bits off.
		bw.putInt(3, 1); bw.putInt(7, 0);
		// Custom format: aspect code 1, width (79 + 1) * 4 = 320, a marker bit 1, height 60 * 4 =
		// 240.
		bw.putInt(4, 1); bw.putInt(9, 79); bw.putInt(1, 1); bw.putInt(9, 60);
		// PQUANT 7, then a closing 0 bit.
		bw.putInt(5, 7); bw.putInt(1, 0);
		f = H263Utils.decodeH263Header(buf, 0);
		assertEquals(320, f.width);
		assertEquals(240, f.height);
		assertEquals(1, f.aspect_ratio_num);
		assertEquals(1, f.aspect_ratio_den);
		assertEquals(7, f.qscale);
	}

	// PLUSTYPE with unrestricted motion vectors: a one bit UUI '1' comes before the quant
	@Test
	public void h263PlusHeaderWithUnrestrictedMotionVectorsGivesQuant()
	{
		byte[] buf = new byte[12];
		BitWriter bw = new BitWriter(buf);
		bw.putInt(6, 32); bw.putInt(8, 0); bw.putInt(5, 0x10); bw.putInt(3, 7);
		// The 15 option bits are written as 01 and 13 zeros, which sets the second of them, the
		// unrestricted motion vector flag.
		bw.putInt(3, 1); bw.putInt(3, 6); bw.putInt(2, 1); bw.putInt(13, 0);
		bw.putInt(3, 1); bw.putInt(7, 0);
		bw.putInt(4, 1); bw.putInt(9, 79); bw.putInt(1, 1); bw.putInt(9, 60);
		// The UUI bit sits between the picture size and PQUANT; if it is not read, the quant is
		// taken one bit early.
		bw.putInt(1, 1); bw.putInt(5, 7); bw.putInt(1, 0);
		assertEquals(7, H263Utils.decodeH263Header(buf, 0).qscale);
	}

	// an I picture then a B picture in one packet (25 fps): the I picture is shown after the B
	@Test
	public void mpeg2FirstFrameGetsItsReorderDelay()
	{
		byte[] buf = new byte[24];
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55}, 0, buf, 0, 12);
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x18, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66}, 0, buf, 12, 12);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(buf));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(1000, frames.get(0).getTimecodeMillis());
		assertEquals(80, frames.get(0).getTimeoffset());
		assertEquals(1040, frames.get(1).getTimecodeMillis());
		assertEquals(0, frames.get(1).getTimeoffset());
	}

	// two MPEG-2 pictures (29.97 fps) in one packet, each after its own sequence header
	@Test
	public void mpeg2PacketSplitsIntoFramesWithTheirSequenceHeaders()
	{
		byte[] seq = {0, 0, 1, (byte)0xB3, 0x16, 0x01, 0x20, 0x14, -1, -1, -1, -1};
		byte[] buf = new byte[48];
		System.arraycopy(seq, 0, buf, 0, 12);
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55}, 0, buf, 12, 12);
		System.arraycopy(seq, 0, buf, 24, 12);
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x10, 0x66, 0x66, 0x66, 0x66, 0x66, 0x66}, 0, buf, 36, 12);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(buf));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		// Each frame starts at its own sequence header, so the frames begin at offsets 0 and 24,
		// each 12 header bytes plus 12 picture bytes long.
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(24, frames.get(0).getFirstFragment().getLen());
		assertEquals(24, frames.get(1).getFirstFragment().getOffset());
		assertEquals(24, frames.get(1).getFirstFragment().getLen());
		// The second frame is one 29.97 fps period later: 1000 + 33.37 gives 1033.
		assertEquals(1033, frames.get(1).getTimecodeMillis());
	}
}
