/*
 * Low-level AMF3 wire helpers: the variable-length U29 integer, and the string form whose header
 * holds either an inline length or a reference into the reader's string table. Each non-empty
 * string that is read inline is added to the context table, so later references resolve to it.
 */
package com.lanteza.wms.amf;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	public static final Charset UTF8 = StandardCharsets.UTF_8;

	// variable length unsigned 29 bit integer (U29)
	public static void serializeInt(DataOutput out, int value) throws IOException
	{
		// Only the low 29 bits are kept. Example: 300 takes two bytes, 0x82 and then 0x2C.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			// The fourth byte carries a full 8 bits, which is why the upper three bytes shift by
			// 22, 15 and 8.
			out.write(value & 0xFF);
		}
	}

	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		// After three bytes that all have the continuation bit set, a fourth byte supplies a full
		// 8 bits.
		return (value << 8) | (buffer.get() & 0xFF);
	}

	public static void serializeZeroLengthString(DataOutput out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		int ref = deserializeInt(buffer);
		// A low bit of 0 means a reference, and ref >> 1 indexes strings read earlier. Empty
		// strings return before addString, so they never take a table slot.
		if ((ref & 1) == 0)
			return ctx.getString(ref >> 1);
		int len = ref >> 1;
		if (len == 0)
			return "";
		if (len > buffer.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		String value = new String(bytes, UTF8);
		ctx.addString(value);
		return value;
	}
}
