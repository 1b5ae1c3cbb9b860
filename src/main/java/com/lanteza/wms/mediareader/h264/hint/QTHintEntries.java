/*
 * Parses the packet table of a hint sample from a byte buffer into reusable QTHintEntry objects,
 * each with its QTHintDataEntry list. parseEntry walks the buffer with one running offset and
 * reads the sections in a fixed order: entry count, per-entry header fields, an optional TLV
 * table, then the data entries. setEntryCount and QTHintEntry.setDataCount grow the arrays but
 * never shrink them, so the counts, not the array lengths, say how many objects are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries 
{
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_ISRFRAME = 1;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_HASTLV = 4;
	
	/**
	 * Counts the valid slots in hintEntries; the array can be longer after an earlier, larger
	 * parse.
	 */
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
	 * for the added slots. Slots past entryCount stay with their old contents.
	 */
	private final void resizeEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];			
			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < hintEntries.length)
					newEntries[i] = hintEntries[i];
				else
					newEntries[i] = new QTHintEntry();
			}
			hintEntries = newEntries;
		}
	}
	
	public void setEntryCount(int entryCount) 
	{
		this.entryCount = entryCount;
		resizeEntries();
	}

	public void parseEntry(byte[] buffer, int parseOffset, int length) 
	{
		// Reads a 2-byte count but advances by 4, so the two bytes after the count are skipped.
		int entryCount = BufferUtils.byteArrayToInt(buffer, parseOffset + 0, 2);
		parseOffset += 4;
		setEntryCount(entryCount);
		
		for (int i = 0; i < entryCount; i++)
		{
			QTHintEntry entry = hintEntries[i];
			entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buffer, parseOffset + 0, 4);
			parseOffset += 4;
			System.arraycopy(buffer, parseOffset + 0,entry.headerInfo, 0, 2);
			parseOffset += 2;
			// Forces the top bit of the first header byte on, so 0x00 becomes 0x80, before the
			// bytes are copied into packets.
			entry.headerInfo[0] |= 0x80;
			entry.seqNum = BufferUtils.byteArrayToInt(buffer, parseOffset + 0, 2);
			parseOffset += 2;

			System.arraycopy(buffer, parseOffset + 0, entry.flags, 0, 2);
			parseOffset += 2;

			int dataCount = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 2);
			parseOffset += 2;
			// The data-entry arrays grow like hintEntries here, so the loop below can index
			// dataEntries[d] for every d below dataCount.
			entry.setDataCount(dataCount);
				
			entry.hasTLV = (entry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			entry.isBFrame = (entry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			entry.isRFrame = (entry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
				
			// Entries are reused between parses, so the value is reset and changes only if the TLV
			// table sets it.
			entry.timecodeOffset = 0;
				
			// The 4-byte TLV length counts itself, so tlvPos starts at 4. Example: tlvLength 16
			// with one 12-byte atom gives 4, then 8 and 12 after its header, then 16 after its 4
			// body bytes, which ends the loop.
			if (entry.hasTLV) 
			{
				int tlvLength = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
				parseOffset += 4;
				int tlvPos = 4;
				byte[] atomType = new byte[4];
				do
				{
					int atomLength = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					// A length under 8 cannot cover its own length and type fields, so scanning
					// stops.
					if (atomLength < 8)
						break;
					parseOffset += 4;
					tlvPos += 4;
					System.arraycopy(buffer, parseOffset+0, atomType, 0, 4);
					parseOffset += 4;
					tlvPos += 4;
						
					// Only an atom whose type matches the string from Base64.equals with this id
					// sets the value, using the first 4 bytes of its body.
					if (new String(atomType).equals(Base64.equals("", 50 + 66)))
					{
						entry.timecodeOffset = BufferUtils.byteArrayToInt(buffer, parseOffset + 0, 4);
					}
					tlvPos += atomLength - 8;
					// Reading the timecode did not move parseOffset, so the whole body of
					// atomLength - 8 bytes is skipped from right after the type.
					parseOffset += atomLength - 8;
				} while (tlvPos != tlvLength);
			}
				
			for (int d = 0; d < dataCount; d++) 
			{
				QTHintDataEntry dataEntry = entry.dataEntries[d];
				// Every known data entry takes 16 bytes: this source byte plus 15 more. For
				// example, sample mode reads 1 + 2 + 4 + 4 + 2 + 2 bytes.
				dataEntry.dataSource = buffer[parseOffset+0];
				parseOffset += 1;
				switch (dataEntry.dataSource) 
				{
				case QTHintEntry.DATAMODE_IMMEDIATE:
					// The one-byte size is clamped to 0 through 14, but all 14 data bytes are
					// still copied, keeping the 16-byte stride.
					dataEntry.dataSize = BufferUtils.byteArrayToShort(buffer, parseOffset + 0, 1);
					if (dataEntry.dataSize < 0)
						dataEntry.dataSize = 0;
					else if (dataEntry.dataSize > dataEntry.data.length)
						dataEntry.dataSize = dataEntry.data.length;
					parseOffset += 1;
					System.arraycopy(buffer, parseOffset + 0, dataEntry.data, 0, 14);
					parseOffset += 14;
					break;									
				case QTHintEntry.DATAMODE_SAMPLE:
					dataEntry.trackRefIndex = buffer[parseOffset+0];
					parseOffset += 1;
					dataEntry.length = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 2);
					parseOffset += 2;
					dataEntry.sampleNumber = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					parseOffset += 4;
					if (dataEntry.sampleNumber>0)
						dataEntry.sampleNumber--;
					dataEntry.offset = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					parseOffset += 4;
					dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 2);
					parseOffset += 2;
					dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 2);
					parseOffset += 2;
					break;
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					dataEntry.trackRefIndex = buffer[parseOffset+0];
					parseOffset += 1;
					dataEntry.length = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 2);
					parseOffset += 2;
					dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					parseOffset += 4;
					dataEntry.offset = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					parseOffset += 4;
					dataEntry.reserved = BufferUtils.byteArrayToInt(buffer, parseOffset+0, 4);
					parseOffset += 4;
					break;
				case QTHintEntry.DATAMODE_NOOP:
					// No-op entries still skip the same 15 bytes as the other modes.
					parseOffset += 15;
					break;									
				}
			}
		}			
	}

	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(81 - 21,"")+entryCount+"\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(Base64.equals("", -10 + 95)+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}

}
