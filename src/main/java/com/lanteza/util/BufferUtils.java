/*
 * Converts between byte arrays and integers of 1 to 8 bytes, big-endian unless littleEndian is
 * set, and between bytes and text or lowercase hex. Every integer overload funnels into
 * byteArrayToLong or longToByteArray.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] data)
	{
		return byteArrayToInt(data, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return byteArrayToInt(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return byteArrayToInt(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits, so four bytes FF FF FF FF give -1.
		return (int)byteArrayToLong(data, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		return (short)byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data)
	{
		return byteArrayToLong(data, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian reads the bytes from the end: {01, 02} gives 0x0102 = 258 big-endian
			// and 0x0201 = 513 little-endian; masking keeps each byte in 0..255 so none
			// sign-extends.
			int b = data[offset + (littleEndian ? len - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		// The int widens with its sign, so -1 with len 8 fills all eight bytes with FF.
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int shift = 8 * (littleEndian ? i : len - 1 - i);
			// Java uses only the low six bits of a long shift count, so a shift of 64 or more
			// writes 0 explicitly; with len 10 big-endian the first two bytes are 0.
			buf[offset + i] = (byte)(shift >= 64 ? 0 : (value >> shift));
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer's position by two, and the mask makes FF FE read as 65534 rather
		// than -2.
		return buffer.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToString(data, 0, data.length);
	}

	// bytes as characters, up to the first zero byte
	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		int end = offset;
		while (end < offset + len && data[end] != 0)
			end++;
		// ISO-8859-1 maps each byte to exactly one char, so the text is as long as the bytes
		// before the zero.
		return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	public static String encodeHexString(byte[] data)
	{
		if (data == null)
			return "";
		return encodeHexString(data, 0, data.length);
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			ret.append(HEXCHARS[(data[i] >> 4) & 0x0F]);
			ret.append(HEXCHARS[data[i] & 0x0F]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		str = str.trim();
		// The string is trimmed first and an odd trailing character is dropped: "abc" gives the
		// single byte 0xab.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}
}
