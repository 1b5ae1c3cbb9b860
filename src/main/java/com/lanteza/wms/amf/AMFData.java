/*
 * Base of the AMF value tree: each subclass holds one value and reads or writes itself in AMF0 or
 * AMF3, keyed by the integer type field. Reading starts at deserializeInnerObject, which consumes
 * a type marker, builds the matching subclass and passes it a shared AMFDataContextDeserialize
 * that tracks the active encoding and the reference tables. Every serialize overload ends in
 * serialize(out, ctx); the convenience overloads make a fresh context, so references never cross
 * two top-level calls.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class AMFData
{
	/**
	 * The type codes equal the AMF0 marker bytes; AMF3 markers differ and are mapped onto these
	 * codes when read.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_CUSTOM_CLASS = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 34;

	/**
	 * Starts as undefined. Subclasses and the reader overwrite it, and AMFDataItem's reader and
	 * writers switch on it.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer buffer);

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize ctx);

	public void serialize(DataOutputStream out)
	{
		// Encoding 0 means AMF0; any other value goes to the new context as its target encoding.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int amfObjectEncoding)
	{
		serialize(out, createContextSerialize(amfObjectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int amfObjectEncoding)
	{
		return serialize(createContextSerialize(amfObjectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), ctx);
		return baos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int targetEncoding)
	{
		AMFDataContextSerialize ctx = new AMFDataContextSerialize();
		ctx.setTargetEncoding(targetEncoding);
		return ctx;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// complex values are written in AMF3 once the target encoding allows it
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		// The byte array type is included because AMFDataItem's AMF0 writer would write it as
		// null.
		switch (data.getType())
		{
		case DATA_TYPE_OBJECT:
		case DATA_TYPE_MIXED_ARRAY:
		case DATA_TYPE_ARRAY:
		case DATA_TYPE_CUSTOM_CLASS:
		case DATA_TYPE_AMF3_BYTEARRAY:
			return true;
		}
		return false;
	}

	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// Peeks without moving the position, and consumes the byte only when it is the object end
		// marker.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == DATA_TYPE_OBJECT_END)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// An exhausted buffer yields null instead of throwing.
		if (!buffer.hasRemaining())
			return null;
		if (ctx.isAMF0())
		{
			int marker = buffer.get() & 0xFF;
			switch (marker)
			{
			case DATA_TYPE_NUMBER:
			case DATA_TYPE_BOOLEAN:
			case DATA_TYPE_STRING:
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_DATE:
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
			case DATA_TYPE_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				// The marker is copied into type before deserialize, because AMFDataItem's context
				// reader switches on type and does not read a marker itself.
				item.type = marker;
				item.deserialize(buffer, ctx);
				return item;
			}
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_CUSTOM_CLASS:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.type = marker;
				obj.deserialize(buffer, ctx);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
			{
				AMFDataMixedArray array = new AMFDataMixedArray();
				array.deserialize(buffer, ctx);
				return array;
			}
			case DATA_TYPE_ARRAY:
			{
				AMFDataArray array = new AMFDataArray();
				array.deserialize(buffer, ctx);
				return array;
			}
			case DATA_TYPE_REFERENCE:
				// AMF0 references are an unsigned 16-bit index into the objects recorded so far;
				// an index out of range gives null.
				return ctx.getObject(buffer.getShort() & 0xFFFF);
			case DATA_TYPE_AMF3:
			{
				// The AMF3 marker wraps exactly one value. The encoding is reset to 0 afterwards,
				// so the following siblings are read as AMF0, and each switch to 3 clears the AMF3
				// tables again.
				ctx.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(buffer, ctx);
				ctx.setObjectEncoding(0);
				return data;
			}
			default:
				return null;
			}
		}
		// AMF3 markers: 0 undefined, 1 null, 2 false, 3 true, 4 integer, 5 double, 6 string, 7 and
		// 0x0B XML, 8 date, 9 array, 0x0A object, 0x0C byte array.
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
		case 0x00:
			return AMFDataItem.createUndefined();
		case 0x01:
			return new AMFDataItem();
		case 0x02:
			return new AMFDataItem(false);
		case 0x03:
			return new AMFDataItem(true);
		case 0x04:
		{
			int value = AMF3Utils.deserializeInt(buffer);
			// 29 bit signed integer
			if ((value & 0x10000000) != 0)
				value -= 0x20000000;
			// Example: the U29 value 0x1FFFFFFF has bit 28 set, so it becomes 0x1FFFFFFF -
			// 0x20000000 = -1.
			return new AMFDataItem((double)value);
		}
		case 0x05:
			return new AMFDataItem(buffer.getDouble());
		case 0x06:
			return new AMFDataItem(AMF3Utils.deserializeString(buffer, ctx));
		case 0x07:
		case 0x0B:
		{
			// Both XML markers produce an XML item. The low bit separates an inline length from an
			// object table reference.
			int ref = AMF3Utils.deserializeInt(buffer);
			if ((ref & 1) == 0)
				return ctx.getObject(ref >> 1);
			if ((ref >> 1) > buffer.remaining())
				throw new BufferUnderflowException();
			byte[] bytes = new byte[ref >> 1];
			buffer.get(bytes);
			AMFDataItem item = new AMFDataItem(new String(bytes, AMF3Utils.UTF8));
			item.type = DATA_TYPE_XML;
			ctx.addObject(item);
			return item;
		}
		case 0x08:
		{
			int ref = AMF3Utils.deserializeInt(buffer);
			if ((ref & 1) == 0)
				return ctx.getObject(ref >> 1);
			// A date is stored as milliseconds in a double, and the item is recorded in the object
			// table so later references resolve to it.
			AMFDataItem item = new AMFDataItem(new java.util.Date((long)buffer.getDouble()));
			ctx.addObject(item);
			return item;
		}
		case 0x09:
		{
			int ref = AMF3Utils.deserializeInt(buffer);
			if ((ref & 1) == 0)
				return ctx.getObject(ref >> 1);
			// The header has already been read, so it is parked in the context; the array's own
			// deserialize picks it up instead of reading it again.
			ctx.setIntData(ref);
			// an empty associative part makes it a plain array
			AMFData array = (buffer.hasRemaining() && buffer.get(buffer.position()) == 0x01) ? new AMFDataArray() : new AMFDataMixedArray();
			array.deserialize(buffer, ctx);
			return array;
		}
		case 0x0A:
		{
			int ref = AMF3Utils.deserializeInt(buffer);
			if ((ref & 1) == 0)
				return ctx.getObject(ref >> 1);
			// As with arrays, the header that was already read is passed to AMFDataObj through the
			// context.
			ctx.setIntData(ref);
			AMFDataObj obj = new AMFDataObj();
			obj.deserialize(buffer, ctx);
			return obj;
		}
		case 0x0C:
		{
			int ref = AMF3Utils.deserializeInt(buffer);
			if ((ref & 1) == 0)
				return ctx.getObject(ref >> 1);
			// The bytes are copied out of the buffer, and the item is recorded in the object table
			// after reading.
			byte[] bytes = new byte[ref >> 1];
			buffer.get(bytes);
			AMFDataItem item = new AMFDataItem(bytes);
			ctx.addObject(item);
			return item;
		}
		default:
			return null;
		}
	}
}
