package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

// extended (rollover corrected) sequence number of the last RTP packet handed in
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// Too short to hold the sequence number, so it is ignored.
		if (len < 4)
			return;
		// The 16 bit sequence field at offset 2.
		sequence.set(BufferUtils.byteArrayToLong(buffer, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
