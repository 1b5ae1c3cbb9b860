/*
 * Links one DVR time to the packet timecode and UTC time of the same instant, with an optional
 * name. getTime returns DVR time for DVR_TIME or a null scale. The byte form is one leading byte,
 * three longs, an int length and the name bytes.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;

/**
 * One mapping between the DVR time line, the packet time line and wall clock (UTC) time.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	public long getTime(IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcTimecode;
		return dvrTime;
	}

	private final byte[] nameBytes()
	{
		return name == null ? new byte[0] : name.getBytes();
	}

	public int getSerializeSize()
	{
		// Example: the name "ab" gives 1 + 24 + 4 + 2 = 31 bytes; with no name the size is 29.
		return 1 + 8 + 8 + 8 + 4 + nameBytes().length;
	}

	public int serialize(byte[] buffer, int offset)
	{
		byte[] nb = nameBytes();
		// The buffer needs getSerializeSize bytes free from offset, or a put throws
		// BufferOverflowException; values are written big-endian.
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
		bb.put((byte)1);
		bb.putLong(dvrTime);
		bb.putLong(packetTimecode);
		bb.putLong(utcTimecode);
		bb.putInt(nb.length);
		bb.put(nb);
		// The wrapped buffer starts at position offset, so this difference is the number of bytes
		// written.
		return bb.position() - offset;
	}

	public void deserialize(byte[] buffer, int offset, int length)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
		bb.get();
		dvrTime = bb.getLong();
		packetTimecode = bb.getLong();
		utcTimecode = bb.getLong();
		// If there are too few bytes left for the length, or the length exceeds what remains, the
		// current name is kept unchanged.
		int len = bb.remaining() >= 4 ? bb.getInt() : 0;
		if (len > 0 && len <= bb.remaining())
		{
			byte[] nb = new byte[len];
			bb.get(nb);
			name = new String(nb);
		}
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + dvrTime + " packetTimecode:" + packetTimecode + " utcTimecode:" + utcTimecode + (name == null ? "" : " name:" + name) + "}";
	}
}
