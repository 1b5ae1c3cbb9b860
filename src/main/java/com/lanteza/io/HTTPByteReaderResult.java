package com.lanteza.io;

/**
 * The reply to a ranged HTTP read: the whole reply in buffer, the body starting at headerLength.
 */
public class HTTPByteReaderResult
{
	public byte buffer[] = null;
	/**
	 * Stays zero until set; nothing in this class fills any field.
	 */
	public long contentLength = 0;
	public long headerLength = 0;
}
