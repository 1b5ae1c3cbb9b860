/*
 * Parses the descriptor chain inside an MPEG-4 esds box into an ESDSData. parseESDS drives the
 * reads, calling readDescriptor for each tag and length header, which in turn calls
 * readDescriptorLength. All three share one 4-byte scratch buffer and advance the reader's
 * position, so they must run in file order.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	/**
	 * Each byte adds its low 7 bits, and a set high bit means another byte follows, for up to 4
	 * bytes; e.g. 0x81 0x10 gives 1, then (1<<7)|0x10 = 144. On a read error the partial value is
	 * returned.
	 */
	static int readDescriptorLength(IRandomAccessReader reader, byte[] intBuffer)
	{
		int value = 0;
		int i = 4; // length is stored in at most 4 bytes, 7 bits each
		try
		{
			while (i-->0)
			{
				reader.read(intBuffer, 0, 1);
				int len = BufferUtils.byteArrayToInt(intBuffer,0,1);
				value = (value << 7) | (len & 0x7F);
				if ((len & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 43 * 61)+e.toString());
		}

		return value;
	}

	/**
	 * Returns null if either the tag read or the length read throws.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] intBuffer)
	{
		MP4Descriptor mp4desc = null;
		try
		{
			reader.read(intBuffer, 0, 1);
			int tag = BufferUtils.byteArrayToInt(intBuffer, 0, 1);
			int len = MP4Utils.readDescriptorLength(reader,intBuffer);

			mp4desc = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(47 * 23, "")+e.toString());
		}

		return mp4desc;
	}

	static ESDSData parseESDS(IRandomAccessReader reader)
	{
		ESDSData esds = new ESDSData();
		byte[] intBuffer = new byte[4];

		try
		{
			reader.seek(reader.getFilePointer() + 4); // skip version and flag

			MP4Descriptor mp4desc = readDescriptor(reader, intBuffer);
			if (mp4desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				// The ES_ID and flags byte that follow an ES descriptor are skipped, so the next
				// header read lands on the config descriptor.
				reader.seek(reader.getFilePointer() + 3);
			}
			else
			{
				reader.seek(reader.getFilePointer() + 2);
			}

			mp4desc = readDescriptor(reader, intBuffer);
			if (mp4desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				// Each read overwrites the front of intBuffer, and only that many bytes are
				// converted, so leftover bytes from earlier reads are ignored.
				reader.read(intBuffer, 0, 1);
				esds.objecType = BufferUtils.byteArrayToInt(intBuffer, 0, 1);
				reader.read(intBuffer, 0, 1);
				esds.streamType = BufferUtils.byteArrayToInt(intBuffer, 0, 1);
				reader.read(intBuffer, 0, 3);
				esds.bufferSize = BufferUtils.byteArrayToInt(intBuffer, 0, 3);
				reader.read(intBuffer, 0, 4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(intBuffer);
				reader.read(intBuffer, 0, 4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(intBuffer);

				mp4desc = readDescriptor(reader, intBuffer);
				if (mp4desc.tag == MP4_TAG_SPEC_DESCRIPTOR) // decoder specific descriptor
				{
					if (mp4desc.len > 0)
					{
						esds.specData = new byte[mp4desc.len];
						reader.read(esds.specData, 0, mp4desc.len); // read spec descriptor data
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null descriptor, ends parsing and returns the fields set so
			// far.
			System.out.println(Base64.equals("", 11 + 14)+e.toString());
		}

		return esds;
	}

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

}
