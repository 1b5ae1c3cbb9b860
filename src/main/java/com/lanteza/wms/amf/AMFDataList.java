/*
 * Holds an ordered sequence of AMF values and converts it to and from a flat run of encoded
 * values. The byte-array and buffer constructors call deserialize, which decodes values until the
 * buffer is empty. The serialize overloads all reach serialize(out, ctx, buff), which can write a
 * raw prefix and then each item. Both directions reset the context's object encoding to 0 after
 * every item, so an AMF3 switch covers only one value. The typed getters cast items to AMFDataItem
 * and return null, 0 or false when the index is past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{

	/**
	 * Backing list for every add, set, get and remove call; getValue hands out this same list.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	/**
	 * Decodes the whole array with a fresh deserialize context, so every byte up to the array's
	 * end is read as list items.
	 */
	public AMFDataList(byte buff[])
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataList(byte buff[], int off, int len)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buff, off, len));
	}

	public AMFDataList(ByteBuffer buffer)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(buffer, ctx);
	}

	/**
	 * Only indexes at or past the end are screened and give null; a negative index reaches
	 * List.remove unchecked.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData) items.remove(index);
		else
			return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * List insertion shifts later items up by one, so _index must lie between 0 and size()
	 * inclusive.
	 */
	public void add(int _index, AMFData value)
	{
		items.add(_index, value);
	}

	public void add(int _index, String value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	public void add(int _index, double value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	public void add(int _index, int value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	public void add(int _index, long value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	public void add(int _index, Date value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	public void add(int _index, boolean value)
	{
		items.add(_index, new AMFDataItem(value));
	}

	/**
	 * Replaces the item in place; unlike get, an index outside 0..size()-1 is not screened and
	 * List.set throws.
	 */
	public void set(int _index, AMFData value)
	{
		items.set(_index, value);
	}

	public void set(int _index, String value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	public void set(int _index, double value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	public void set(int _index, int value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	public void set(int _index, long value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	public void set(int _index, Date value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	public void set(int _index, boolean value)
	{
		items.set(_index, new AMFDataItem(value));
	}

	/**
	 * Gives -1 when the index is past the end, when the slot holds null, or when the lookup
	 * throws, for example on a negative index.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData res = (AMFData) items.get(index);
			if (res != null)
				return res.getType();
			return -1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(-48 - -15, "") + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * A negative index makes items.get throw; that is caught and logged, and the method falls
	 * through to return null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			else
				return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(-21 - -61, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The cast assumes a scalar item, so a nested list or object at this index throws
	 * ClassCastException; a missing index gives null.
	 */
	public String getString(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		String res = null;
		if (amfItem != null)
			res = amfItem.toString();
		return res;
	}

	public int getInt(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		int res = 0;
		if (amfItem != null)
			res = amfItem.intValue();
		return res;
	}

	public long getLong(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		long res = 0;
		if (amfItem != null)
			res = amfItem.longValue();
		return res;
	}

	public double getDouble(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		double res = 0;
		if (amfItem != null)
			res = amfItem.doubleValue();
		return res;
	}

	public float getFloat(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		float res = 0;
		if (amfItem != null)
			res = amfItem.floatValue();
		return res;
	}

	public short getShort(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		short res = 0;
		if (amfItem != null)
			res = amfItem.shortValue();
		return res;
	}

	public byte getByte(int index)
	{
		AMFDataItem amfItem = (AMFDataItem) get(index);
		byte res = 0;
		if (amfItem != null)
			res = amfItem.byteValue();
		return res;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem amfbool = (AMFDataItem) get(index);
		boolean res = false;
		if (amfbool != null)
			res = amfbool.booleanValue();
		return res;
	}

	/**
	 * Gives null unless the item's type is DATA_TYPE_DATE, so a number holding a timestamp is not
	 * converted.
	 */
	public Date getDate(int index)
	{
		AMFDataItem amfdate = (AMFDataItem) get(index);
		Date date = null;
		if (amfdate != null)
			if (amfdate.getType() == DATA_TYPE_DATE)
				date = (Date) amfdate.getValue();
		return date;
	}

	/**
	 * The cast throws if the item is not an AMFDataObj; a missing index gives null.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			// The update step sets the object encoding back to 0 after each decoded value, so an
			// AMF3 marker read inside one value never carries into the next.
			for (; buffer.hasRemaining(); ctx.setObjectEncoding(0))
			{
				AMFData item = deserializeInnerObject(buffer, ctx);
				// A value that decodes to null is logged and dropped, and decoding carries on with
				// the next bytes.
				if (item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.equals("", 47 * 37));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.equals("", 1096 / 158) + buffer.position() + "" + buffer.limit() + Base64.equals("", -25 - -13) + e.toString());
			// The byte dump reads buffer.array(), so it needs a heap buffer with a backing array.
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.equals("", 105 + 123) + DebugUtils.formatBytes(buffer.array()) + FileChunk.toString(61 - -7, ""));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int amfObjectEncoding)
	{
		serialize(out, createContextSerialize(amfObjectEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		serialize(out, ctx, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx, byte buff[])
	{
		try
		{
			// Optional raw bytes go out ahead of the items, unchanged and unencoded.
			if (buff != null)
				out.write(buff, 0, buff.length);
			int targetEncoding = ctx.getTargetEncoding();
			AMFData amfData;
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ctx.setObjectEncoding(0))
			{
				amfData = (AMFData) iterator.next();
				// A marker byte is written only when the current encoding is below the target and
				// the item asks for it. Example: target 3 and encoding 0 give DATA_TYPE_AMF3 and
				// then the item in AMF3. Because the encoding goes back to 0, the next such item
				// gets its own marker.
				if ((ctx.getObjectEncoding() < targetEncoding) && (triggerAMF3Switch(amfData) == true))
				{
					out.write(DATA_TYPE_AMF3);
					ctx.setObjectEncoding(targetEncoding);
				}
				amfData.serialize(out, ctx);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.equals("", -19 - 10) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int amfObjectEncoding)
	{
		return serialize(createContextSerialize(amfObjectEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		return serialize(ctx, null);
	}

	public byte[] serialize(AMFDataContextSerialize ctx, byte buff[])
	{
		// Collects output in memory. If an item fails, the error is logged and the bytes written
		// before it are still returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, ctx, buff);
		return baos.toByteArray();
	}

	@Override
	public Object getValue()
	{
		// Returns the live backing list, so changes made through it change this object.
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.equals("", -17 - 21));
		int i = 0;
		AMFData item;
		for (Iterator iterator = items.iterator(); iterator.hasNext(); i++)
		{
			item = (AMFData) iterator.next();
			// Writes one line per item, the index then a separator and the item text; object items
			// use a different separator from the others.
			if (item.getType() == DATA_TYPE_OBJECT)
				ret.append((new StringBuilder()).append(i).append(Base64.equals("", 25 * 31)).append(item.toString()).append("\n").toString());
			else
				ret.append((new StringBuilder()).append(i).append(Base64.equals("", 27 - 54)).append(item.toString()).append("\n").toString());
		}

		return ret.toString();
	}
}
