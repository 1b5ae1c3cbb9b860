/*
 * Holds one data-table entry of a hint sample packet: up to 14 immediate bytes, a reference to a
 * byte range inside a media sample, or a reference to a sample description.
 * QTHintEntries.parseEntry fills the public fields, and dataSource decides which of those fields
 * matter. QTHintEntry asks each entry for its size and offset and calls fillPacket in table order,
 * so each entry appends its payload at the running packet offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry 
{
	/**
	 * Holds one of the QTHintEntry DATAMODE constants; for any other value the accessors return 0
	 * and fillPacket writes nothing.
	 */
	public byte dataSource = 0;
	// Immediate
	public int dataSize = 0;
	/**
	 * parseEntry always copies 14 bytes into this array and clamps dataSize to its length, so only
	 * the first dataSize bytes are payload.
	 */
	public byte[] data = new byte[14];
	// Sample
	public byte trackRefIndex = 0;
	public int length = 0;
	/**
	 * Zero-based: parseEntry subtracts one from a positive stored value, so 5 becomes 4, while 0
	 * stays 0.
	 */
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	// Sample Description
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	
	public QTHintDataEntry()
	{
	}

	/**
	 * Gives the payload bytes this entry adds to a built packet. QTHintEntry.getPacketSize adds
	 * these results to its 12-byte header.
	 */
	public int getPacketSize() 
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			return 0;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return dataSize;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	/**
	 * Differs from getPacketSize only for immediate data, which counts as 0 because it is carried
	 * inside the table rather than read from elsewhere.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			return 0;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return 0;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	/**
	 * Only the referencing modes carry an offset; QTHintEntry.getPacketOffset uses the first
	 * positive one.
	 */
	public int getPacketOffset()
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			return 0;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return 0;
		case QTHintEntry.DATAMODE_SAMPLE:
			return offset;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return offset;
		}
		return 0;
	}
	
	/**
	 * Writes the payload at packetOffset in mediadata and returns how many bytes the caller should
	 * advance. In sample mode, a trackRefIndex of 0 or more reads from the file at the cursor's
	 * sample location plus offset. A negative index copies from mdatData at offset.
	 */
	public int fillPacket(byte mediadata[], byte mdatData[], int packetOffset, RandomAccessFile file, QTMediaCursor mediaCursor) throws Exception
	{
		int packetSize = 0;
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, mediadata, packetOffset, dataSize);
			packetSize += dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
		{
			try
			{
				if (trackRefIndex >= 0)
				{
					boolean sampleExists2 = mediaCursor.moveToSample(sampleNumber);
					// The seek runs before the existence check, but the read happens only when the
					// sample exists and length fits inside it.
					file.seek(mediaCursor.getFileLoc() + (long)offset);
					int mediaCursorSize = (int) mediaCursor.getSize();
					if (!sampleExists2)
					{
						throw new Exception(FileChunk.toString(-34 - -14,""));
					}
					else if (length > mediaCursorSize)
					{
						throw new Exception(FileChunk.toString(55 - 47,"")+length+""+mediaCursorSize);
					}
					else
					{
						file.read(mediadata, packetOffset, length);
					}					
				}
				else
				{
					System.arraycopy(mdatData, offset, mediadata, packetOffset, length);
				}
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.toString(66 + 24,"")+e.toString());
			}
			// Runs even after a caught failure, so the returned size still equals length and later
			// entries land at the positions getPacketSize assumed.
			packetSize += length;
			break;
		}
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// QTHintEntry.fillPacket catches this, so a sample-description entry contributes no
			// bytes and does not move the offset.
			throw new Exception(FileChunk.toString(509 / 160,""));
		case QTHintEntry.DATAMODE_NOOP:
			break;
		}
		return packetSize;
	}

	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals("", -47 - 50)+dataSource+"\n");
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			sb.append(Base64.equals("", 832/139)+dataSize+"\n");
			sb.append(Base64.equals("", 758/214)+DebugUtils.formatBytesShort(data)+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			sb.append(Base64.equals("", 571/117)+trackRefIndex+"\n");
			sb.append(FileChunk.toString(28 + 113,"")+length+"\n");
			sb.append(Base64.equals("", 31*13)+sampleNumber+"\n");
			sb.append(FileChunk.toString(33*51,"")+offset+"\n");
			sb.append(Base64.equals("", 1130/234)+bytesPerCompressionBlock+"\n");
			sb.append(Base64.equals("", 1246/199)+samplesPerCompressionBlock+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			sb.append(Base64.equals("", 18 - 17)+trackRefIndex+"\n");
			sb.append(FileChunk.toString(907/228,"")+length+"\n");
			sb.append(FileChunk.toString(22 + 64,"")+sampleDescriptionIndex+"\n");
			sb.append(FileChunk.toString(43 - 25,"")+offset+"\n");
			sb.append(FileChunk.toString(19 - -27,"")+reserved+"\n");
			break;
		case QTHintEntry.DATAMODE_NOOP:
			break;
		}
		return sb.toString();
	}

}
