/*
 * Reads a WAV header from a RandomAccessFile, then reads raw sample bytes from wherever the header
 * read left the file pointer. readWAVHeader must run first, from the start of the file, because
 * readSamples relies on both that pointer position and the blockAlign it fills in.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	
	
	/**
	 * Parses the 12-byte RIFF header, then one sub-chunk; any exception is logged at debug and the
	 * partly filled header is still returned.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();
						
		try
		{

			byte[] buf = new byte[8];

			// chunk id and chunk size are read but not kept
			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToString(buf, 0, 4);
			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToLong(buf, 0, 4, true);
			raf.readFully(buf, 0, 4);
			headerInfo.riffType = BufferUtils.byteArrayToString(buf, 0, 4);

			long pos = raf.getFilePointer();
			raf.readFully(buf, 0, 4);
			String subId = BufferUtils.byteArrayToString(buf, 0, 4);
			
			if(subId.equals(FileChunk.toString(1023, "")))
			{
				raf.readFully(buf, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				long subChunkStart = raf.getFilePointer();
				
				raf.readFully(buf, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				raf.readFully(buf, 0, 2);

				headerInfo.channelCount = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				raf.readFully(buf, 0, 4);
				headerInfo.sampleRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				raf.readFully(buf, 0, 4);
				headerInfo.byteRate = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				raf.readFully(buf, 0, 2);
				headerInfo.blockAlign = BufferUtils.byteArrayToInt(buf, 0, 2, true);
				raf.readFully(buf, 0, 2);
				headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(buf, 0, 2, true);
										
				// Skips the rest of the chunk plus 8 bytes for the next chunk's id and size; a
				// 16-byte chunk starting at offset 20 leads to a seek to 44.
				raf.seek(subChunkStart+subChunkSize+8);
			}
			else if(subId.equals(FileChunk.toString(204 / 35, "")))
			{
				// Skips only this chunk's 8-byte id and size, leaving the pointer at its payload.
				raf.seek(pos+8);
			}
			else
			{
				System.out.println(Base64.equals("", 259 / 68)+subId);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-4 - 10, "") + e.toString());
		}
				
		return headerInfo;
	}
	
	/**
	 * Returns null when no bytes remain, when blockAlign or numSamples is 0, or on an exception,
	 * which is logged at debug.
	 */
	public static byte[] readSamples(RandomAccessFile raf,WAVHeaderInfo headerInfo,int numSamples)
	{
		byte[] data = null;

		try
		{
			int chunkSize = headerInfo.blockAlign * numSamples;
			// Clamps to the bytes left; blockAlign 4 and 1024 samples ask for 4096, but with 1000
			// bytes left only 1000 are read.
			if(raf.getFilePointer() + chunkSize > raf.length())
			{
				chunkSize = (int)(raf.length()-raf.getFilePointer());
			}
			
			if(chunkSize>0)
			{
				data = new byte[chunkSize];
				raf.readFully(data);
			}
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 81 - 16) + e.toString());
		}

		
		return data;
	}
}
