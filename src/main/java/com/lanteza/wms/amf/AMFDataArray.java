/*
 * Dense array value: an ordered list of AMFData read from or written to AMF0 strict arrays, or
 * AMF3 arrays with an empty associative part. Accessors return null or 0 for an index out of range
 * or an element of the wrong kind rather than throwing. Reading registers the array in the
 * context's object table before its elements, so an element that refers back to the array resolves
 * to this instance.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public void add(AMFData value)
	{
		// add stores a null as an AMF null item; set stores whatever it is given.
		items.add(value == null ? new AMFDataItem() : value);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int index, AMFData value)
	{
		items.add(index, value == null ? new AMFDataItem() : value);
	}

	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public int size()
	{
		return items.size();
	}

	public String getString(int index)
	{
		AMFData value = get(index);
		// Only scalar items have a string form here; objects and nested arrays return null.
		return (value instanceof AMFDataItem) ? value.toString() : null;
	}

	public int getInt(int index)
	{
		AMFData value = get(index);
		return (value instanceof AMFDataItem) ? ((AMFDataItem)value).intValue() : 0;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData value = get(index);
		return (value instanceof AMFDataObj) ? (AMFDataObj)value : null;
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	// the type marker has been read already
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			// The array is registered before its children, so its table index comes before theirs,
			// and a child that references it gets this instance.
			ctx.addObject(this);
			int count;
			if (ctx.isAMF0())
				count = buffer.getInt();
			else
			{
				// The U29 header may already be in the context if deserializeInnerObject read it.
				// Either way its low bit is the inline flag and the rest is the dense count; for
				// example, 0x07 means 3 items.
				int flags = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer);
				count = flags >> 1;
				// an associative part is not kept by a plain array
				while (AMF3Utils.deserializeString(buffer, ctx).length() > 0)
					deserializeInnerObject(buffer, ctx);
			}
			// Reading stops early if the buffer runs out, which leaves a shorter array.
			for (int i = 0; i < count && buffer.hasRemaining(); i++)
				add(deserializeInnerObject(buffer, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
			}
			else
			{
				out.write(0x09);
				// A second write of the same instance in one context becomes a back-reference
				// instead of a copy.
				int objIdx = ctx.getObjectReference(this);
				if (objIdx >= 0)
				{
					AMF3Utils.serializeInt(out, objIdx << 1);
					return;
				}
				// The header is the dense count shifted left with the inline bit set, then an
				// empty name that closes the associative part. For example, 2 items give 0x05 and
				// then 0x01.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, ctx);
		}
		catch (Exception e)
		{
			// Write errors are logged and not thrown, so the output may hold a partial array.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
