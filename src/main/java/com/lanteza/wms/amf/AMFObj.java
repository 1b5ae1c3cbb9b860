/*
 * Keeps header state for a stream across messages and collects one message's bytes as copied
 * chunks. The byte count is compared against the declared size to tell when the message is
 * complete. addChunk does not move byteContainerLevel, so incByteContainerLevel must be called
 * alongside it for isByteContainerFull to see the bytes. The chunk list must be taken through
 * getChunks before clearByteContainer, which swaps in a new list. The absolute timecode is a
 * running long that can be set outright, advanced by a delta, or rebuilt from a 24-bit value.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the header values of the message in transit and its chunks.
 */
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean lastSentAbsTimecode = false;
	private boolean longTimecode = false;
	private boolean isNew = true;
	/**
	 * Bytes counted so far for the current message; isByteContainerFull compares it with size.
	 */
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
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

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24 bit absolute timecode: the bits above are kept, and carried when the low part wrapped
	public void setAbsTimecodeShort(long shortTimecode)
	{
		long high = absTimecode & ~0x00FFFFFFL;
		long low = absTimecode & 0x00FFFFFFL;
		shortTimecode &= 0x00FFFFFFL;
		// A large backward step in the low 24 bits is taken as a wrap. For example, absTimecode
		// 0x01FFFFF0 and a short value 0x10 give low 0xFFFFF0 - 0x10 = 0xFFFFE0 > 0x800000, so
		// high becomes 0x02000000 and the result is 0x02000010. A small backward step keeps the
		// high bits.
		if (low - shortTimecode > 0x00800000L)
			high += 0x01000000L;
		absTimecode = high | shortTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		// A plain add with no 24-bit masking, unlike setAbsTimecodeShort.
		absTimecode += delta;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// the bytes are copied: the read buffer they come from is reused
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		// Each stored chunk starts at offset 0 of its own array.
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0, an empty container already counts as full.
		return byteContainerLevel >= size;
	}

	// the finished message keeps its chunk list
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// When no chunks were added, the existing list is kept and no new one is allocated.
		if (!chunks.isEmpty())
			chunks = new ArrayList<AMFObjChunk>();
	}

	@Override
	public String toString()
	{
		return "[" + id + "] type:" + type + " src:" + src + " size:" + size + " tc:" + timecode + " abs:" + absTimecode + " level:" + byteContainerLevel;
	}
}
