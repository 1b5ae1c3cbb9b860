package com.lanteza.util;

/**
 * Lets a writer mark control messages among the blocks it writes.
 */
public interface IFasterByteArrayWriteControl
{
	// marks the start (isStart) or the end of a control message of a stream in the written blocks
	public void writeControl(int src, boolean isStart, int controlType, Object data);
}
