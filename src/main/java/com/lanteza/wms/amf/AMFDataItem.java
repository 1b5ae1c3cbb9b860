/*
 * Scalar AMF value: one Java object (a Double, Boolean, String, Date, byte array or null) together
 * with its AMF type code. The typed getters convert loosely between these kinds and return 0,
 * false or null when a value cannot be converted. The context deserialize expects the marker to be
 * in type already; serialize chooses the AMF0 or AMF3 writer from the context's active encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	/**
	 * Undefined differs from null only in its type code; neither holds a value.
	 */
	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	public AMFDataItem(String value)
	{
		// A null string, date or byte array becomes an AMF null item rather than a typed item with
		// no value.
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		// Integers are kept as doubles, since AMF0 has a single number type; a long above 2^53
		// loses precision.
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_AMF3_BYTEARRAY;
		this.value = value;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public double doubleValue()
	{
		// Strings that fail to parse, and any other kind, including byte arrays and null, give 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public long longValue()
	{
		// Whole-number strings are parsed as long directly, which keeps precision a double would
		// lose. Other strings, such as "2.9", go through doubleValue and truncate to 2.
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The value is narrowed from long, so out-of-range values wrap: 4294967297 becomes 1.
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		// Numbers are true when nonzero, and strings are true only for a case-insensitive true.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.valueOf(((String)value).trim()).booleanValue();
		return false;
	}

	public Date dateValue()
	{
		if (value instanceof Date)
			return (Date)value;
		return null;
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		// Unlike the context overload, this overload reads the marker itself.
		int marker = buffer.get() & 0xFF;
		this.type = marker;
		deserialize(buffer, createContextDeserialize());
	}

	// the type marker has been read already
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			switch (type)
			{
			case DATA_TYPE_NUMBER:
				value = new Double(buffer.getDouble());
				break;
			case DATA_TYPE_BOOLEAN:
				// Any nonzero byte is true.
				value = Boolean.valueOf(buffer.get() != 0);
				break;
			case DATA_TYPE_STRING:
			{
				// AMF0 short strings carry an unsigned 16-bit byte length.
				byte[] bytes = new byte[BufferUtils.getUnsignedShort(buffer)];
				buffer.get(bytes);
				value = new String(bytes, AMF3Utils.UTF8);
				break;
			}
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
			{
				int len = buffer.getInt();
				// The 32-bit length is checked against the bytes that remain before the array is
				// allocated.
				if (len > buffer.remaining())
					throw new BufferUnderflowException();
				byte[] bytes = new byte[len];
				buffer.get(bytes);
				value = new String(bytes, AMF3Utils.UTF8);
				// Long strings are stored as ordinary strings; the writer picks the long form
				// again from the byte size.
				if (type == DATA_TYPE_LONG_STRING)
					type = DATA_TYPE_STRING;
				break;
			}
			case DATA_TYPE_DATE:
				value = new Date((long)buffer.getDouble());
				// Skips the 16-bit time zone field, which is not kept.
				buffer.getShort();
				break;
			default:
				// Null, undefined, unsupported and any other code hold no value, but type keeps
				// the code that was read.
				value = null;
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.write(DATA_TYPE_NUMBER);
			out.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(DATA_TYPE_BOOLEAN);
			out.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_XML:
		{
			byte[] bytes = ((String)value).getBytes(AMF3Utils.UTF8);
			// XML always uses a 32-bit length, and strings over 65535 bytes switch to the long
			// string marker. For example, 70000 bytes give marker 12 and the length 70000.
			if (type == DATA_TYPE_XML || bytes.length > 0xFFFF)
			{
				out.write(type == DATA_TYPE_XML ? DATA_TYPE_XML : DATA_TYPE_LONG_STRING);
				out.writeInt(bytes.length);
			}
			else
			{
				out.write(DATA_TYPE_STRING);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			out.write(DATA_TYPE_DATE);
			out.writeDouble(((Date)value).getTime());
			// The time zone is always written as 0.
			out.writeShort(0);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(DATA_TYPE_UNDEFINED);
			break;
		default:
			// Null, unsupported and byte array items have no AMF0 form here and are written as
			// null.
			out.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize ctx) throws java.io.IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double d = doubleValue();
			// Whole values in the signed 29-bit range use the compact integer, while negative zero
			// fails the 1 / d test and stays a double. For example, 5 gives 0x04 0x05, and 2.5
			// gives 0x05 followed by 8 bytes.
			if (d == Math.floor(d) && d >= -0x10000000 && d < 0x10000000 && !(d == 0 && 1 / d < 0))
			{
				out.write(0x04);
				AMF3Utils.serializeInt(out, (int)d);
			}
			else
			{
				out.write(0x05);
				out.writeDouble(d);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			out.write(booleanValue() ? 0x03 : 0x02);
			break;
		case DATA_TYPE_STRING:
			out.write(0x06);
			ctx.writeString(out, (String)value);
			break;
		case DATA_TYPE_XML:
		{
			out.write(0x0B);
			// XML, dates and byte arrays take object table slots, so the same item written twice
			// becomes a reference.
			int idx = ctx.getObjectReference(this);
			if (idx >= 0)
				AMF3Utils.serializeInt(out, idx << 1);
			else
			{
				byte[] bytes = ((String)value).getBytes(AMF3Utils.UTF8);
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_DATE:
		{
			out.write(0x08);
			int idx = ctx.getObjectReference(this);
			if (idx >= 0)
				AMF3Utils.serializeInt(out, idx << 1);
			else
			{
				// A header of 1 marks an inline date, which has no length field.
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date)value).getTime());
			}
			break;
		}
		case DATA_TYPE_AMF3_BYTEARRAY:
		{
			out.write(0x0C);
			int idx = ctx.getObjectReference(this);
			if (idx >= 0)
				AMF3Utils.serializeInt(out, idx << 1);
			else
			{
				byte[] bytes = (byte[])value;
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
			}
			break;
		}
		case DATA_TYPE_UNDEFINED:
			out.write(0x00);
			break;
		default:
			// Null, unsupported and any other type are written as the AMF3 null marker.
			out.write(0x01);
			break;
		}
	}

	@Override
	public String toString()
	{
		// A null value gives a Java null, not the text "null".
		if (value == null)
			return null;
		// Byte arrays print as hex text, and other values use their own toString.
		if (type == DATA_TYPE_AMF3_BYTEARRAY)
			return BufferUtils.encodeHexString((byte[])value);
		return value.toString();
	}
}
