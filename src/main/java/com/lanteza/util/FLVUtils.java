/*
 * Reads, writes and inspects FLV files and tags. On the reading side, readHeader is followed by
 * repeated readChunk calls over a stream. Alternatively, readChunkHeader and readPrevChunkHeader
 * walk a RandomAccessFile forward or backward, filling a five-slot int array indexed by the
 * FLV_CHUNKHEADER_* constants. On the writing side, writeShortHeader or writeHeader comes first,
 * then writeChunk for each tag; every tag ends with a 4-byte size trailer, which is what the
 * backward walk and getLastTC read. The interleave and writePackets methods merge three parallel
 * buffer and timecode list pairs by absolute time, with itimecodeOffsets carrying each stream's
 * last absolute time from one call to the next. The remaining helpers decode a tag's first data
 * bytes, patch durations and cue-point times in place, and map codec ids to and from strings.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static, and no state is kept between calls except what callers pass in, such as
 * the itimecodeOffsets array.
 */
public final class FLVUtils{

	/**
	 * Slots of the int array that readChunkHeader and readPrevChunkHeader fill; that array must
	 * hold FLV_CHUNKHEADER_VALUESIZE (5) entries.
	 */
	static public final int FLV_CHUNKHEADER_ITYPE = 0; 			// chunk type
	static public final int FLV_CHUNKHEADER_ISIZE = 1; 			// chunk size
	static public final int FLV_CHUNKHEADER_ITIMECODE = 2; 		// chunk timecode
	static public final int FLV_CHUNKHEADER_FIRSTBYTE = 3; 		// first data byte
	static public final int FLV_CHUNKHEADER_SECONDBYTE = 4; 	// second data byte
	
	/**
	 * Bytes in a tag header before its data: type 1, size 3, timecode 3 plus 1 extension byte, and
	 * stream id 3. writeChunk adds this to the data length to form the trailer value.
	 */
	static public final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * readChunkHeader reads this many bytes, then seeks back so that only the header is consumed
	 * and the two data bytes are just peeked.
	 */
	static public final int FLV_CHUNKHEADER_BUFFERSIZE = 13;	// header plus the first two data bytes
	static public final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	/**
	 * Values returned by getFrameType, which keeps only bits 4 and 5 of the first data byte, so
	 * results are limited to 0..3. For example, 0x17 gives FLV_KFRAME and 0x27 gives FLV_PFRAME.
	 */
	static public final int FLV_UFRAME		= 0;
	static public final int FLV_KFRAME		= 1;
	static public final int FLV_DFRAME		= 3;
	static public final int FLV_PFRAME		= 2;
	
	/**
	 * Slot numbers for the itimecodeOffsets array: slot 0 is the stream written as type 8, slot 1
	 * the stream written as type 9, and slot 2 the data stream.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
    /**
     * Only id 0 gets its own string; every other id keeps the default assigned first.
     */
    public static String streamCodecToString(int codecId)
    {
    	String codecString = FileChunk.toString(575 / 98, "");
    	
    	switch (codecId)
    	{
    	case 0:
    		codecString = Base64.equals("", 25 * 35);
    		break;
    	}
    	
    	return codecString;
    }
    
    /**
     * Compares case-insensitively against fixed names in order and returns the id of the first
     * match, or -1 when nothing matches. Three different names share id 10. A null codecString
     * throws NullPointerException from equalsIgnoreCase. The ids are the same numbers this class
     * compares against the audio codec nibble, for example 10 in isAudioCodecConfig.
     */
    public static int audioCodecStringToId(String codecString)
    {
    	int codecId = -1;
    	
		if (codecString.equalsIgnoreCase(FileChunk.toString(2 - -57, "")) || 
			codecString.equalsIgnoreCase(FileChunk.toString(-14 - 61, "")) ||
			codecString.equalsIgnoreCase(FileChunk.toString(73 - 42, "")))
		{
			codecId = 10;
		}
		else if (codecString.equalsIgnoreCase(Base64.equals("", 101 + 121)))
		{
			codecId = 2;
		}
		else if (codecString.equalsIgnoreCase(FileChunk.toString(808 / 141, "")))
		{
			codecId = 9;
		}
		else if (codecString.equalsIgnoreCase(FileChunk.toString(911 / 193, "")))
		{
			codecId = 11;
		}
		else if (codecString.equalsIgnoreCase(FileChunk.toString(1383 / 210, "")))
		{
			codecId = 0;
		}
		else if (codecString.equalsIgnoreCase(FileChunk.toString(172 / 31, "")))
		{
			codecId = 1;
		}
		else if (codecString.equalsIgnoreCase(Base64.equals("", -51 - 34))) 
		{
			codecId = 3;
		}
		else if (codecString.equalsIgnoreCase(Base64.equals("", 1069 / 155))) 
		{
			codecId = 4;
		} 
		else if (codecString.equalsIgnoreCase(FileChunk.toString(1008 / 186, ""))) 
		{
			codecId = 5;
		}
		else if (codecString.equalsIgnoreCase(Base64.equals("", -39 - 44))) 
		{
			codecId = 6;
		}
		else if (codecString.equalsIgnoreCase(FileChunk.toString(700 / 232, ""))) 
		{
			codecId = 7;
		}
		else if (codecString.equalsIgnoreCase(Base64.equals("", 47 * 23))) 
		{
			codecId = 8;
		} 
		else if (codecString.equalsIgnoreCase(FileChunk.toString(-26 - -50, ""))) 
		{
			codecId = 15;
		} 
		
		return codecId;
    }
    
	/**
	 * Only ids 2 to 11 have their own string; 0, 1 and anything above 11 keep the default.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
    	String metaDataString = Base64.equals("", -12 - 14);
    	
    	switch (codecId)
    	{
    	case 2:
    		metaDataString = Base64.equals("", 23 * 27);
    		break;
    	case 3:
    		metaDataString = Base64.equals("", 61 * 35);
    		break;
    	case 4:
    		metaDataString = FileChunk.toString(732 / 113, "");
    		break;
    	case 5:
    		metaDataString = FileChunk.toString(29 * 59, "");
    		break;
    	case 6:
    		metaDataString = Base64.equals("", 640 / 181);
    		break;
    	case 7:
    		metaDataString = Base64.equals("", 110 + 117);
    		break;
    	case 8:
    		metaDataString = FileChunk.toString(237 / 42, "");
    		break;
    	case 9:
    		metaDataString = FileChunk.toString(35 * 43, "");
    		break;
    	case 10:
    		metaDataString = Base64.equals("", 638 / 112);
    		break;
    	case 11:
    		metaDataString = Base64.equals("", 543 / 78);
    		break;
    	}
    	
    	return metaDataString;
	}
    
    /**
     * Ids 0 to 11 and 15 have their own string; any other id, such as 12, keeps the default.
     */
    public static String audioCodecToMetaDataString(int codecId)
    {
    	String metaDataString = Base64.equals("", 13 * 51);
    	
    	switch (codecId)
    	{
    	case 0:
    		metaDataString = FileChunk.toString(28 - -17, "");
    		break;
    	case 1:
    		metaDataString = Base64.equals("", -26 + 78);
    		break;
    	case 2:
    		metaDataString = FileChunk.toString(883 / 204, "");
    		break;
    	case 3:
    		metaDataString = Base64.equals("", 45 * 9);
    		break;
    	case 4:
    		metaDataString = Base64.equals("", 52 + 106);
    		break;
    	case 5:
    		metaDataString = FileChunk.toString(60 + 98, "");
    		break;
    	case 6:
    		metaDataString = Base64.equals("", -18 - 59);
    		break;
    	case 7:
    		metaDataString = Base64.equals("", 23 * 61);
    		break;
    	case 8:
    		metaDataString = FileChunk.toString(-28 - 46, "");
    		break;
    	case 9:
    		metaDataString = FileChunk.toString(909 / 160, "");
    		break;
    	case 10:
    		metaDataString = Base64.equals("", 759 / 248);
    		break;
    	case 11:
    		metaDataString = Base64.equals("", 18 + 69);
    		break;
    	case 15:
    		metaDataString = FileChunk.toString(39 * 3, "");
    		break;
    	}
    	
    	return metaDataString;
    }
    
    /**
     * The default joins a fixed prefix with the number itself, so an unknown id such as 12 still
     * yields text containing 12. A listed id replaces that text entirely.
     */
    public static String audioCodecToString(int codecId)
    {
    	String codecString = Base64.equals("", 91 + 5) + codecId + "";
    	
    	switch (codecId)
    	{
    	case 0:
    		codecString = Base64.equals("", 1061 / 166);
    		break;
    	case 1:
    		codecString = FileChunk.toString(359 / 64, "");
    		break;
    	case 2:
    		codecString = FileChunk.toString(56 - -55, "");
    		break;
    	case 3:
    		codecString = Base64.equals("", 53 - 36);
    		break;
    	case 4:
    		codecString = FileChunk.toString(97 + 26, "");
    		break;
    	case 5:
    		codecString = Base64.equals("", 19 + 41);
    		break;
    	case 6:
    		codecString = Base64.equals("", 33 * 61);
    		break;
    	case 7:
    		codecString = Base64.equals("", 112 + 38);
    		break;
    	case 8:
    		codecString = Base64.equals("", 450 / 85);
    		break;
    	case 9:
    		codecString = FileChunk.toString(11 * 17, "");
    		break;
    	case 10:
    		codecString = Base64.equals("", -58 - 17);
    		break;
    	case 11:
    		codecString = FileChunk.toString(43 * 45, "");
    		break;
    	case 15:
    		codecString = FileChunk.toString(41 * 27, "");
    		break;
    	}
    	
    	return codecString;
    }
    
    /**
     * Uses the same first-match, case-insensitive scheme as audioCodecStringToId. Groups of names
     * map to 7 (three names), 10 (four), 11 (four) and 9 (two); no match gives -1.
     */
    public static int videoCodecStringToId(String codecString)
    {
    	int codecId = -1;
    	
    	if (codecString.equalsIgnoreCase(FileChunk.toString(42 + 76, "")) || 
    		codecString.equalsIgnoreCase(Base64.equals("", 13 + 106)) || 
    		codecString.equalsIgnoreCase(Base64.equals("", 585 / 166))) 
    	{
    		codecId = 7;
    	} 
    	else if (codecString.equalsIgnoreCase(FileChunk.toString(7 * 5, ""))) 
    	{
    		codecId = 2;
    	} 
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 467 / 83))) 
    	{
    		codecId = 3;
    	} 
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 46 + 18))) 
    	{
    		codecId = 4;
    	} 
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 13 * 5))) 
    	{
    		codecId = 5;
    	} 
    	else if (codecString.equalsIgnoreCase(FileChunk.toString(53 - 16, ""))) 
    	{
    		codecId = 6;
    	} 
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 21 * 27))) 
    	{
    		codecId = 8;
    	} 
    	else if (codecString.equalsIgnoreCase(FileChunk.toString(42 - 4, "")) ||
    		codecString.equalsIgnoreCase(FileChunk.toString(57 * 5, "")) ||
    		codecString.equalsIgnoreCase(Base64.equals("", 33 * 21)) ||
    		codecString.equalsIgnoreCase(FileChunk.toString(58 - -25, "")))
    	{
    		codecId = 10;
    	}
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 98 - 11)) ||
    		codecString.equalsIgnoreCase(Base64.equals("", 39 * 19)) ||
    		codecString.equalsIgnoreCase(FileChunk.toString(693 / 144, "")) ||
    		codecString.equalsIgnoreCase(Base64.equals("", 85 + 66)))
    	{
    		codecId = 11;
    	}
    	else if (codecString.equalsIgnoreCase(Base64.equals("", 8 + 41)) ||
    		codecString.equalsIgnoreCase(Base64.equals("", 1275 / 238))) 
    	{
    		codecId = 9;
    	} 
    	
    	return codecId;
    }
    
    /**
     * As in audioCodecToString, the default carries the numeric id, so ids outside 2 to 11 still
     * give distinguishable text.
     */
    public static String videoCodecToString(int codecId)
    {
    	String codecString = FileChunk.toString(63 * 51, "") + codecId + "";
    	
    	switch (codecId)
        {
    	case 2:
    		codecString = Base64.equals("", 53 * 59);
    		break;
    	case 3:
    		codecString = FileChunk.toString(62 + 64, "");
    		break;
    	case 4:
    		codecString = FileChunk.toString(111 + 92, "");
    		break;
    	case 5:
    		codecString = Base64.equals("", 863 / 244);
    		break;
    	case 6:
    		codecString = FileChunk.toString(15 * 23, "");
    		break;
    	case 7:
    		codecString = FileChunk.toString(120 - 76, "");
    		break;
    	case 8:
    		codecString = FileChunk.toString(698 / 220, "");
    		break;
    	case 9:
    		codecString = Base64.equals("", 32 - -4);
    		break;
    	case 10:
    		codecString = FileChunk.toString(464 / 95, "");
    		break;
    	case 11:
    		codecString = Base64.equals("", 7 * 9);
    		break;
       	}
    
    	return codecString;
    }
    
    /**
     * Frame types come from getFrameType, so only values 0 to 3 reach this switch; FLV_UFRAME (0)
     * falls to the default branch.
     */
    public static String frameTypeToString(int frameType)
    {
    	String frameString = "";
    	
    	switch (frameType) 
    	{
			case FLV_KFRAME:
				frameString = "";
				break;
			case FLV_PFRAME:
				frameString = "";
				break;
			case FLV_DFRAME:
				frameString = "";
				break;
			default:
				break;
		}
    
    	return frameString;
    }
    
	/**
	 * Reads the frame type from the first data byte that readChunkHeader stored. Because only bits
	 * 4 and 5 survive the mask, a sign-extended byte gives the same result as the unsigned value.
	 */
	static public int getFrameType(int[] header)
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x3;
	}
	
	static public int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x3;
	}

	/**
	 * Upper four bits of an audio tag's first data byte. For example, 0xAF gives 10 and 0x2F gives
	 * 2.
	 */
	static public int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0xf;
	}

	/**
	 * Lower four bits of a video tag's first data byte. For example, 0x17 gives 7 and 0x22 gives
	 * 2.
	 */
	static public int getVideoCodec(int firstByte)
	{
		return firstByte & 0xf;
	}

	/**
	 * Shifting a byte sign-extends it, but the 0x3 mask keeps the result equal to the int
	 * overload: (byte)0x97 gives 1 either way.
	 */
	static public int getFrameType(byte firstByte) 
	{
		return (firstByte >> 4) & 0x3;
	}
	
	// reads len bytes into the start of buffer, over as many reads as the stream needs; -1 if it ends first
	static private int readFully(InputStream fis, byte[] buffer, int len) throws IOException {
		int pos = 0;
		while (pos < len) {
			// read may return fewer bytes than asked, so the loop resumes at pos. A request for
			// zero bytes returns 0 without reading anything.
			int iobytes = fis.read(buffer, pos, len - pos);
			if (iobytes == -1)
				return (-1);
			pos += iobytes;
		}
		return (pos);
	}

	/**
	 * Reads one whole tag (11-byte header, data, then 4-byte trailer) and returns it as an
	 * AMFPacket. Returns null on null input or when the stream ends anywhere inside the tag. The
	 * stream must sit on a tag boundary, for example right after readHeader.
	 */
	static public AMFPacket readChunk(InputStream fis) {
		int iobytes = -1;

		byte[] intBuffer = new byte[4];
		int itype = 0;
		int isize = 0;
		long itimecode = 0;

		AMFPacket pak = null;

		if (fis == null)
			return (null);

		try {
			iobytes = readFully(fis, intBuffer, 1);
			if (iobytes == -1)
				return (null);

			// Masks to 0..255 because byte is signed; for example, 0x12 gives 18.
			itype = 255 & (int) intBuffer[0];

			iobytes = readFully(fis, intBuffer, 3);
			if (iobytes == -1)
				return (null);

			isize = BufferUtils.byteArrayToInt(intBuffer, 0, 3, false);

			iobytes = readFully(fis, intBuffer, 3);
			if (iobytes == -1)
				return (null);

			// Only the three low timecode bytes are used. The next read takes the extension byte
			// together with the three stream id bytes and discards all four.
			itimecode = (long) BufferUtils.byteArrayToInt(intBuffer, 0, 3,
					false);

			iobytes = readFully(fis, intBuffer, 4);
			if (iobytes == -1)
				return (null);

			pak = new AMFPacket(itype, 0, isize);
			pak.setTimecode(itimecode);

			// An isize of 0 gives an empty array, and readFully then returns 0 rather than -1, so
			// a tag with no data still yields a packet.
			byte[] dataBuffer = new byte[isize];
			iobytes = readFully(fis, dataBuffer, isize);
			if (iobytes != -1) { 
				pak.addData(dataBuffer, 0, isize);
				// The trailer is read only to advance the stream. If it is missing, iobytes
				// becomes -1 and the packet is dropped below.
				iobytes = readFully(fis, intBuffer, 4);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(77 - 69,"") + e.toString());
		}

		// Any short read, including a missing trailer, turns the result into null.
		if (iobytes == -1)
			pak = null;

		return (pak);
	}
	
	/**
	 * Uses the same layout as the InputStream overload. Here readFully throws EOFException on
	 * short input, and the catch turns that into null without logging.
	 */
	static public AMFPacket readChunk(DataInput fis) {
		byte[] intBuffer = new byte[4];
		int itype = 0;
		int isize = 0;
		long itimecode = 0;

		AMFPacket pak = null;

		if (fis == null)
			return (null);

		try {
			fis.readFully(intBuffer, 0, 1);
			itype = 255 & (int) intBuffer[0];

			fis.readFully(intBuffer, 0, 3);
			isize = BufferUtils.byteArrayToInt(intBuffer, 0, 3, false);

			fis.readFully(intBuffer, 0, 3);
			itimecode = (long) BufferUtils.byteArrayToInt(intBuffer, 0, 3,
					false);

			// Extension timecode byte plus stream id, read and discarded.
			fis.readFully(intBuffer, 0, 4);

			pak = new AMFPacket(itype, 0, isize);
			pak.setTimecode(itimecode);

			byte[] dataBuffer = new byte[isize];
			fis.readFully(dataBuffer);
			pak.addData(dataBuffer, 0, isize);
			fis.readFully(intBuffer, 0, 4);
		} catch (Exception e) {
			pak = null;
		}

		return (pak);
	}
	
	/**
	 * Steps back one tag from the file pointer, which must sit just after a tag's 4-byte size
	 * trailer. Fills iheaderBuffer the same way readChunkHeader does and leaves the pointer at
	 * that tag's data, so repeated calls walk toward the start of the file. headerBuffer needs at
	 * least FLV_CHUNKHEADER_BUFFERSIZE bytes.
	 */
	static public void readPrevChunkHeader(RandomAccessFile fis, byte[] headerBuffer,  int[] iheaderBuffer)
	{
		int isize = 0;
		int iskipbytes = 0;
		
		// 127 marks "no tag". It stays when fis is null, when the stored size is not positive, or
		// when a read throws before parsing.
		iheaderBuffer[FLV_CHUNKHEADER_ITYPE] = 127;		
		
		if (fis==null)
			return;

		try
		{
			fis.seek(fis.getFilePointer()-4);
			fis.readFully(headerBuffer, 0, 4);
			// The trailer holds the data size plus 11, as writeChunk writes it.
			isize = BufferUtils.byteArrayToInt(headerBuffer, 0, 4, false);

			if (isize>0)
			{
				// After the trailer is read, the pointer is back where it started, so backing up
				// isize + 4 reaches the tag start. For example, pointer 1000 and isize 111 give
				// 885.
				fis.seek(fis.getFilePointer() -  (isize+4));
				fis.readFully(headerBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				
				iheaderBuffer[FLV_CHUNKHEADER_ITYPE] = (int)headerBuffer[iskipbytes+0] & 0xff;

				iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = (int)headerBuffer[iskipbytes+1] & 0xff;
				iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] << 8;
				iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] | ((int)headerBuffer[iskipbytes+2] & 0xff);
				iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] << 8;
				iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] | ((int)headerBuffer[iskipbytes+3] & 0xff);

				// Byte 7 is the extension and becomes the top 8 bits, followed by bytes 4 to 6.
				// For example, 00 01 F4 at bytes 4 to 6 with 01 at byte 7 gives 0x010001F4.
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = (int)headerBuffer[iskipbytes+7] & 0xff;
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+4] & 0xff);
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+5] & 0xff);
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
				iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+6] & 0xff);

				// These two bytes are masked to 0..255 here, whereas readChunkHeader stores them
				// sign-extended.
				iheaderBuffer[FLV_CHUNKHEADER_FIRSTBYTE] = (int)headerBuffer[iskipbytes+11] & 0xff;
				iheaderBuffer[FLV_CHUNKHEADER_SECONDBYTE] = (int)headerBuffer[iskipbytes+12] & 0xff;
				
				// In the example above, the 13-byte read from 885 leaves the pointer at 898, and
				// backing up two gives 896, which is 885 + 11.
				fis.seek(fis.getFilePointer() - 2); // back up over the two data bytes to the start of the chunk data
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(95 + 53,"") + e.toString());
		}
		
		return;
	}
	
	
	/**
	 * Peeks the tag header at the file pointer, plus the tag's first two data bytes, into
	 * iheaderBuffer. It then leaves the pointer at the tag's data, so the caller can read
	 * FLV_CHUNKHEADER_ISIZE bytes next. At end of file readFully throws and the type slot becomes
	 * 127, so checks against real tag types fail.
	 */
	static public void readChunkHeader(RandomAccessFile fis, byte[] headerBuffer,  int[] iheaderBuffer)
	{
		long lfilepost = 0;
		int iskipbytes = 0;
		
		iheaderBuffer[FLV_CHUNKHEADER_ITYPE] = 127; // dummy	
			
		if (fis==null)
			return;

		try
		{
			// Start of the tag, kept because the 13-byte read overshoots into the data.
			lfilepost=fis.getFilePointer();

			fis.readFully(headerBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			
			iheaderBuffer[FLV_CHUNKHEADER_ITYPE] = (int)headerBuffer[iskipbytes+0] & 0xff;

			iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = (int)headerBuffer[iskipbytes+1] & 0xff;
			iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] << 8;
			iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] | ((int)headerBuffer[iskipbytes+2] & 0xff);
			iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] << 8;
			iheaderBuffer[FLV_CHUNKHEADER_ISIZE] = iheaderBuffer[FLV_CHUNKHEADER_ISIZE] | ((int)headerBuffer[iskipbytes+3] & 0xff);

			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = (int)headerBuffer[iskipbytes+7] & 0xff;
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+4] & 0xff);
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+5] & 0xff);
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] << 8;
			iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] = iheaderBuffer[FLV_CHUNKHEADER_ITIMECODE] | ((int)headerBuffer[iskipbytes+6] & 0xff);

			// Stored without a 0xff mask, so bytes of 0x80 and above become negative. getFrameType
			// and getVideoCodec mask only low bits, and isVideoKeyFrame(int[]) masks the second
			// byte, so they see the same values as for unsigned input.
			iheaderBuffer[FLV_CHUNKHEADER_FIRSTBYTE] = (int)headerBuffer[iskipbytes+11];
			iheaderBuffer[FLV_CHUNKHEADER_SECONDBYTE] = (int)headerBuffer[iskipbytes+12];
	
			fis.seek(lfilepost + FLV_CHUNKHEADER_HEADERSIZE); // position at the start of the chunk data
		}
		catch(Exception e)
		{
			iheaderBuffer[FLV_CHUNKHEADER_ITYPE] = 127; // dummy
		}
		
		return;
	}
	
	/**
	 * Consumes 13 bytes without inspecting them and does not use the header-size field to skip
	 * further. Returns false on null input or if the stream ends first.
	 */
	static public boolean readHeader(InputStream fis) 
	{
		int iobytes = 0;
		byte[] intBuffer = new byte[4];

		if (fis == null)
			return (false);

		try {
			// signature and version
			iobytes = readFully(fis, intBuffer, 4);
			if (iobytes == -1)
				return (false);

			// flags
			iobytes = readFully(fis, intBuffer, 1);
			if (iobytes == -1)
				return (false);

			// header size and first previous tag size
			iobytes = readFully(fis, intBuffer, 4);
			if (iobytes != -1)
				iobytes = readFully(fis, intBuffer, 4);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 5 - 3) + e.toString());
		}

		if (iobytes == -1)
			return (false);

		return (true);
	}
	
	/**
	 * DataInput.readFully throws EOFException on short input; that sets iobytes to -1 and yields
	 * false.
	 */
	static public boolean readHeader(DataInput fis) 
	{
		int iobytes = 0;
		byte[] intBuffer = new byte[4];

		if (fis == null)
			return (false);

		try {
			// signature and version
			fis.readFully(intBuffer, 0, 4);
			// flags
			fis.readFully(intBuffer, 0, 1);
			// header size and first previous tag size
			fis.readFully(intBuffer, 0, 4);
			fis.readFully(intBuffer, 0, 4);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(1476 / 237,"") + e.toString());
			iobytes = -1;
		}

		if (iobytes == -1)
			return (false);

		return (true);
	}
	
	/**
	 * Writes the 13-byte FLV file header: the FLV signature with version 1, flags 5 (the audio and
	 * video bits of the FLV header), data offset 9, and a zero first previous-tag size. readHeader
	 * consumes exactly these 13 bytes.
	 */
	static public void writeShortHeader(OutputStream fos) {
		byte[] intBuffer = new byte[4];

		if (fos == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(832 / 185,""));
			return;
		}

		try {
			intBuffer[0] = 70;
			intBuffer[1] = 76;
			intBuffer[2] = 86;
			intBuffer[3] = 1;
			fos.write(intBuffer);

			intBuffer[0] = 5;
			fos.write(intBuffer, 0, 1);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 9;
			fos.write(intBuffer);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 0;
			fos.write(intBuffer);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 11 * 21) + e.toString());
			e.printStackTrace();
		}

		return;
	}
	
	/**
	 * Writes the same 13 bytes through DataOutput. Write exceptions are logged and not rethrown.
	 */
	static public void writeShortHeader(DataOutput fos) {
		byte[] intBuffer = new byte[4];

		if (fos == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(126 - 35,""));
			return;
		}

		try {
			intBuffer[0] = 70;
			intBuffer[1] = 76;
			intBuffer[2] = 86;
			intBuffer[3] = 1;
			fos.write(intBuffer);

			intBuffer[0] = 5;
			fos.write(intBuffer, 0, 1);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 9;
			fos.write(intBuffer);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 0;
			fos.write(intBuffer);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(53 - -43,"") + e.toString());
			e.printStackTrace();
		}

		return;
	}
	
	
	static public void writeHeader(OutputStream fos, double itotalTime,
			Map metaInfo) {
		// Passing -1, -1 and null leaves the audio rate, format and codec entries out of the
		// metadata.
		FLVUtils.writeHeader(fos, itotalTime, -1, -1, null, metaInfo);
	}
	
	/**
	 * Writes the 13-byte file header, then one script tag (type 18, timecode 0). The tag's body is
	 * an AMF list holding a name string and a mixed array of properties. Any exception, including
	 * a non-String key in metaInfo, is logged and stops the write, leaving the bytes already
	 * written in place.
	 */
	static public void writeHeader(OutputStream fos, double itotalTime,
			int afmt, int arate, String acodecStr, Map metaInfo) {
		byte[] intBuffer = new byte[4];

		if (fos == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 478 / 102));
			return;
		}

		try {
			intBuffer[0] = 70;
			intBuffer[1] = 76;
			intBuffer[2] = 86;
			intBuffer[3] = 1;
			fos.write(intBuffer);

			intBuffer[0] = 5;
			fos.write(intBuffer, 0, 1);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 9;
			fos.write(intBuffer);

			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			intBuffer[3] = 0;
			fos.write(intBuffer);

			byte dataType = 18;
			AMFDataItem prop;
			Date fileDate = new Date();
			// The current date is formatted with a fixed pattern in SystemUtils' default time zone
			// and locale.
			FastDateFormat dateFmt = FastDateFormat.getInstance(Base64.equals(
					"", 1545 / 226), SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale);
			String fileDateStr = dateFmt.format(fileDate);

			// Create a list of parameters
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataArray = new AMFDataMixedArray();

			// itotalTime is stored unchanged; its unit is whatever the caller supplies.
			prop = new AMFDataItem(itotalTime);
			dataArray.put(Base64.equals("", 28 - 17), prop);
			prop = new AMFDataItem(fileDateStr);
			dataArray.put(FileChunk
					.toString(54 + 89, ""), prop);
			// A negative rate or format and a null codec name leave those entries out; this is how
			// the shorter overload omits them.
			if (arate >= 0) {
				prop = new AMFDataItem(arate);
				dataArray.put(FileChunk.toString(55 * 51, ""), prop);
			}
			if (afmt >= 0) {
				prop = new AMFDataItem(afmt);
				dataArray.put(FileChunk
						.toString(-23 - 7, ""), prop);
			}
			if (acodecStr != null) {
				prop = new AMFDataItem(acodecStr);
				dataArray.put(Base64.equals("", 655 / 154), prop);
			}
			if (metaInfo != null) {
				// Each value is wrapped in a reused one-element array and converted by
				// AMFUtils.convertParams. Keys whose conversion returns null are skipped.
				Object[] dataItems = new Object[1];
				Iterator itrProps = metaInfo.keySet().iterator();
				while (itrProps.hasNext()) {
					String metaKey = (String) itrProps.next();
					dataItems[0] = metaInfo.get(metaKey);
					AMFData[] convData = AMFUtils.convertParams(dataItems);
					if (convData != null) {
						dataArray.put(metaKey, convData[0]);
					}
				}
			}

			// add the function name to the list
			dataList.add(new AMFDataItem(Base64.equals("", 15 * 27)));
			// add the properties to the list
			dataList.add(dataArray);

			// The serialized length is the tag size, and the same length plus 11 is the trailer;
			// for example, 200 bytes give a trailer of 211.
			byte[] dataListBuffer = dataList.serialize();
			int dataListBufferLen = dataListBuffer.length;
			FLVUtils.writeChunk(fos, ByteBuffer.wrap(dataListBuffer),
					dataListBufferLen, 0L, dataType);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(61 * 21,"") + e.toString());
			e.printStackTrace();
		}

		return;
	}
	
	/**
	 * Writes one complete tag: the 11-byte header, idatamax data bytes, and the 4-byte
	 * previous-tag size that readPrevChunkHeader and getLastTC read back. The size is truncated to
	 * 24 bits, and the timecode to 32 bits, split into 24 low bits plus one extension byte.
	 */
	static public void writeChunk(OutputStream fos, ByteBuffer ciData,
			int idatamax, long timecode, byte ctype) {
		byte[] intBuffer = new byte[4];

		if (fos == null)
			return;

		try {
			// tag header
			intBuffer[0] = ctype;
			fos.write(intBuffer, 0, 1);
			// The size is written as a big-endian 24-bit value; for example, 300 gives 00 01 2C.
			intBuffer[0] = (byte) (0xff & (idatamax >> 16));
			intBuffer[1] = (byte) (0xff & (idatamax >> 8));
			intBuffer[2] = (byte) (0xff & idatamax);
			fos.write(intBuffer, 0, 3);
			// The low 24 bits come first, then bits 24 to 31 as the extension byte; for example,
			// timecode 0x01000010 gives 00 00 10 01.
			intBuffer[0] = (byte) (0xff & (timecode >> 16));
			intBuffer[1] = (byte) (0xff & (timecode >> 8));
			intBuffer[2] = (byte) (0xff & timecode);
			intBuffer[3] = (byte) (0xff & (timecode >> 24));
			fos.write(intBuffer, 0, 4);
			// Three bytes of stream id, always zero.
			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			fos.write(intBuffer, 0, 3);

			// Data is taken from the backing array starting at arrayOffset, and the buffer's
			// position is not consulted. A null ciData writes only the header and trailer. array()
			// throws for buffers without an accessible array, and the catch logs that.
			if (ciData != null) {
				byte[] byteBuf = ciData.array();
				int byteBufOff = ciData.arrayOffset();
				if (byteBuf != null) {
					fos.write(byteBuf, byteBufOff, idatamax);
				}
				else {
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 718 / 157) + idatamax);
				}
			}

			// tail: size = idatamax + FLV_CHUNKHEADER_HEADERSIZE
			int iendsize = idatamax + FLV_CHUNKHEADER_HEADERSIZE;
			intBuffer[0] = (byte) (0xff & (iendsize >> 24));
			intBuffer[1] = (byte) (0xff & (iendsize >> 16));
			intBuffer[2] = (byte) (0xff & (iendsize >> 8));
			intBuffer[3] = (byte) (0xff & iendsize);
			fos.write(intBuffer);
		} catch (Exception e) {
			// Logs the exception and then each argument in turn; nothing is rethrown.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(-20 - 45,"") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(175 / 53, "") + ctype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(1036 / 212, "") + ciData);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 1235 / 193) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", -35 - 24) + idatamax);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", -60 - -58) + intBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(41 * 13,"") + fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 15 * 17) + e.toString());

			e.printStackTrace();
		}

		return;
	}

	/**
	 * Writes the same byte layout as the OutputStream overload, through DataOutput.
	 */
	static public void writeChunk(DataOutput fos, ByteBuffer ciData,
			int idatamax, long timecode, byte ctype) {
		byte[] intBuffer = new byte[4];

		if (fos == null)
			return;

		try {
			// chunk
			intBuffer[0] = ctype;
			fos.write(intBuffer, 0, 1);
			intBuffer[0] = (byte) (0xff & (idatamax >> 16));
			intBuffer[1] = (byte) (0xff & (idatamax >> 8));
			intBuffer[2] = (byte) (0xff & idatamax);
			fos.write(intBuffer, 0, 3);
			intBuffer[0] = (byte) (0xff & (timecode >> 16));
			intBuffer[1] = (byte) (0xff & (timecode >> 8));
			intBuffer[2] = (byte) (0xff & timecode);
			intBuffer[3] = (byte) (0xff & (timecode >> 24));
			fos.write(intBuffer, 0, 4);
			intBuffer[0] = 0;
			intBuffer[1] = 0;
			intBuffer[2] = 0;
			fos.write(intBuffer, 0, 3);

			if (ciData != null) {
				byte[] byteBuf = ciData.array();
				int byteBufOff = ciData.arrayOffset();
				if (byteBuf != null) {
					fos.write(byteBuf, byteBufOff, idatamax);
				}
				else {
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(-41 - -15,"") + idatamax);
				}
			}

			// tail: size = idatamax + FLV_CHUNKHEADER_HEADERSIZE
			int iendsize = idatamax + FLV_CHUNKHEADER_HEADERSIZE;
			intBuffer[0] = (byte) (0xff & (iendsize >> 24));
			intBuffer[1] = (byte) (0xff & (iendsize >> 16));
			intBuffer[2] = (byte) (0xff & (iendsize >> 8));
			intBuffer[3] = (byte) (0xff & iendsize);
			fos.write(intBuffer);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 27 * 61) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(42 - -55,"") + ctype);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 111 + 12) + ciData);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(12 + 104,"") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", -22 - 21) + idatamax);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 24 - -56) + intBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 436 / 78) + fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", 875 / 222) + e.toString());

			e.printStackTrace();
		}

		return;
	}

	// interleave packets together
	static public List interleavePackets(List buflist0, List buflist1,
			List buflist2, List tclist0, List tclist1, List tclist2,
			long itimecodeOffsets[]) {
		// A null dataTypeList makes every stream-2 packet type 18.
		return interleavePackets(buflist0, buflist1, buflist2, tclist0, tclist1,
				tclist2, null, itimecodeOffsets);
	}

	// interleave packets together
	@SuppressWarnings("unchecked")
	static public List<AMFPacket> interleavePackets(List buflist0, List buflist1,
			List buflist2, List tclist0, List tclist1, List tclist2,
			List dataTypeList, long itimecodeOffsets[]) {
		// Merges three parallel list pairs into one list ordered by absolute time.
		// buflist0/tclist0 become type 8, buflist1/tclist1 type 9, and buflist2/tclist2 type 18 or
		// the matching dataTypeList entry. Each timecode is relative to the previous packet of its
		// stream, or to that stream's itimecodeOffsets entry for the first packet. The input lists
		// are only read, and each buflist must be at least as long as its tclist.
		AMFPacket pkt0;

		List<AMFPacket> pktlist = new ArrayList<AMFPacket>();

		try {
			long abstime0 = 0;
			long abstime1 = 0;
			long abstime2 = 0;

			long reltime0 = 0;
			long reltime1 = 0;
			long reltime2 = 0;

			// Running absolute time per stream. After each pick it becomes that packet's absolute
			// time, so the stream's next entry is added to it. For example, offset 1000 and
			// tclist0 [0, 23, 23] give 1000, 1023 and 1046.
			long itimecodeOffset0 = itimecodeOffsets[0];
			long itimecodeOffset1 = itimecodeOffsets[1];
			long itimecodeOffset2 = itimecodeOffsets[2];

			int ioffset0 = 0;
			int ioffset1 = 0;
			int ioffset2 = 0;

			while ((tclist0.size() != ioffset0)
					|| (tclist1.size() != ioffset1)
					|| (tclist2.size() != ioffset2)) {
				// An exhausted stream gets Long.MAX_VALUE, so it cannot be picked while another
				// stream still has packets.
				abstime0 = Long.MAX_VALUE;
				abstime1 = Long.MAX_VALUE;
				abstime2 = Long.MAX_VALUE;

				reltime0 = 0;
				reltime1 = 0;
				reltime2 = 0;

				if (tclist0.size() > ioffset0) {
					reltime0 = ((Long) tclist0.get(ioffset0)).longValue();
					abstime0 = reltime0 + itimecodeOffset0;
				}
				if (tclist1.size() > ioffset1) {
					reltime1 = ((Long) tclist1.get(ioffset1)).longValue();
					abstime1 = reltime1 + itimecodeOffset1;
				}
				if (tclist2.size() > ioffset2) {
					reltime2 = ((Long) tclist2.get(ioffset2)).longValue();
					abstime2 = reltime2 + itimecodeOffset2;
				}

				pkt0 = null;
				// Ties go to stream 2, then stream 1, then stream 0. With all three at 1000, the
				// data packet goes out first, then the type-9 packet, then the type-8 packet.
				if ((abstime2 <= abstime1) && (abstime2 <= abstime0)) {
					ByteBuffer buffer = (ByteBuffer) buflist2.get(ioffset2);
					byte pktType = dataTypeList == null ? (byte) 18
							: (byte) ((Integer) dataTypeList.get(ioffset2))
									.intValue();

					pkt0 = new AMFPacket();
					pkt0.setType(pktType);
					// The packet keeps the stored relative value as its timecode and the computed
					// time as its absolute timecode.
					pkt0.setTimecode(reltime2);
					pkt0.setAbsTimecode(abstime2);
					pkt0.setDataBuffer(buffer);
					itimecodeOffset2 = abstime2;
					ioffset2++;
				} else if ((abstime1 <= abstime0) && (abstime1 <= abstime2)) {
					ByteBuffer buffer = (ByteBuffer) buflist1.get(ioffset1);

					pkt0 = new AMFPacket();
					pkt0.setType(9);
					pkt0.setTimecode(reltime1);
					pkt0.setAbsTimecode(abstime1);
					pkt0.setDataBuffer(buffer);
					itimecodeOffset1 = abstime1;
					ioffset1++;
				} else {
					ByteBuffer buffer = (ByteBuffer) buflist0.get(ioffset0);

					pkt0 = new AMFPacket();
					pkt0.setType(8);
					pkt0.setTimecode(reltime0);
					pkt0.setAbsTimecode(abstime0);
					pkt0.setDataBuffer(buffer);
					itimecodeOffset0 = abstime0;
					ioffset0++;
				}

				// add the next audio, video or data packet
				if (pkt0 != null)
					pktlist.add(pkt0);
			}

			// The offsets are written back only after the loop finishes, so the next call
			// continues each stream from its last absolute time. After an exception they stay
			// unchanged and the partial list is returned.
			itimecodeOffsets[0] = itimecodeOffset0;
			itimecodeOffsets[1] = itimecodeOffset1;
			itimecodeOffsets[2] = itimecodeOffset2;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(633 / 123,"") + tclist0.size()
							+ Base64.equals("", 89 + 13) + tclist1.size()
							+ Base64.equals("", 939 / 143) + tclist2.size()
							+ Base64.equals("", 1052 / 216) + e.toString());
			e.printStackTrace();
		}

		return (pktlist);
	}
	
	// write packets to the given stream relative to the timecode offset
	static public void writePackets(OutputStream fos, List pktlist,
			long itimecodeOffset) {
		// Writes each packet as a tag whose timecode is its absolute timecode minus
		// itimecodeOffset, with buff.limit() as the size. Earlier times are logged and written as
		// 0; for example, absolute 900 with offset 1000 gives 0. An exception stops the loop after
		// the tags already written.
		try {
			ByteBuffer buff;

			for (Iterator itr = pktlist.iterator(); itr.hasNext();) {
				AMFPacket pkt = (AMFPacket) itr.next();
				buff = pkt.getDataBuffer();

				long timecode = (pkt.getAbsTimecode() - itimecodeOffset);
				if (timecode < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(
							FileChunk.toString(7 * 13,"")
									+ pkt.getAbsTimecode() + "" + itimecodeOffset);
					timecode = 0;
				}

				FLVUtils
						.writeChunk(fos, buff, buff.limit(), timecode, (byte) pkt.getType());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 277 / 57) + e.toString());
			e.printStackTrace();
		}

		return;
	}

	// interleave audio and video packets together to the given stream
	static public void writePackets(OutputStream fos, List buflist0,
			List buflist1, List buflist2, List tclist0, List tclist1,
			List tclist2, long itimecodeOffsets[]) {
		// A null dataTypeList means every stream-2 tag is written as type 18.
		FLVUtils.writePackets(fos, buflist0, buflist1, buflist2, tclist0,
				tclist1, tclist2, null, itimecodeOffsets);
	}

	// interleave audio, video and script packets together to the given stream
	static public void writePackets(OutputStream fos, List buflist0,
			List buflist1, List buflist2, List tclist0, List tclist1,
			List tclist2, List dataTypeList, long itimecodeOffsets[]) {
		// Passes no timecode adjuster, so data buffers are written unchanged.
		FLVUtils.writePackets(fos, buflist0, buflist1, buflist2, tclist0,
				tclist1, tclist2, dataTypeList, itimecodeOffsets, null);
	}

	// interleave audio, video and script packets together to the given stream
	static public void writePackets(OutputStream fos, List buflist0,
			List buflist1, List buflist2, List tclist0, List tclist1,
			List tclist2, List dataTypeList, long itimecodeOffsets[],
			IFLVWriterAdjustTimecode adjustTC) {
		// Consumes the three list pairs from the front, removing each entry once it is written,
		// and writes tags in absolute-time order. It uses the same tie order and relative-timecode
		// rule as interleavePackets. Unlike writePackets(OutputStream, List, long), each tag's
		// timecode is the absolute time itself. The lists must support remove; they end up empty
		// unless an exception stops the loop.
		try {
			ByteBuffer buffer0;

			long abstime0;
			long abstime1;
			long abstime2;

			long itimecodeOffset0 = itimecodeOffsets[0];
			long itimecodeOffset1 = itimecodeOffsets[1];
			long itimecodeOffset2 = itimecodeOffsets[2];

			while ((tclist0.size() != 0) || (tclist1.size() != 0)
					|| (tclist2.size() != 0)) {

				abstime0 = Long.MAX_VALUE;
				abstime1 = Long.MAX_VALUE;
				abstime2 = Long.MAX_VALUE;

				if (tclist0.size() > 0) {
					abstime0 = ((Long) tclist0.get(0)).longValue()
							+ itimecodeOffset0;
				}
				if (tclist1.size() > 0) {
					abstime1 = ((Long) tclist1.get(0)).longValue()
							+ itimecodeOffset1;
				}
				if (tclist2.size() > 0) {
					abstime2 = ((Long) tclist2.get(0)).longValue()
							+ itimecodeOffset2;
				}

				if ((abstime2 <= abstime1) && (abstime2 <= abstime0)) {
					buffer0 = (ByteBuffer) buflist2.get(0);
					byte pktType = dataTypeList == null ? (byte) 18
							: (byte) ((Integer) dataTypeList.get(0)).intValue();

					// For stream-2 packets only, adjustTC may return a replacement buffer computed
					// from the absolute time; a null result keeps the original.
					if (adjustTC != null) {
						ByteBuffer adjustedBuffer = adjustTC
								.adjustDataTimecode(buffer0, pktType, abstime2);
						if (adjustedBuffer != null) {
							buffer0 = adjustedBuffer;
						}
					}
					FLVUtils
							.writeChunk(fos, buffer0, buffer0.limit(), abstime2,
									pktType);
					itimecodeOffset2 = abstime2;
					// dataTypeList is consumed in step with buflist2, so index 0 always names the
					// current packet's type.
					if (dataTypeList != null)
						dataTypeList.remove(0);
					buflist2.remove(0);
					tclist2.remove(0);
				} else if ((abstime1 <= abstime0) && (abstime1 <= abstime2)) {
					buffer0 = (ByteBuffer) buflist1.get(0);
					FLVUtils
							.writeChunk(fos, buffer0, buffer0.limit(), abstime1,
									(byte) 9);
					itimecodeOffset1 = abstime1;
					buflist1.remove(0);
					tclist1.remove(0);
				} else {
					buffer0 = (ByteBuffer) buflist0.get(0);
					FLVUtils.writeChunk(fos, buffer0, buffer0.limit(), abstime0,
							(byte) 8);
					itimecodeOffset0 = abstime0;
					buflist0.remove(0);
					tclist0.remove(0);
				}
			}

			// Saved for the next call; left unchanged if an exception occurs.
			itimecodeOffsets[0] = itimecodeOffset0;
			itimecodeOffsets[1] = itimecodeOffset1;
			itimecodeOffsets[2] = itimecodeOffset2;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.equals("", -55 - 58) + tclist0.size()
							+ FileChunk.toString(46 - -10,"") + tclist1.size()
							+ Base64.equals("", 114 - 4) + tclist2.size()
							+ Base64.equals("", -28 - -12) + e.toString());
			e.printStackTrace();
		}

		return;
	}
	
	/*
	 * get the first timecode from each array, change all timecodes to be
	 * relative to them. The function can be used with empty arrays.
	 */
	
	static public long adjustFirstPacketTCs(List tclist0, List tclist1,
			List tclist2) {
		// Takes the smallest first entry across the lists, with empty lists counting as
		// Long.MAX_VALUE. For example, first entries 1000, 990 and none give offset 990. When all
		// three lists are empty nothing changes and Long.MAX_VALUE is returned.
		long itcoffset = Math.min(tclist0.size() > 0 ? ((Long) tclist0.get(0))
				.longValue() : Long.MAX_VALUE, Math.min(
				tclist1.size() > 0 ? ((Long) tclist1.get(0)).longValue()
						: Long.MAX_VALUE,
				tclist2.size() > 0 ? ((Long) tclist2.get(0)).longValue()
						: Long.MAX_VALUE));

		// Only index 0 changes, because interleavePackets and writePackets treat every later entry
		// as relative to the one before it. In the example, the first entries become 10 and 0.
		long itc;
		if (tclist0.size() > 0) {
			itc = ((Long) tclist0.get(0)).longValue();
			tclist0.set(0, new Long(itc - itcoffset));
		}

		if (tclist1.size() > 0) {
			itc = ((Long) tclist1.get(0)).longValue();
			tclist1.set(0, new Long(itc - itcoffset));
		}

		if (tclist2.size() > 0) {
			itc = ((Long) tclist2.get(0)).longValue();
			tclist2.set(0, new Long(itc - itcoffset));
		}

		return (itcoffset);
	}
	
	/**
	 * Overwrites the duration double of an existing file in place. It first tries a fixed layout:
	 * if the eight bytes at offset 44 equal an expected string, the double goes at offset 53.
	 * Otherwise it reads the first tag, and for type 18 or 15 searches that tag's data for a fixed
	 * ten-byte pattern and writes the double right after it. If neither matches, the file is left
	 * unchanged. Errors are logged, and the file is closed either way.
	 */
	static public void writeDuration(File iflvFile, double duration) {
		boolean bdone;
		RandomAccessFile rfile = null;

		try {
			rfile = new WowzaRandomAccessFile(iflvFile.toString(), Base64
					.equals("", 319 / 59));

			// check the 8 bytes at offset 44
			rfile.seek(44);
			byte[] abuffer = new byte[8];
			rfile.read(abuffer);

			String t = "";
			try {
				t = new String(abuffer);
			} catch (Exception e) {
			}

			bdone = false;
			if (bdone == false) {
				if ((t != null) && t.equals(Base64.equals("", 27 * 15))) {
					rfile.seek(53);
					rfile.writeDouble(duration);
					bdone = true;
				}
			}

			if (bdone == false) {
				// Offset 13 is just past the file header that writeShortHeader writes, so this is
				// the first tag.
				rfile.seek(13);
				int[] iheader = new int[FLV_CHUNKHEADER_VALUESIZE];
				byte[] headerBuff = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				readChunkHeader(rfile, headerBuff, iheader);
				if (iheader[FLV_CHUNKHEADER_ITYPE] == 18
						|| iheader[FLV_CHUNKHEADER_ITYPE] == 15) {
					abuffer = new byte[iheader[FLV_CHUNKHEADER_ISIZE]];
					rfile.read(abuffer, 0, abuffer.length);
					// The bound keeps ix + 9 inside the buffer; the last ix tried is length - 11.
					for (int ix = 0; ix < abuffer.length - 10; ix++) {
						if (abuffer[ix + 0] == 8 && abuffer[ix + 1] == 100
								&& abuffer[ix + 2] == 117
								&& abuffer[ix + 3] == 114
								&& abuffer[ix + 4] == 97
								&& abuffer[ix + 5] == 116
								&& abuffer[ix + 6] == 105
								&& abuffer[ix + 7] == 111
								&& abuffer[ix + 8] == 110
								&& abuffer[ix + 9] == 0) {
							// After the read the pointer sits at the data end, so subtracting
							// isize and adding ix + 10 lands just past the pattern. For example,
							// data starting at 24 with isize 300 and ix 20 gives 324 - 300 + 30 =
							// 54.
							rfile.seek(rfile.getFilePointer()
									- iheader[FLV_CHUNKHEADER_ISIZE] + ix + 10);
							rfile.writeDouble(duration);
							bdone = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					FileChunk.toString(121 - 90, "")
							+ e.toString());

			e.printStackTrace();
		}

		// Closing is done outside the main try, so the file is closed even after a failed search
		// or write.
		try {
			if (rfile != null)
				rfile.close();

			rfile = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.equals("", 1316 / 209) + e.toString());

			e.printStackTrace();
		}

		return;
	}

	// get the last timecode from the metadata, or else from the last chunk header
	static public long getLastTC(File iflvFile) {
		boolean bdone;
		long lastTC = 0L;

		bdone = false;

		// The first method reads the first tag. If it is a script tag (type 18) whose second AMF
		// entry is a mixed array containing a given key, a double from that array is treated as
		// seconds and rounded to milliseconds; for example, 12.3456 gives 12346.
		if (bdone == false) {
			BufferedInputStream fis = null;
			try {
				fis = new BufferedInputStream(new FileInputStream(iflvFile));
				FLVUtils.readHeader(fis);
				// readChunk returns null at end of file. The getType call then throws, and the
				// catch logs it and falls through to the second method.
				AMFPacket endPacket = FLVUtils.readChunk(fis);
				if (endPacket.getType() == 18) {
					AMFDataList amfDataList = new AMFDataList(endPacket
							.getData());
					if ((amfDataList.size() > 1)
							&& (amfDataList.get(1).getType() == 8)) {
						AMFDataMixedArray mixedArray = (AMFDataMixedArray) amfDataList
								.get(1);
						if (mixedArray.containsKey(FileChunk.toString(15 - -18,"")
								)) {
							lastTC = Math.round(mixedArray.getDouble(Base64
									.equals("", 478 / 82)) * 1000.0);
							bdone = true;
						}
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(
						FileChunk.toString(84 + 72, "") + e.toString());
			}

			try {
				if (fis != null)
					fis.close();

				fis = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(
						Base64.equals("", 122 + 36) + e.toString());
			}
		}

		// The fallback reads the last tag's header by way of its trailer.
		if (bdone == false) {
			RandomAccessFile rfile = null;
			try {
				rfile = new WowzaRandomAccessFile(iflvFile.toString(), "");

				// seek to the end of the file - the last chunk size
				long fileSize = rfile.length();
				// Files of 17 bytes or fewer skip this step and give 0.
				if (fileSize > 17) {
					rfile.seek(fileSize - 4);
					int prevChunkSize = rfile.readInt();
					if (prevChunkSize > 0) {
						// For example, length 1000 and trailer 111 put the tag start at 885.
						rfile.seek(fileSize
								- (prevChunkSize + 4));
						int iheader[] = new int[FLV_CHUNKHEADER_VALUESIZE];
						byte[] headerBuff = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
						readChunkHeader(rfile, headerBuff, iheader);
						// Masks so the timecode reads as unsigned, which keeps the result positive
						// when the extension byte is 0x80 or more.
						lastTC = (long) iheader[FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(
						FileChunk.toString(46 + 93, "") + e.toString());
			}

			try {
				if (rfile != null)
					rfile.close();
				rfile = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(
						Base64.equals("", 27 * 15) + e.toString());
			}
		}

		return (lastTC);
	}
	
	/**
	 * True for a video tag (type 9) with at least two data bytes whose frame type is FLV_KFRAME.
	 * For codec 7, the second byte must also be 1. For example, 17 01 is a key frame, 17 00 is not
	 * (isVideoCodecConfig matches it instead), and 12 with any second byte is a codec-2 key frame.
	 */
	static public boolean isVideoKeyFrame(AMFPacket packet) {
		boolean isKeyFrame = false;
		if (packet.getType() == 9 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = packet.getSecondByte();
				// for codec 7 only packets of type 1 count as key frames
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * True only for codec 7, 10 or 11 with second byte 0, such as 17 00 or 1B 00. The frame type
	 * is not checked.
	 */
	static public boolean isVideoCodecConfig(AMFPacket packet) {
		boolean isCodecConfig = false;
		if (packet.getType() == 9 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int codecType = FLVUtils.getVideoCodec(firstByte);
			if ((codecType == 7
				|| codecType == 10
				|| codecType == 11)
				&& secondByte == 0) {
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	/**
	 * True only for codec 10 (upper nibble) with second byte 0; for example, AF 00 counts but AF
	 * 01 does not.
	 */
	static public boolean isAudioCodecConfig(AMFPacket packet) {
		boolean isCodecConfig = false;
		if (packet.getType() == 8 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			if (FLVUtils.getAudioCodec(firstByte) == 10
					&& secondByte == 0) {
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	/**
	 * For codec 2 with at least five bytes, passes the data after the first byte to
	 * MP3Utils.getLayer; any other packet gives -1.
	 */
	static public int getAudioMP3Layer(AMFPacket packet) {
		int mp3Layer = -1;
		if (packet.getType() == 8 && packet.getSize() >= 2) {
			int firstByte = packet.getFirstByte();
			if (FLVUtils.getAudioCodec(firstByte) == 2 && packet.getSize() >= 5) {
				mp3Layer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
			}
		}
		return mp3Layer;
	}

	/**
	 * Returns -1 for non-audio or empty packets.
	 */
	static public int getAudioCodec(AMFPacket packet) {
		int audioCodec = -1;
		if (packet.getType() == 8 && packet.getSize() >= 1) {
			int firstByte = packet.getFirstByte();
			audioCodec = FLVUtils.getAudioCodec(firstByte);
		}
		return audioCodec;
	}

	/**
	 * Returns -1 for non-video or empty packets.
	 */
	static public int getVideoCodec(AMFPacket packet) {
		int videoCodec = -1;
		if (packet.getType() == 9 && packet.getSize() >= 1) {
			int firstByte = packet.getFirstByte();
			videoCodec = FLVUtils.getVideoCodec(firstByte);
		}
		return videoCodec;
	}

	// returns the signed composition time offset for codecs 7, 10 and 11, otherwise 0
	static public int getVideoTimecodeOffset(AMFPacket packet) {
		int timecodeOffset = 0;
		// Needs at least five bytes because the offset sits at indices 2 to 4. The byte[] overload
		// checks the length and codec again.
		if (packet.getType() == 9 && packet.getSize() >= 5) {
			byte[] data = packet.getData();
			// data[0] is a signed byte, but getVideoCodec keeps only the low four bits, so the
			// sign does not matter.
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7
				|| videoCodec == 11
				|| videoCodec == 10)
				
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
		}
		return (timecodeOffset);
	}

	// returns the signed composition time offset for codecs 7, 10 and 11, otherwise 0
	static public int getVideoTimecodeOffset(byte[] data) {
		int timecodeOffset = 0;
		if (data.length >= 5) {
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7
					|| videoCodec == 11
					|| videoCodec == 10) {
				timecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3); // Bytes 3-5 in the flv	
				// Sign-extends the 24-bit value: 0xFFFFF6 has bit 23 set and becomes -10, while
				// 0x000028 stays 40.
				if ((timecodeOffset & 0x800000) == 8388608) {
					timecodeOffset |= 0xff000000; // OR in the high bits to make it negative
				}
			}
		}
		return (timecodeOffset);
	}

	/**
	 * Reads absolute indices 0 and 1, so the position is ignored and the limit must cover both
	 * bytes.
	 */
	static public boolean isVideoKeyFrame(ByteBuffer packetBuffer) {
		boolean isKeyFrame = false;
		if (packetBuffer.limit() >= 2) {
			int firstByte = packetBuffer.get(0) & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = packetBuffer.get(1) & 0xff;
				// for codec 7 only packets of type 1 count as key frames
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	/**
	 * Applies the same key-frame rule to a raw array.
	 */
	static public boolean isVideoKeyFrame(byte[] packetBuffer) {
		boolean isKeyFrame = false;
		if (packetBuffer.length >= 2) {
			int firstByte = packetBuffer[0] & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame) {
				int secondByte = packetBuffer[1] & 0xff;
				// for codec 7 only packets of type 1 count as key frames
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}

	// check for key frame using readChunkHeader values
	static public boolean isVideoKeyFrame(int[] headerValues) {
		boolean isKeyFrame = false;
		// Checks only the type slot, with no size check, so a header from a failed read (type 127)
		// returns false.
		if (headerValues[FLV_CHUNKHEADER_ITYPE] == 9) {
			isKeyFrame = FLVUtils.getFrameType(headerValues[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame) {
				// The 0xff mask undoes readChunkHeader's sign extension before the comparison with
				// 1.
				int secondByte = headerValues[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
				// for codec 7 only packets of type 1 count as key frames
				if (FLVUtils.getVideoCodec(headerValues[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1) {
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
	}
	
    /**
     * Returns a new packet with the same type, src, timecode and absolute timecode, whose data is
     * the rewritten buffer. Returns null when the packet is empty, has no buffer, the buffer
     * version changes nothing, or an exception is logged.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long newTimecode) 
    {
    	AMFPacket updatedPacket = null;
    	try
    	{
    		if (packet.getSize() > 0)
    		{
    			ByteBuffer packetBuffer = packet.getDataBuffer();
    			if (packetBuffer != null)
    			{
    				ByteBuffer updatedBuffer = FLVUtils.updateOnCuePointTimecode(packetBuffer, packet.getType(), newTimecode);
    				if (updatedBuffer != null)
    				{
    					// Copies limit() bytes from the current position and then restores the
    					// position. The buffer comes from ByteBuffer.wrap, so the position is 0
    					// and everything is copied.
    					byte[] newData = new byte[updatedBuffer.limit()];
    					int offset = updatedBuffer.position();
    					updatedBuffer.get(newData);
    					updatedBuffer.position(offset);
    					updatedPacket = new AMFPacket(packet.getType(), packet.getSrc(), newData.length);
    					updatedPacket.setTimecode(packet.getTimecode());
    					updatedPacket.setAbsTimecode(packet.getAbsTimecode());
    					updatedPacket.addData(newData, 0, newData.length);
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(51 * 3, "") + e.toString());
    	}
		return updatedPacket;
    }

	/**
	 * Parses dataBuffer as an AMF list. When the first entry is a string matching a given name and
	 * the second is an object (type 3) or mixed array (type 8) that already contains a given key,
	 * it stores newTimecode in seconds under a key and reserializes. Returns null when no key was
	 * found, when the input is empty, or on any exception.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int pktType, long newTimecode) 
    {
    	ByteBuffer updatedBuffer = null;
    	try
    	{
    		// look for a named command followed by an object or mixed array
            if (dataBuffer != null && dataBuffer.limit()>0)
            {
            	AMFDataList amfDataList = new AMFDataList(dataBuffer);
            	if (amfDataList != null && amfDataList.size() >= 2 &&
            		amfDataList.get(0).getType() == 2 && 
            		amfDataList.getString(0).equalsIgnoreCase(Base64.equals("", 566 / 108))
            	)
            	{
            		int otype = amfDataList.get(1).getType();
            		if (otype == 3 || otype == 8)
            		{
            	    	boolean hasTC = false;
            	    	switch (otype)
            	    	{
            	    	case 3:
            	    		AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
            	    		if (amfDataObj.containsKey(FileChunk.toString(452 / 123, "")))
            	    		{
            	    			// Converts milliseconds to seconds; for example, 2500 gives 2.5.
            	    			double dtc = newTimecode/1000.0;
            	    			amfDataObj.put(FileChunk.toString(-54 - 14, ""), new AMFDataItem(dtc));
            	    			hasTC = true;
            	    		}
            	    		break;
            	    	case 8:
            	    		AMFDataMixedArray amfDataArray = (AMFDataMixedArray)amfDataList.get(1);
            	    		if (amfDataArray.containsKey(Base64.equals("", 29 * 49)))
            	    		{
            	    			double dtc = newTimecode/1000.0;
            	    			amfDataArray.put(FileChunk.toString(981 / 186, ""), new AMFDataItem(dtc));
            	    			hasTC = true;
            	    		}
            	    		break;
            	    	}
            	    	
            	    	if (hasTC)
            	    	{
            	    		byte[] amfDataListBuffer;
            	    		// Packet type 15 is serialized with argument 3; all other types use 0.
            	    		if (pktType == 15) 
            	    			amfDataListBuffer = amfDataList.serialize(3);
            	    		else
            	    			amfDataListBuffer = amfDataList.serialize(0);
            	    		if (amfDataListBuffer != null)
            	    			updatedBuffer = ByteBuffer.wrap(amfDataListBuffer);
            	    	}
            		}
            	}
            }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(45 * 29, "") + e.toString());
    	}
		return updatedBuffer;
    }

	/**
	 * True for a script packet (type 18 or 15) whose AMF list has a name string matching a given
	 * name. That name is expected at index 0, or at index 1 when index 0 equals a specific string,
	 * and at least one entry must follow it.
	 */
	public static boolean isOnMetadataPacket(AMFPacket dataPacket)
	{
		boolean isOnMetaData = false;
		
		int dataPacketType = dataPacket.getType();
		if (dataPacketType == 18 || dataPacketType == 15)
		{
			byte[] buffer = dataPacket.getData();
			if (buffer != null && buffer.length > 0)
			{
				int index = 0;
				// A single leading zero byte is skipped before parsing; for example, 00 02 ... is
				// parsed from index 1.
				if (buffer[0] == 0)
					index++;

				AMFDataList dataList = new AMFDataList(buffer, index, buffer.length-index);
				
				// Needs at least two entries: a name plus one value.
				if (dataList.size() > 1)
				{
					if (dataList.get(0).getType() == 2)
					{
						String metaDataStr = dataList.getString(0);
						
						int startIndex = 0;
						if (metaDataStr.equals(FileChunk.toString(36 - -26, "")))
						{
							startIndex++;
						}
						
						// For example, entries [wrapper string, name, array] give startIndex 1,
						// and size 3 is greater than 2, so the result is true.
						if (dataList.size()> startIndex+1 && 
								dataList.get(startIndex).getType() == 2 && 
								dataList.getString(startIndex).equalsIgnoreCase(Base64.equals("", 884 / 136)))
						{
							isOnMetaData = true;
						}
					}
				}
			}
		}
		
		return isOnMetaData;
	}
}
