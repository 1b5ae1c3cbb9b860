package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Gives the written blocks split around control messages, so the parts before and after can be
 * handed on separately.
 */
public interface IFasterByteArrayDynamicStreaming
{
	// blocks written before the first control message
	public List<ByteBuffer> getBeforeBlocks();

	// blocks written after the last control message
	public List<ByteBuffer> getAfterBlocks();
}
