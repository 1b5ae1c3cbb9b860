/*
 * Holds an AMF object as string-keyed members that remember the order they were first added, and
 * reads and writes it in both the AMF0 and AMF3 encodings. A hash map gives lookup by key, and a
 * parallel key list keeps insertion order. put and remove keep the map and the list in step, and
 * index access, toString and both serializers all walk the list. The typed getters return zero,
 * false or null when a key is missing or holds an object or array instead of a plain item. The
 * getProperty forms also fall back to the caller's default when the item holds a null value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Each key here appears exactly once in order. put adds a key to order only when it is new,
	 * and remove takes it out of both.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	/**
	 * Null or empty means a plain object. Set it through setClassName so that type stays in step
	 * with it.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
		// An empty name counts as no name: setClassName("") gives DATA_TYPE_OBJECT, while
		// setClassName("Foo") gives DATA_TYPE_CUSTOM_CLASS, which makes the AMF0 writer emit the
		// name.
		this.type = (className == null || className.length() == 0) ? DATA_TYPE_OBJECT : DATA_TYPE_CUSTOM_CLASS;
	}

	public void put(String key, AMFData value)
	{
		// A null value is stored as an empty AMFDataItem, so the serializers never meet a null
		// member.
		if (value == null)
			value = new AMFDataItem();
		// Map.put returns the previous value, so only a new key is appended; replacing a value
		// keeps the key's original position.
		if (members.put(key, value) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		// An index out of range gives null rather than an exception.
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public List<String> getKeys()
	{
		// The list is a copy, so callers may change it without touching the stored order.
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData remove(String key)
	{
		// A missing key leaves both collections unchanged and returns null.
		order.remove(key);
		return members.remove(key);
	}

	public int size()
	{
		return order.size();
	}

	@Override
	public Object getValue()
	{
		// This is the live map. Keys added through it never reach order, and serialization and
		// index access walk order only.
		return members;
	}

	private AMFDataItem getItem(String key)
	{
		AMFData value = members.get(key);
		// Only plain items pass; an object or array member gives null, so the typed getters fall
		// to their defaults.
		return (value instanceof AMFDataItem) ? (AMFDataItem)value : null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData value = members.get(key);
		return (value instanceof AMFDataObj) ? (AMFDataObj)value : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData value = members.get(key);
		return (value instanceof AMFDataArray) ? (AMFDataArray)value : null;
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		AMFDataItem item = getItem(key);
		// Unlike getString, this also returns the default when the item exists but holds a null
		// value.
		return (item == null || item.isNull()) ? defaultValue : item.toString();
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		AMFDataItem item = getItem(key);
		return (item == null || item.isNull()) ? defaultValue : item.intValue();
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		AMFDataItem item = getItem(key);
		return (item == null || item.isNull()) ? defaultValue : item.longValue();
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		AMFDataItem item = getItem(key);
		return (item == null || item.isNull()) ? defaultValue : item.doubleValue();
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		AMFDataItem item = getItem(key);
		return (item == null || item.isNull()) ? defaultValue : item.booleanValue();
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		// Uses a new context from createContextDeserialize; the encoding it reports picks the
		// branch in the overload below.
		deserialize(buffer, createContextDeserialize());
	}

	// the type marker has been read already
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The object is registered before its members are read, so a nested reference back
				// to it can resolve while it is still being filled.
				ctx.addObject(this);
				// The type must already be DATA_TYPE_CUSTOM_CLASS before this call for the class
				// name to be read ahead of the members.
				if (type == DATA_TYPE_CUSTOM_CLASS)
					className = readUTF(buffer);
				// Each member needs at least a two-byte key length plus a one-byte marker, so
				// fewer than three remaining bytes ends the loop.
				while (buffer.remaining() >= 3)
				{
					String key = readUTF(buffer);
					// An empty key followed by the object-end marker closes the object, as checked
					// by isObjEnd.
					if (key.length() == 0 && isObjEnd(buffer, ctx))
						break;
					AMFData value = deserializeInnerObject(buffer, ctx);
					// A null value stops reading and keeps the members read so far.
					if (value == null)
						break;
					put(key, value);
				}
			}
			else
			{
				// If the context already holds the integer that follows the object marker,
				// clearIntData supplies it; otherwise it is read from the buffer.
				int flags = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer);
				ctx.addObject(this);
				Object[] traits;
				// With bit value 2 clear, the traits come from the context's table at index flags
				// >> 2; for example, flags 0x05 gives index 1.
				if ((flags & 2) == 0)
					traits = ctx.getTraits(flags >> 2);
				else
				{
					String name = AMF3Utils.deserializeString(buffer, ctx);
					// For inline traits, flags >> 4 is the count of sealed names and bit value 8
					// is the dynamic flag; for example, flags 0x2B gives 2 sealed names and
					// dynamic true.
					String[] sealed = new String[flags >> 4];
					for (int i = 0; i < sealed.length; i++)
						sealed[i] = AMF3Utils.deserializeString(buffer, ctx);
					// The traits layout is class name, sealed names, then dynamic flag; it is
					// registered so later objects can refer to it by index.
					traits = new Object[] { name, sealed, Boolean.valueOf((flags & 8) != 0) };
					ctx.addTraits(traits);
				}
				// If getTraits returns null, no members are read.
				if (traits == null)
					return;
				String name = (String)traits[0];
				if (name != null && name.length() > 0)
					setClassName(name);
				String[] sealed = (String[])traits[1];
				// Sealed values come in the order of their names, with no keys written.
				for (int i = 0; i < sealed.length; i++)
					put(sealed[i], deserializeInnerObject(buffer, ctx));
				if (((Boolean)traits[2]).booleanValue())
				{
					// Dynamic members are key/value pairs, ended by an empty key.
					while (buffer.hasRemaining())
					{
						String key = AMF3Utils.deserializeString(buffer, ctx);
						if (key.length() == 0)
							break;
						put(key, deserializeInnerObject(buffer, ctx));
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is only logged, and the object keeps whatever members were read before the
			// failure.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	private static String readUTF(ByteBuffer buffer)
	{
		// getShort is signed, so masking with 0xFFFF keeps lengths in 0..65535; a length field of
		// 0xFFFF would otherwise become -1.
		int len = buffer.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, AMF3Utils.UTF8);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				if (type == DATA_TYPE_CUSTOM_CLASS)
				{
					// Unlike deserialize, which expects the marker already read, the writer emits
					// the type marker itself.
					out.write(DATA_TYPE_CUSTOM_CLASS);
					out.writeUTF(className);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				// Members go out in insertion order; every key in order has a map entry, because
				// put and remove keep the two in step.
				for (String key : order)
				{
					out.writeUTF(key);
					members.get(key).serialize(out, ctx);
				}
				// An empty key (two zero bytes) followed by the end marker, which is the sequence
				// the reader's empty-key check and isObjEnd look for.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				out.write(0x0A);
				// If the context has seen this object before, only a reference is written: the
				// index shifted left with the low bit 0, so index 3 is written as 6.
				int objIdx = ctx.getObjectReference(this);
				if (objIdx >= 0)
				{
					AMF3Utils.serializeInt(out, objIdx << 1);
					return;
				}
				// inline dynamic traits without sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				// When read back by the branch above, flags 0x0B have bit value 2 set, 0x0B >> 4 =
				// 0 sealed names, and bit value 8 set, so every member is read as a dynamic pair;
				// an empty name reads back as a plain object.
				ctx.writeString(out, className == null ? "" : className);
				for (String key : order)
				{
					ctx.writeString(out, key);
					members.get(key).serialize(out, ctx);
				}
				// This empty string ends the dynamic members, matching the reader's empty-key
				// break.
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	@Override
	public String toString()
	{
		// Gives {key: value, ...} in insertion order, with each value shown by its own toString.
		StringBuffer ret = new StringBuffer();
		ret.append('{');
		for (Iterator<String> iter = order.iterator(); iter.hasNext();)
		{
			String key = iter.next();
			ret.append(key).append(": ").append(members.get(key));
			if (iter.hasNext())
				ret.append(", ");
		}
		ret.append('}');
		return ret.toString();
	}
}
