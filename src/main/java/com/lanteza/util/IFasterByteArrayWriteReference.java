package com.lanteza.util;

import java.io.IOException;

/**
 * Writes that may keep the caller's array; a kept array must not be changed afterwards.
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] data, int offset, int len) throws IOException;

	// byReference: the array is kept as it is rather than copied
	public void write(byte[] data, int offset, int len, boolean byReference) throws IOException;
}
