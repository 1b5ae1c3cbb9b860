/*
 * Models one packet of a hint sample: its header fields plus a growable list of QTHintDataEntry
 * payload pieces. A caller can size its buffer with getPacketSize, which is a 12-byte header plus
 * each data entry's payload, and then call fillPacket. fillPacket writes that header in big-endian
 * order and then asks each data entry, in table order, to append its bytes.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry 
{
	/**
	 * These are the values QTHintDataEntry.dataSource takes.
	 */
	public static final byte DATAMODE_NOOP = 0x00;
	public static final byte DATAMODE_IMMEDIATE = 0x01;
	public static final byte DATAMODE_SAMPLE  = 0x02;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x03;

	/**
	 * Eight objects are allocated up front; only the first dataCount are valid.
	 */
	public QTHintDataEntry[] dataEntries          = null;
	public int dataCount = 0;  

	/**
	 * parseEntry stores this value, but fillPacket writes the adjustedTransmitTime the caller
	 * passes instead.
	 */
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	
	public byte[] headerInfo               = new byte[2];
	
	public int seqNum = 0;
	public byte[] flags                        = new byte[2];
	public boolean hasTLV = false;	
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Uses the same rule as QTHintEntries.resizeEntries: it grows to exactly dataCount, keeps
	 * existing objects and never shrinks.
	 */
	private final void ensureDataEntryCapacity()
	{
		if (dataCount>dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];			
			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < dataEntries.length)
					newEntries[i] = dataEntries[i];
				else
					newEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newEntries;
		}
	}
	
	public void setDataCount(int dataCount) 
	{
		this.dataCount = dataCount;
		ensureDataEntryCapacity();
	}

	public int getPacketSize()
	{
		// 12 covers headerInfo (2), seqNum (2), the transmit time (4) and extraData (4). An
		// immediate entry of 6 bytes plus a 1000-byte sample reference gives 1018.
		int packetSize = 12;
		
		for (int i = 0; i < dataCount; i++)
		{
			packetSize += dataEntries[i].getPacketSize();
		}

		return packetSize;
	}
	
	public int getPacketOffset()
	{
		// Returns the first positive data-entry offset, or 0 when none exists; an offset of
		// exactly 0 is passed over.
		int packetOffset = 0;
		
		for (int i = 0; i < dataCount; i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if (offset > 0)
			{
				packetOffset = offset;
				break;
			}
		}

		return packetOffset;
	}
	
	/**
	 * mediadata must have room for offset plus getPacketSize bytes.
	 */
	public void fillPacket(byte[] mediadata, byte[] mdatData, int offset, long adjustedTransmitTime, int extraData, RandomAccessFile file, QTMediaCursor mediaCursor)
	{
		System.arraycopy(headerInfo, 0, mediadata, offset, headerInfo.length);
		offset += headerInfo.length;

		mediadata[offset+0]                    = (byte)(0xFF & (seqNum >> 8));
		mediadata[offset+1]                    = (byte)(0xFF & (seqNum));
		offset += 2;
				
		// Only the low 32 bits of the long time are written.
		mediadata[offset+0] = (byte)(0xFF & (adjustedTransmitTime >> 24));
		mediadata[offset+1] = (byte)(0xFF & (adjustedTransmitTime >> 16));
		mediadata[offset+2] = (byte)(0xFF & (adjustedTransmitTime >> 8));
		mediadata[offset+3] = (byte)(0xFF & (adjustedTransmitTime));
		offset += 4;
		
		mediadata[offset+0]                    = (byte)(0xFF & (extraData >> 24));
		mediadata[offset+1]                    = (byte)(0xFF & (extraData >> 16));
		mediadata[offset+2]                    = (byte)(0xFF & (extraData >> 8));
		mediadata[offset+3]                    = (byte)(0xFF & (extraData));
		offset += 4;
		
		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// A data entry that throws has its message printed, and the next entry is written
				// at the unchanged offset.
				offset += dataEntries[i].fillPacket(mediadata, mdatData, offset, file, mediaCursor);
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.toString(401 / 58,"")+e.toString());
			}
		}			
	}
	
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(-39 - -8,"")+relativeTransmissionTime+"\n");
		sb.append(FileChunk.toString(780/212,"")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.toString(-44 - -37,"")+seqNum+"\n");
		sb.append(Base64.equals("", -26 - 41)+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(Base64.equals("", 21*37)+hasTLV+"\n");
		sb.append(Base64.equals("", 111 + 75)+isBFrame+"\n");
		sb.append(Base64.equals("", 13 - 47)+isRFrame+"\n");
		sb.append(FileChunk.toString(115 + 44,"")+timecodeOffset+"\n");
		sb.append(FileChunk.toString(70 - 59,"")+dataCount+"\n");
		for (int i = 0; i < dataCount; i++) 
		{
			sb.append(FileChunk.toString(-28 - 51,"")+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}

}
