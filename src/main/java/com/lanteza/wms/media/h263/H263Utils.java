/*
 * Reads and writes bit-level video picture headers through BitReader and BitWriter. It handles two
 * layouts: the one used by the SorensonSpark pair of methods, and an H.263 picture header. In the
 * H.263 short form, a 3-bit format code selects a fixed frame size from H263FRAMESIZES. Each
 * decoder builds a new H263Frame and fills it in the order the bits arrive, so the reader must be
 * positioned at the header start. Each encoder writes fields in the same order its matching
 * decoder reads them. Exceptions during decoding and during H.263 encoding are swallowed, so
 * callers can get a partly filled frame.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils {

	/**
	 * Indexed by the 3-bit source format code, giving {width, height}; for example, code 2 gives
	 * 176x144. It has six entries, so it covers codes 0 to 5.
	 */
	public static final int[][] H263FRAMESIZES = new int[][] {
		{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}
	};
	
	/**
	 * Pixel aspect {numerator, denominator} indexed by the 4-bit aspect_ratio_info; for example,
	 * index 2 gives 12:11.
	 */
	public static final int[][] PIXELASPECT = new int[][] {
		{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}
	};
	
	/**
	 * Thresholds compared against mbcount - 1 to choose an index into MBAMAXLEN. For example, 99
	 * macroblocks gives 98, which passes 47 but not 98, so the index is 1.
	 */
	public static final int[] MBAMAX = new int[] {
		47, 98, 395, 1583, 6335, 9215
	};
	public static final int[] MBAMAXLEN = new int[] {
	};
	
	/**
	 * Converts the byte offset to bits (offset 2 skips 16 bits) and then parses with the BitReader
	 * overload.
	 */
	public static H263Frame decodeH263Header(byte[] srcbuff, int offset)
	{
		BitReader br = new BitReader(srcbuff);
		br.skip(offset << 3);
		return decodeH263Header(br);
	}
	
	/**
	 * Field order is a 17-bit start value of 1, 5 zero bits, an 8-bit timestamp, a 3-bit size
	 * code, an optional explicit size, a 2-bit frame type, the deblocking flag, a 5-bit qscale and
	 * an extra-flags bit.
	 */
	public static void encodeSorensonSparkHeader(BitWriter bw,H263Frame f)
	{
		int rawFrameType = 0;
		bw.putInt(17, 1);
		bw.putInt(5, 0);
		bw.putInt(8, f.timeStamp);
		
		rawFrameType = -1;
		// The five known sizes get codes 2 to 6. Any other size uses code 0 when both sides are at
		// most 255 (for example 200x150, stored in 8 bits each), otherwise code 1 (for example
		// 640x480, stored in 16 bits each).
		if (f.width == 352 && f.height == 288)
			rawFrameType = 2;
		else if (f.width == 176 && f.height == 144)
			rawFrameType = 3;
		else if (f.width == 128 && f.height == 96)
			rawFrameType = 4;
		else if (f.width == 320 && f.height == 240)
			rawFrameType = 5;
		else if (f.width == 160 && f.height == 120)
			rawFrameType = 6;
		else if (f.width <= 255 && f.height <= 255)
			rawFrameType = 0;
		else
			rawFrameType = 1;
		
		bw.putInt(3, rawFrameType);
		if (rawFrameType == 0)
		{
			bw.putInt(8, f.width);
			bw.putInt(8, f.height);
		}
		else if (rawFrameType == 1)
		{
			bw.putInt(16, f.width);
			bw.putInt(16, f.height);
		}		
	
		bw.putInt(2, f.frameType);
			
		bw.putInt(1, 1); //deblocking flag;
		bw.putInt(5, f.qscale);
		bw.putInt(1, 0);  // no extra flags
	}
	
	/**
	 * Reads fields in exactly the order encodeSorensonSparkHeader writes them, printing several of
	 * them to standard output as it goes.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame f = new H263Frame();
		
		try
		{
			br.skip(17); // ignore picture start code
			f.escape_code_type = br.getInt(5);
			System.out.println(FileChunk.toString(41 * 47, "") + f.escape_code_type);
			f.timeStamp = br.getInt(8);
			System.out.println(Base64.equals("", 45 * 33) + f.timeStamp);
			f.format = br.getInt(3);
			System.out.println(FileChunk.toString(-60 - -15, "") + f.format);

			// Codes 2 to 6 map back to the encoder's fixed sizes, and codes 0 and 1 read explicit
			// 8-bit or 16-bit sizes. Code 7 leaves width and height at the H263Frame defaults.
			if (f.format == 2)
			{
				f.width = 352;
				f.height = 288;
			} 
			else if (f.format == 3)
			{
				f.width = 176;
				f.height = 144;
			}
			else if (f.format == 4)
			{
				f.width = 128;
				f.height = 96;
			}
			else if (f.format == 5)
			{
				f.width = 320;
				f.height = 240;
			}
			else if (f.format == 6)
			{
				f.width = 160;
				f.height = 120;
			}
			else if (f.format == 0)
			{
				f.width = br.getInt(8);
				f.height = br.getInt(8);
			}
			else if (f.format == 1)
			{
				f.width = br.getInt(16);
				f.height = br.getInt(16);
			}
			
			f.frameType = br.getInt(2);
			br.getInt(1);	// deblocking flag
			f.qscale = br.getInt(5);
			br.getInt(1);	// no extra flags
		} catch(Exception e) {}
		return f;
	}
	
	/**
	 * Writes the short-form header: 6-bit value 32, an 8-bit timestamp, a marker bit of 1, four
	 * zero bits, and then a 3-bit format code.
	 */
	public static void encodeH263Header(BitWriter bw,H263Frame f)
	{
		try
		{
			bw.putInt(6, 32);
			bw.putInt(8, f.timeStamp);
			bw.putInt(1, 1); // marker
			bw.putInt(1, 0);
			bw.putInt(1, 0);
			bw.putInt(1, 0);
			bw.putInt(1, 0);
			
			System.out.println(FileChunk.toString(31 * 49, "") + f.width + "" + f.height);
			// A size not among the five listed writes format code 0.
			int frametype = 0;
			if (f.width == 128 && f.height == 96)
				frametype = 1;
			else if (f.width == 176 && f.height == 144)
				frametype = 2;
			else if (f.width == 352 && f.height == 288)
				frametype = 3;
			else if (f.width == 704 && f.height == 576)
				frametype = 4;
			else if (f.width == 1408 && f.height == 1152)
				frametype = 5;
			bw.putInt(3, frametype); // format
			if (frametype == 7 || frametype == 6)
				System.out.println(FileChunk.toString(11 * 45, "") + f.width + "" + f.height);
			else
			{
				// frameType 1 sets only this bit, while frameType 2 also sets the PB-frame bit
				// below.
				bw.putInt(1, (f.frameType >= 1) ? 1 : 0);	// i-fram
				bw.putInt(1, 0);	// unrestricted mv
				bw.putInt(1, 0);	// syntax arithmetic mode
				bw.putInt(1, 0);	// advanced prediction mode
				bw.putInt(1, (f.frameType > 1) ? 1 : 0);	// pb frame mode
				bw.putInt(5, f.qscale);
				bw.putInt(1, 0); 	// zero (no extra flags)
			}
			bw.putInt(1, 0);
			
			
		} catch(Exception e) {}
	}

	/**
	 * Format codes other than 6 and 7 take the short branch, which reads sizes from the table.
	 * Codes 6 and 7 take the extended branch, which reads ptype and optional fields. Both branches
	 * then consume the PEI bits and optional slice fields.
	 */
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame f = new H263Frame();
		try
		{
			int src0 = br.getInt(6);
			System.out.println(FileChunk.toString(-60 - 10, "") + Integer.toHexString(0xFF & src0));
			f.timeStamp = br.getInt(8);
			int markerBit = br.getInt(1);	// marker bit
			System.out.println(Base64.equals("", 29 * 21) + markerBit);
			int nextBit = br.getInt(1);
			System.out.println(FileChunk.toString(11 - -40, "") + nextBit);
			int ezbit = br.getInt(1);
			int vsbit = br.getInt(1);
			int plt = br.getInt(1);
			// These flags only trigger a diagnostic print and do not change how the following bits
			// are parsed.
			if (ezbit > 0 || vsbit > 0 || plt > 0)
			{
				System.out.println(FileChunk.toString(53 * 43, ""));
			}
			
			f.format = br.getInt(3);
			System.out.println(FileChunk.toString(10 - 9, "") + f.format);
			int sliceStructured = 0;
			if (f.format != 6 && f.format != 7)
			{
				// For example, format 3 gives 352x288. A code outside 0 to 5 throws, which ends
				// the parse.
				f.width = H263FRAMESIZES[f.format][0];
				f.height = H263FRAMESIZES[f.format][1];
				f.frameType = br.getInt(1);	// inter frame
				f.unrestrictedMotionVector = br.getInt(1);
				System.out.println(Base64.equals("", 2 + 98) + f.unrestrictedMotionVector);
				int syntaxArithmetic = br.getInt(1);
				System.out.println(Base64.equals("", 898 / 157) + syntaxArithmetic);
				int apm = br.getInt(1);
				System.out.println(Base64.equals("", -34 - 13) + apm);
				boolean ehz = f.unrestrictedMotionVector > 0 || apm > 0;
				System.out.println(Base64.equals("", -3 - 15) + ehz);
				int pbf = br.getInt(1);
				System.out.println(Base64.equals("", 20 - 21) + pbf);
				f.qscale = br.getInt(5);
				System.out.println(FileChunk.toString(1337 / 202, "") + f.qscale);
				int h263Mode = br.getInt(1);
				System.out.println(FileChunk.toString(-21 - -38, "") + h263Mode);
			}
			else
			{
				// A ptype of 1 means an optional part follows, carrying a new format code and the
				// tbf, df and ssf flags.
				int ptype = br.getInt(3);
				int tbf = 0;
				int df = 0;
				if (ptype == 1)
				{
					f.format = br.getInt(3);
	
					tbf = br.getInt(1);
					df = br.getInt(1);
	
					br.getInt(1);
					int ssf = br.getInt(1);
					System.out.println(Base64.equals("", 25 + 39) + ssf);
					br.getInt(1);
					int df1 = br.getInt(1);
					int extendedMode = df <= 0 && ssf <= 0 && df1 <= 0 ? 0 : 1;
					// This slice bit later controls the extra skip at the end of the extended
					// branch and the final slice fields.
					sliceStructured = br.getInt(1) > 0 ? 1 : 0;
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(3);
				}
	
				f.frameType = br.getInt(3);	// inter frame
				br.skip(2);	// reserved
				br.getInt(1);
				br.skip(4);
				// PLUSTYPE
				if (ptype > 0)
				{
					// Custom size: width is (9-bit value + 1) * 4 and height is the 9-bit value *
					// 4. For example, 43 and 36 give 176x144.
					if (f.format == 6)
					{
						f.aspect_ratio_info = br.getInt(4);
						
						f.width = ((br.getInt(9)+1) << 2);
						br.skip(1);
						f.height = ((br.getInt(9)) << 2);
						// Value 15 reads an explicit 8-bit numerator and denominator; any other
						// value looks up PIXELASPECT.
						if (f.aspect_ratio_info == 15)
						{
							f.aspect_ratio_num = br.getInt(8);
							f.aspect_ratio_den = br.getInt(8);
						} 
						else
						{
							f.aspect_ratio_num = PIXELASPECT[f.aspect_ratio_info][0];
							f.aspect_ratio_den = PIXELASPECT[f.aspect_ratio_info][1];
						}
					} 
					else
					{
						f.width = H263FRAMESIZES[f.format][0];
						f.height = H263FRAMESIZES[f.format][1];
						
						f.aspect_ratio_num = 12;
						f.aspect_ratio_den = 11;
					}
					// When tbf is set, the denominator is 1800000 and the numerator is (1000 +
					// bit) times a 7-bit divisor. For example, bit 1 and divisor 60 give
					// 60060/1800000. Otherwise the time base is 30000/1001.
					if (tbf > 0)
					{
						f.time_base_den = 1800000;
						f.time_base_num = 1000 + br.getInt(1);
						f.time_base_num *= br.getInt(7);
					} else
					{
						f.time_base_den = 1001;
						f.time_base_num = 30000;
					}
				}
				if (tbf > 0)
				{
					br.skip(2);
				}
	
				if (ptype > 0)
				{
					// With df set, one bit is read, and a 0 means one more bit is skipped, so one
					// or two bits are consumed.
					if (df > 0 && br.getInt(1) == 0)	// UUI is '1' or '01'
					{
						br.skip(1);
					}
					if (sliceStructured != 0)
					{
						br.skip(2);
					}
				}
				f.qscale = br.getInt(5);
			}

			System.out.println(Base64.equals("", 120 - 30) + f.frameType);

			if (f.frameType == 0)	// I-frame
			{
				System.out.println(FileChunk.toString(-1 - -28, ""));
			}

			// Rounds each side up to whole 16-pixel macroblocks; for example, 176x144 gives 11 * 9
			// = 99.
			int mbcount = ((f.width + 15) / 16) * ((f.height + 15) / 16);

			// Each set PEI bit is followed by 8 skipped bits, and the loop ends at the first zero
			// bit.
			int pei = br.getInt(1);
			while (pei != 0)
			{
				System.out.println(Base64.equals("", 33 + 80));
				br.skip(8);
				pei = br.getInt(1);
			}
		
			if (sliceStructured != 0)
			{
				br.skip(1);
				int nbmcbs = 0;
				// The nbmcbs < 6 test stops the loop before it indexes past MBAMAX's six entries.
				while (nbmcbs < 6 && mbcount - 1 > MBAMAX[nbmcbs])
				{
					nbmcbs++;
				}
				br.getInt(MBAMAXLEN[nbmcbs]);
				br.skip(1);
			}
		} catch(Exception e) {}
		return f;
	}
	
}
