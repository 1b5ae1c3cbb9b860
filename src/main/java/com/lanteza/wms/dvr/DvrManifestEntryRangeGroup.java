/*
 * A list of typed index ranges used to test whether an entry, given by type and index, falls
 * inside any of them. serialize writes a version byte, the count, and each range's own bytes with
 * a length prefix; deserialize reads that form back into the list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	
	/**
	 * Public and mutable, so callers can change it directly as well as through addRange.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange r)
	{
		ranges.add(r);
	}
	
	/**
	 * A match needs the same type and an index inside that range; the first matching range returns
	 * true.
	 */
	public boolean isInRange(int type, int indx)
	{
		for (DvrManifestEntryRange r : ranges)
		{
			if(r.getType() == type && r.isInRange(indx))
				return true;
		}
		return false;
	}
	
	/**
	 * True both when there are no ranges and when every range reports empty.
	 */
	public boolean isEmpty()
	{
		if(ranges.isEmpty())
			return true;
		for (DvrManifestEntryRange r : ranges)
		{
			if(!r.isEmpty())
				return false;
		}
		return true;
	}
	
	/**
	 * Each range is written as an int length followed by its bytes, which is 13 bytes per range
	 * from DvrManifestEntryRange.
	 */
	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(ranges.size());
			
			for (DvrManifestEntryRange r : ranges)
			{
				byte[] ser = r.serialize(); 
				dos.writeInt(ser.length);
				dos.write(ser);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 948 / 245) + ex.toString());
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
	
	/**
	 * Appends to the existing list without clearing it, so calling this on a group that already
	 * has ranges keeps the old ones.
	 */
	public void deserialize(byte[] bytes)
	{
		deserializeFrom(ByteBuffer.wrap(bytes));
	}
	
	private final void deserializeFrom(ByteBuffer buffer)
	{
		try
		{
			buffer.get();
			int size=buffer.getInt();
			// A zero or negative count reads nothing more.
			if(size>0)
			{
				for(int i=0;i<size;i++)
				{
					int l = buffer.getInt();
					// A non-positive length skips that slot, so the list can end up shorter than
					// the count that was read.
					if (l > 0)
					{
						byte[] b = new byte[l];
						buffer.get(b, 0, l);
						DvrManifestEntryRange r = new DvrManifestEntryRange();
						r.deserialize(b);
						ranges.add(r);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any ranges read before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(50 + 18, "") + buffer.capacity() + "" + buffer.position() + Base64.equals("", -61 - -18) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Formats each range on its own, joins the pieces, then wraps the whole result once.
	 */
	@Override
	public String toString()
	{
		String str = "";
		for (DvrManifestEntryRange r : ranges)
		{
			str += String.format(FileChunk.toString(560 / 131, ""), Integer.valueOf(r.getType()), Integer.valueOf(r.getStartIndex()), Integer.valueOf(r.getEndIndex()));
		}
		str = str + "";
		return String.format(FileChunk.toString(607 / 154, ""), str);
	}
}
