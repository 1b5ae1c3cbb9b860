package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	// a data packet with its timecodes rewritten, or null to keep it as it is
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode);
}
