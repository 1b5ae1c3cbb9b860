package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that keeps what is written as a list of blocks, handed on without copying.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Count of bytes written since creation or the last reset.
	 */
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * One buffer holding everything written so far.
	 */
	public abstract ByteBuffer toByteBuffer();

	/**
	 * The blocks as they were written; changing them changes what the stream holds.
	 */
	public abstract List<ByteBuffer> getBuffers();

	// encrypts the bytes written so far in place; skipFirst leaves the leading header byte plain
	public abstract void encrypt(IRTMPEncrypt handler, boolean skipFirst);
}
