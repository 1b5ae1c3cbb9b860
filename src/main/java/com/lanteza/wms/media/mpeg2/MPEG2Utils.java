/*
 * Works on MPEG-2 video bytes in RTP payloads by finding 00 00 01 start codes. decodeConfigBytes
 * reads a sequence header and its extension into an MPEG2CodecConfigInfo, and extractCodecBytes
 * copies those headers out of a packet in the form decodeConfigBytes scans for. The formatPacket
 * variants set frame types from picture coding types; the first also splits multi-picture payloads
 * and assigns timecodes. debugPacket prints a start-code trace.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public final static int[][] ff_mpeg2_aspect =
	{
	};

	public final static double[] ff_mpeg1_aspect =
	{
		0.000, 1.0000, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935,
		0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015
	};

	/**
	 * Maps a frame-rate code to {numerator, denominator}, e.g. code 1 is 24000/1001 ≈ 23.976 fps
	 * and code 3 is 25/1. Code 0 is {0,0}, and codes 9 to 15 lie outside the table.
	 */
	public final static int[][] ff_frame_rate_tab =
	{
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};	

	@SuppressWarnings("unused")
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] codecBytes, int off, int len)
	{		
		MPEG2CodecConfigInfo codecConfig = new MPEG2CodecConfigInfo();
		
		for(int i = 0; i < len-5; i++)
		{
			if ( codecBytes[0+i+off] == (byte)0x00 			 &&
				codecBytes[1+i+off] == (byte)0x00 			 &&
				codecBytes[2+i+off] == (byte)0x01 			 &&
				codecBytes[3+i+off] == (byte)0xB3 			 
		    )
			{
				int end = len - (i+4);
				if(end <= 0)
					break;
				
				byte[] picHeaderBytes = new byte[(end)];
					
				System.arraycopy(codecBytes, 4+i+off,picHeaderBytes, 0, picHeaderBytes.length);
				
				BitReader	bits = new BitReader(picHeaderBytes);

				codecConfig.frameWidth       					= bits.getInt(12);
				codecConfig.frameHeight        					= bits.getInt(12);
				codecConfig.aspect_ratio_info                 	= bits.getInt(4);
				if(codecConfig.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					codecConfig.aspect_num 						= ff_mpeg2_aspect[codecConfig.aspect_ratio_info][0];
					codecConfig.aspect_den 						= ff_mpeg2_aspect[codecConfig.aspect_ratio_info][1];
				}
				codecConfig.frame_rate_index       				= bits.getInt(4);
				bits.skip(29); // bit rate, marker bit, vbv buffer size
				bits.skip(1); // constrained parameters flag
				        
				// Set only for a code inside the table with a positive denominator, e.g. code 4
				// gives 30000/1001 ≈ 29.97. Code 0 and codes 9 to 15 leave frameRate at 0.
				if(codecConfig.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[codecConfig.frame_rate_index][1] > 0)
					codecConfig.frameRate = (double)ff_frame_rate_tab[codecConfig.frame_rate_index][0]/
												ff_frame_rate_tab[codecConfig.frame_rate_index][1];


				// Each matrix is 64 eight-bit entries and is skipped when its flag is 1. Without
				// matrices the body is 12+12+4+4+29+1+1+1 = 64 bits, and each matrix adds 512, so
				// reading resumes byte-aligned where a next start code would begin.
				int load_intra_quant_mat     = bits.getInt(1);
				if (load_intra_quant_mat>0)
					bits.skip(8 * 64);
				int load_non_intra_quant_mat = bits.getInt(1);
				if (load_non_intra_quant_mat>0)
					bits.skip(8 * 64);
				if(bits.remaining() <= 0)
					break;
				
				// The first 16 bits, where the 00 00 of the next start code would sit, are
				// discarded unchecked. Only the second half is compared, so 01 B5 there counts as
				// a sequence extension.
				int value = bits.getInt(16);
				value = bits.getInt(16);
				if (value == 0x01B5) {       //sequence extension
					bits.skip(4); // extension start code identifier
					codecConfig.escx = bits.getInt(1);
					codecConfig.profile = bits.getInt(3);
					codecConfig.level = bits.getInt(4);
					codecConfig.progressive = bits.getInt(1)>0;
					
					bits.skip(2); // chroma_format
				   
					// The 2-bit extension becomes bits 12-13 of the width, e.g. extension 1 over a
					// 12-bit value of 0 gives (1 << 12) | 0 = 4096. The height below works the
					// same way.
					int horiz_size_ext = bits.getInt(2);
					if(horiz_size_ext > 0)
						codecConfig.frameWidth = (horiz_size_ext << 12) | codecConfig.frameWidth;
					
					int vert_size_ext = bits.getInt(2);
					if(vert_size_ext > 0)
						codecConfig.frameHeight = (vert_size_ext << 12) | codecConfig.frameHeight;
				}
			}
		}

		// Display size starts as the coded size. Only the width is rescaled from the aspect pair,
		// using integer division, e.g. height 576 at 16/9 gives 576*16/9 = 1024.
		codecConfig.displayWidth = codecConfig.frameWidth;
		codecConfig.displayHeight = codecConfig.frameHeight;
    	
		if(codecConfig.aspect_num > 0 && codecConfig.aspect_den > 0)
			codecConfig.displayWidth = (codecConfig.displayHeight*codecConfig.aspect_num/codecConfig.aspect_den);
				
		return codecConfig;
	}


	/**
	 * Concatenates, in order, each sequence header (00 00 01 B3) plus the unit right after it when
	 * that is a B5 extension. A unit runs from its start code to the next recognised one (B0-BF,
	 * 00, 01, AF) or to len. Returns null for a null payload or when no sequence header is found.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		
		if(buffer == null)
			return null;

		boolean hasSequenceHeader = false;
		
		int btnum = -1;
		boolean precodecfound=false;
		List<RTPPacketFragment> codecFragmentList = new ArrayList<RTPPacketFragment>();

		int codecLen = 0;
		
		for(int i = 0; i < len-5; i++)
		{
			if ( buffer[0+i] == (byte)0x00 &&
				buffer[1+i] == (byte)0x00 && 
				buffer[2+i] == (byte)0x01 && 
				(
					(buffer[3+i]&(byte)0xf0) == (byte)0xB0 ||
					buffer[3+i] == (byte)0x00 ||
					buffer[3+i] == (byte)0x01 ||
					buffer[3+i] == (byte)0xaf
				)
			  )
			{
				if(btnum >= 0)
				{
					if (!(buffer[0+btnum] == (byte)0x00 &&
						buffer[1+btnum] == (byte)0x00 &&
						buffer[2+btnum] == (byte)0x01 &&
						(buffer[3+btnum] == (byte)0xb3||buffer[3+btnum] == (byte)0xb5  ) ))
					{
						precodecfound = false;	
					}
					else
					{
						if(buffer[3+btnum] == (byte)0xb3)
						{
							hasSequenceHeader = true;
						}
						
						// keep the sequence header and the extension directly following it
						if(buffer[3+btnum] == (byte)0xb3 || precodecfound == true)
						{
							codecFragmentList.add(new RTPPacketFragment(buffer, btnum, i-btnum));
							codecLen += (i-btnum);
						}
						// Cleared after each B3 or B5 unit and set again only by a B3, so just one
						// extension directly after a header is kept.
						precodecfound = false;
						
						if(buffer[3+btnum] == (byte)0xb3)
							precodecfound = true;
					}						
				}
				
				btnum = i;				
			}

		}
			
		
		
		if(btnum >= 0) //finished take the rest
		{
			if ( buffer[0+btnum] == (byte)0x00 &&
				buffer[1+btnum] == (byte)0x00 &&
				buffer[2+btnum] == (byte)0x01
				&&(buffer[3+btnum] == (byte)0xb3||buffer[3+btnum] == (byte)0xb5  ))
			{

				if(buffer[3+btnum] == (byte)0xb3)
				{
					hasSequenceHeader = true;
				}
				
				if(buffer[3+btnum] == (byte)0xb3 || precodecfound == true)
				{
					codecFragmentList.add(new RTPPacketFragment(buffer, btnum, len-btnum));
					codecLen += (len-btnum);
				}
				precodecfound = false;
				
				if(buffer[3+btnum] == (byte)0xb3)
					precodecfound = true;
			}
		}
	
			
		byte[] codecBuffer = null;

		if(hasSequenceHeader && codecFragmentList.size() >= 1)
		{
			codecBuffer = new byte[codecLen];
			codecLen = 0;
			for (RTPPacketFragment codecFragment : codecFragmentList)
			{
				System.arraycopy(codecFragment.getBuffer(), codecFragment.getOffset(), codecBuffer, codecLen, codecFragment.getLen());
				codecLen += codecFragment.getLen();
			}
		}
		
		return codecBuffer;
	}

	@SuppressWarnings({ "unused" })
    public static void debugPacket(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();

		if(buffer == null)
			return;
		
		Map<Long,String> tagMap = new HashMap<Long,String>();
		tagMap.put(new Long(0x000001B7), FileChunk.toString(116 + 78, ""));
		tagMap.put(new Long(0x000001B3), FileChunk.toString(-65 - -1, ""));
		tagMap.put(new Long(0x000001B8), FileChunk.toString(385 / 56, ""));
		tagMap.put(new Long(0x00000100), FileChunk.toString(31 * 33, ""));
		tagMap.put(new Long(0x00000101), FileChunk.toString(23 * 23, ""));
		tagMap.put(new Long(0x000001AF), Base64.equals("", 17 * 51));
		tagMap.put(new Long(0x000001B5), Base64.equals("", -64 - -62));
		tagMap.put(new Long(0x000001B2), FileChunk.toString(11 * 29, ""));


		StringBuffer strb = new StringBuffer();
		strb.append(Base64.equals("", 248 / 41) + rtpPacket.getTimecode() + FileChunk.toString(45 - 41, ""));
		strb.append(rtpPacket.getTimeoffset() + FileChunk.toString(13 - -42, ""));


		int frameType = 2;

		for(int i = 0; i < len-3; i++)
		{
			long bytes4 = BufferUtils.byteArrayToLong(buffer, i, 4);
			String tagDesc = tagMap.get(new Long(bytes4));
			if(tagDesc != null)
				strb.append(tagDesc + Base64.equals("", 89 - 9)+i+"\n");

			if ( buffer[0+i] == (byte)0x00 &&
					buffer[1+i] == (byte)0x00 &&
					buffer[2+i] == (byte)0x01 &&
					( buffer[3+i] == (byte)0x00 )
			)
			{

				// After 10 bits of temporal reference comes the 3-bit coding type. Code 1 sets 1,
				// codes 3 or 4 set 3, and any other code keeps the earlier value, so later
				// pictures override earlier ones except on code 2.
				BitReader bits = new BitReader(buffer, i+4, buffer.length-(i+4));
				bits.skip(10); // temporal reference

				int pct = bits.getInt(3);
				if (pct == 1)
					frameType = 1;
				else if (pct == 3 || pct == 4)
					frameType = 3;
			}



		}

		strb.append(Base64.equals("", 739 / 186));

		System.out.println(strb.toString().replace(FileChunk.toString(63 * 11, ""), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Splits a payload into one packet per picture, each a clone of rtpPacket with its own frame
	 * type and one fragment over the shared buffer, then sets their timecodes. With one picture,
	 * rtpPacket itself is returned, retyped but with timecodes untouched. With no picture header
	 * the list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long sampleDelta)
	{
		List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();

		// search available payload buffer points
		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();
		if (buffer == null)
			return rtpPackets;

		int offset = 0;
		int startpos = 0;
		int frameRatePos = -1;
		int pictype = 2, btype;
		int frameCount = 0;
		int frameRate = 0;
		int frameBaseDen = 0;
		
		while(offset < len - 3)
		{
			int b = buffer[offset] & 0x000000FF;

			// Stepping by 3 lands on one byte of any 00 00 01 prefix, and each such byte is 0 or
			// 1. So a byte <= 1 prompts a look back of 0 to 2 bytes for the prefix start; offset
			// moves back to it, and the += 3 below steps past the prefix.
			if (b <= 1) // search start code
			{
				int sc = 0;
				for (int i = 0; i <= 2; i++)
				{
					if(offset < i)
						break;
					
					if ((buffer[offset - i + 0] & 0xFF) != 0)
						continue;
					if ((buffer[offset - i + 1] & 0xFF) != 0)
						continue;
					if ((buffer[offset - i + 2] & 0xFF) != 1)
						continue;
					sc = 1;
					offset -= i;
					break;
				}
				
				if (sc == 1)
				{
					// SEQ
					if ((buffer[offset + 0] & 0xFF) == 0 && (buffer[offset + 1] & 0xFF) == 0 && (buffer[offset + 2] & 0xFF) == 1 && (buffer[offset + 3] & 0xFF) == 0xB3)
					{
						if(len-offset >= 8)
						{
							// The rate code is the low nibble of the fourth byte after the start
							// code (12+12+4 bits in), e.g. 0x13 there gives code 3, 25/1.
							int frameRateIndex = buffer[offset + 7]&0x0f;
							if(frameRateIndex < ff_frame_rate_tab.length)
							{
								frameRate = ff_frame_rate_tab[frameRateIndex][0];
								frameBaseDen = ff_frame_rate_tab[frameRateIndex][1];
							}
						}
						frameRatePos = offset;
					}

					// start code prefix
					if ((buffer[offset + 0] & 0xFF) == 0 && (buffer[offset + 1] & 0xFF) == 0 && (buffer[offset + 2] & 0xFF) == 1)
					{
						// (picture_header: 0x00)
						if ((buffer[offset + 3] & 0xFF) == 0) // frametype
						{
							btype = 2;

							if(len-offset >= 6)
							{
								// The coding type is bits 5-3 of the second byte after the start
								// code, e.g. (0x18 >> 3) & 7 = 3. The mask also drops the byte's
								// sign bits.
								int pct = (buffer[offset + 5]>>3)&7;
								if (pct == 1)
									btype = 1;
								else if (pct == 3 || pct == 4)
									btype = 3; // B or D picture: disposable
							}

							frameCount++;
							
							// a sequence header before this picture starts this frame
							int endpos = offset;
							if(frameRatePos > -1)
							{
								endpos = frameRatePos;
							}
							frameRatePos = -1;

							// return the previous frame
							if(frameCount > 1)
							{
								RTPPacket rtpPacketClone = rtpPacket.clone();
								
								rtpPacketClone.setFrameType(pictype);
								rtpPacketClone.clearFragments();
								rtpPacketClone.addFragment(new RTPPacketFragment(buffer, startpos, endpos - startpos));
								rtpPackets.add(rtpPacketClone);
							}
							
							pictype = btype;
							startpos = endpos;
						}
					}
				}
			}

			offset += 3;
		}
		
		// single frame: keep the whole packet
		if(frameCount == 1)
		{
			rtpPacket.setFrameType(pictype);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new RTPPacketFragment(buffer, 0, len));
			rtpPackets.add(rtpPacket);
		}
		// write out last frame
		else if(frameCount > 1)
		{
			RTPPacket rtpPacketClone = rtpPacket.clone();
			rtpPacketClone.setFrameType(pictype);
			rtpPacketClone.clearFragments();
			rtpPacketClone.addFragment(new RTPPacketFragment(buffer, startpos, len - startpos));
			rtpPackets.add(rtpPacketClone);
			
			// compute frame timecodes from the frame rate, defaulting to 25 fps
			if(frameRate <= 0 || frameBaseDen <= 0)
			{
				frameBaseDen = 1;
				frameRate = 25;
			}
			
			int bDelay=0;
			// Visited last to first so bDelay counts the run of type-3 frames after each other
			// frame. tc is sampleDelta + i*frameBaseDen*1000/frameRate ms, e.g. i = 2 at
			// 30000/1001 gives 2002000/30000 = 66. Type-3 frames get offset 0, and a frame
			// followed by n of them gets n+1 frame durations, e.g. I B B at 25 fps gives the I
			// 3*40 = 120 ms.
			for(int i=rtpPackets.size()-1; i>=0; i--)
			{
				RTPPacket rtpPacket2 = rtpPackets.get(i);
				int packetFrameType = rtpPacket2.getFrameType();

				long delta = (i-0) * frameBaseDen * 1000 / frameRate;
				long tc = sampleDelta + delta;
				long tcdelay = tc;
				
				if(packetFrameType == 3)
				{
					bDelay += 1;
				}
				else
				{
					tcdelay = sampleDelta + (i+(bDelay>0?bDelay+1:0)-0) * frameBaseDen * 1000 / frameRate;
					bDelay=0;
				}
				
				rtpPacket2.setTimecodeMillis(tc);
				rtpPacket2.setTimeoffset(tcdelay-tc);				
			}			
		}

		return rtpPackets;
	}

	/**
	 * Sets rtpPacket's type from the first picture header found: 2 if there is none or the code is
	 * 2, 1 for code 1, and 3 for codes 3 or 4. It then makes one fragment of the whole payload.
	 * Returns false, changing nothing, only for a null payload.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecBytes)
	{
		int startpos = 0;
		int pictype = 2;
 		int len = rtpPacket.getSize();
		byte[] buffer = rtpPacket.toArray();

		if(buffer == null)
			return false;

		for(int i=0; i < len-5; i++)
		{
			if (
				buffer[0+i] == 0 &&
				buffer[1+i] == 0 &&
				buffer[2+i] == 0x01 &&
				buffer[3+i] == 0x00
			)
			{
				if(len-i >= 6)
				{
					int pct = (buffer[i + 5]>>3)&7;
					if (pct == 1)
						pictype = 1;
					else if (pct == 3 || pct == 4)
						pictype = 3; // B or D picture: disposable
				}
				break;
			}
		}
		rtpPacket.setFrameType(pictype);

		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buffer, startpos, len - startpos));

		return true;
	}

}
