/*
 * Collects a message payload in a growable array. size is the declared length and dataLen the
 * bytes filled so far; their difference drives getMissing and isComplete. Bytes arrive in sequence
 * through addData, or at given positions through addDataEx. Both grow the array through allocate
 * and raise size when filled past it. setData and setDataBuffer replace the payload whole and
 * reset size to its length.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (audio 8, video 9, data 18/15) with its timecodes and payload.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	/**
	 * addDataEx sets dataLen to the end of its furthest write, so any gap below that point still
	 * counts as filled.
	 */
	private int dataLen = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	private void allocate(int minSize)
	{
		if (data == null || data.length < minSize)
		{
			// The array grows to at least the declared size: with size 0, adding 10 bytes
			// allocates 10; with size 100, it allocates 100. Only the first dataLen bytes are
			// carried over.
			byte[] newData = new byte[Math.max(size, minSize)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
	}

	// appends bytes after the ones already held
	// returns the bytes still missing from the packet
	public int addData(byte[] buf, int offset, int len)
	{
		allocate(dataLen + len);
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		// Overfilling raises size to match, so getMissing is 0 rather than negative right after
		// such an addData.
		if (dataLen > size)
			size = dataLen;
		return getMissing();
	}

	public void addData(byte[] buf)
	{
		addData(buf, 0, buf.length);
	}

	// places bytes at a given position of the payload
	public void addDataEx(byte[] buf, int srcOffset, int dstOffset, int len)
	{
		allocate(dstOffset + len);
		System.arraycopy(buf, srcOffset, data, dstOffset, len);
		// For example, with dataLen 10, writing 4 bytes at offset 20 makes dataLen 24, and bytes
		// 10..19 count as filled though never written.
		if (dstOffset + len > dataLen)
			dataLen = dstOffset + len;
		if (dataLen > size)
			size = dataLen;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		// Both dataLen and size become the array length, so the packet reads as complete; a null
		// array gives size 0.
		this.dataLen = data == null ? 0 : data.length;
		this.size = dataLen;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		// The buffer wraps the packet's own array and is limited to size bytes, so writes through
		// it change the packet.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate leaves the caller's buffer position unmoved; the bytes from position to limit
		// are copied.
		buffer.duplicate().get(bytes);
		setData(bytes);
	}

	public void setDataBuffer(byte[] data)
	{
		setData(data);
	}

	// bytes still to come before the payload is complete
	public int getMissing()
	{
		return size - dataLen;
	}

	public boolean isComplete()
	{
		return dataLen >= size;
	}

	public int getFirstByte()
	{
		// Returns -1 when there is no byte, otherwise 0..255.
		if (data == null || size < 1)
			return -1;
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		if (data == null || size < 2)
			return -1;
		return data[1] & 0xFF;
	}

	public void truncatePacket(int newSize)
	{
		// This only shrinks; a larger newSize is ignored, and the array keeps its length.
		if (newSize < size)
		{
			size = newSize;
			if (dataLen > size)
				dataLen = size;
		}
	}

	@Override
	public AMFPacket clone()
	{
		// The filled bytes are copied into a fresh array, so the clone shares no storage with this
		// packet.
		AMFPacket packet = new AMFPacket(type, src, size);
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		if (data != null)
			packet.addData(data, 0, Math.min(dataLen, data.length));
		// size is assigned again after addData, which raises it when the copied bytes exceed it,
		// so the clone keeps this packet's size.
		packet.size = size;
		return packet;
	}

	@Override
	public String toString()
	{
		return "type:" + type + " src:" + src + " size:" + size + " tc:" + timecode + " abs:" + absTimecode + " seq:" + seq;
	}
}
