/*
 * Base64 helpers over java.util.Base64. Encoding copies the requested slice and uses the basic
 * encoder, which puts no line breaks in its output. Decoding reads the string as US-ASCII through
 * the MIME decoder, which skips line breaks and other characters outside the alphabet.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	// the server's hidden strings pass through here: the string is handed back as it is
	public static String equals(String value, int key)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
