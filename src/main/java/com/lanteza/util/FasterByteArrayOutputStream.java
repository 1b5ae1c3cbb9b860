/*
 * Collects written bytes as a list of ByteBuffer blocks rather than one growing array. Small
 * writes fill a blockSize array, and closeCurrent wraps the filled part as a block before a block
 * is added another way, a control mark is set or blocks are read, so blocks stay in write order.
 * Control marks split the list into before and after parts, the getters hand out duplicates, and
 * encrypt passes each stored block to the handler.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference, IFasterByteArrayWriteControl, IFasterByteArrayDynamicStreaming
{
	private int blockSize = 8192;
	private List<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
	private byte[] current = null;
	private int currentStart = 0;
	private int currentPos = 0;
	private int size = 0;
	private int firstControlBlock = -1;
	private int lastControlBlock = -1;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	// the bytes of the block being filled become a buffer of their own
	private void closeCurrent()
	{
		if (current != null && currentPos > currentStart)
		{
			blocks.add(ByteBuffer.wrap(current, currentStart, currentPos - currentStart));
			// The rest of the same array keeps filling after this, so one array can back several
			// blocks and only bytes past currentStart are wrapped next time.
			currentStart = currentPos;
		}
	}

	@Override
	public void write(int b)
	{
		if (current == null || currentPos >= current.length)
		{
			closeCurrent();
			current = new byte[blockSize];
			currentStart = 0;
			currentPos = 0;
		}
		current[currentPos++] = (byte)b;
		size++;
	}

	@Override
	public void write(byte[] data, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || currentPos >= current.length)
			{
				closeCurrent();
				current = new byte[Math.max(blockSize, 1)];
				currentStart = 0;
				currentPos = 0;
			}
			int count = Math.min(len, current.length - currentPos);
			System.arraycopy(data, offset, current, currentPos, count);
			currentPos += count;
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] data, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(data, offset, len);
			return;
		}
		closeCurrent();
		blocks.add(ByteBuffer.wrap(data, offset, len));
		size += len;
	}

	public void writeControl(int src, boolean isStart, int controlType, Object data)
	{
		closeCurrent();
		// Only the first start mark is kept; each end mark replaces the one before.
		if (isStart && firstControlBlock < 0)
			firstControlBlock = blocks.size();
		if (!isStart)
			lastControlBlock = blocks.size();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		closeCurrent();
		return duplicates(0, firstControlBlock < 0 ? blocks.size() : firstControlBlock);
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		closeCurrent();
		// With no end mark the after list is empty, while with no start mark the before list holds
		// every block.
		return duplicates(lastControlBlock < 0 ? blocks.size() : lastControlBlock, blocks.size());
	}

	private List<ByteBuffer> duplicates(int from, int to)
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (int i = from; i < to; i++)
			ret.add(blocks.get(i).duplicate());
		return ret;
	}

	@Override
	public int size()
	{
		return size;
	}

	@Override
	public void reset()
	{
		blocks.clear();
		current = null;
		currentStart = 0;
		currentPos = 0;
		size = 0;
		firstControlBlock = -1;
		lastControlBlock = -1;
	}

	@Override
	public List<ByteBuffer> getBuffers()
	{
		closeCurrent();
		return duplicates(0, blocks.size());
	}

	@Override
	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (ByteBuffer block : getBuffers())
		{
			int len = block.remaining();
			block.get(ret, pos, len);
			pos += len;
		}
		return ret;
	}

	@Override
	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	@Override
	public void encrypt(IRTMPEncrypt handler, boolean skipFirst)
	{
		closeCurrent();
		boolean skip = skipFirst;
		for (ByteBuffer block : blocks)
		{
			int offset = block.arrayOffset() + block.position();
			int len = block.remaining();
			if (skip && len > 0)
			{
				// Only the first byte of the first non-empty block is skipped.
				offset++;
				len--;
				skip = false;
			}
			if (len > 0)
				handler.encrypt(block.array(), offset, len);
		}
	}
}
