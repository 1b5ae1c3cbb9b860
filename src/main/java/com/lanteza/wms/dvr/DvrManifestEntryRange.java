/*
 * A type code paired with a span of entry indexes. It can be written to and read from a fixed
 * 13-byte form: a version byte, the type, the start index and the end index.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	private int type = -1;
	/**
	 * Replaced in each constructor that takes indexes and in deserialize, so this default stays
	 * only for the no-argument constructor.
	 */
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
	}
	
	/**
	 * Uses -1 for both ends. How IndexRange treats that span is up to IndexRange.
	 */
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// The end is clamped to the start: (type 8, start 5, end 3) is stored as 5..5.
		if (endIndex < startIndex)
			endIndex = startIndex;
		range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange r)
	{
		this.range = r;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	/**
	 * Writes version 1, then the type and both indexes, 13 bytes in total, which
	 * DvrManifestEntryRangeGroup length-prefixes.
	 */
	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(5 * 21, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serializeTo(dos);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		deserializeFrom(ByteBuffer.wrap(bytes));
	}
	
	private final void deserializeFrom(ByteBuffer buffer)
	{
		try
		{
			// The version byte is skipped. The indexes are used as read, without the
			// end-before-start clamp the constructor applies.
			buffer.get();
			type = buffer.getInt();
			int startIndex=buffer.getInt();
			int endIndex=buffer.getInt();
			range=new IndexRange(startIndex, endIndex);
		}
		catch (Exception ex)
		{
			// The log includes the buffer's capacity and position to show where reading stopped.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", -4 + 29) + buffer.capacity() + "" + buffer.position() + Base64.equals("", -7 - 39) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals("", 898 / 181), Base64.equals("", 1293 / 187), Integer.valueOf(type), Integer.valueOf(range.getStartIndex()), Integer.valueOf(range.getEndIndex()));
	}
}
