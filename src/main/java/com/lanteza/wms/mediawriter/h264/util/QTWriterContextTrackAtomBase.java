package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A sample table of a track being written, kept in blocks of rowsPerBlock rows: the filling
 * block in memory, full blocks in the writer's temporary file (or in memory without one), and
 * blocks of a file being appended to as references into the temporary file (insertBlock).
 */
public abstract class QTWriterContextTrackAtomBase
{
	/**
	 * The filling block holds rowsPerBlock * bytesPerRow bytes; currRow is how many of its rows
	 * are filled.
	 */
	protected QTWriterContextTrack parent = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	/**
	 * These are only stored and read back here; nothing in this class changes them on its own.
	 */
	protected int appendCount = 0;
	protected int appendBlockCount = 0;

	// each entry a byte[] held in memory or a QTWriterTmpItem in the temporary file
	private List<Object> blocks = new ArrayList<Object>();

	public QTWriterContextTrackAtomBase(QTWriterContextTrack parent, int rowsPerBlock, int bytesPerRow)
	{
		this.parent = parent;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, ctts uses 4096 rows of 8 bytes, so a 32768-byte block.
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	/**
	 * Stores the first size bytes of a full block: at the end of the temporary file when the
	 * writer has one, else as a copy in memory.
	 */
	protected void flushBlock(byte[] blockData, String typeStr, int size)
	{
		RandomAccessFile tmpOut = parent.getContext().getTmpOut();
		if (tmpOut != null)
		{
			try
			{
				// Writes at the current end of the file, so each item records where its bytes
				// went.
				long offset = tmpOut.length();
				tmpOut.seek(offset);
				tmpOut.write(blockData, 0, size);
				blocks.add(new QTWriterTmpItem(typeStr, offset, size));
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.flushBlock["+parent.getContext().getOutPath()+"]: "+e.toString());
			}
		}
		byte[] copy = new byte[size];
		System.arraycopy(blockData, 0, copy, 0, size);
		blocks.add(copy);
	}

	/**
	 * Stores the rows of the filling block.
	 */
	public void flush()
	{
		if (currRow > 0)
		{
			// Only the filled rows are stored, so the last block can be shorter than a full one.
			flushBlock(block, getClass().getSimpleName(), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	/**
	 * Puts a block of size bytes at offset in the temporary file at the given block index.
	 */
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		// Later blocks move up one index; index must be 0 to the stored count, else List.add
		// throws IndexOutOfBoundsException.
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	public int getBlockCount()
	{
		// A filling block with rows counts as one more block.
		return blocks.size() + ((currRow > 0) ? 1 : 0);
	}

	/**
	 * The bytes of a block (the last one may be the filling block); null if it cannot be read.
	 */
	public byte[] getBlock(int index)
	{
		// An index equal to the stored count means the filling block; it is copied so rows added
		// later don't change the result.
		if (index == blocks.size() && currRow > 0)
		{
			byte[] data = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, data, 0, data.length);
			return data;
		}
		if (index < 0 || index >= blocks.size())
			return null;

		Object entry = blocks.get(index);
		if (entry instanceof byte[])
			return (byte[])entry;

		QTWriterTmpItem item = (QTWriterTmpItem)entry;
		RandomAccessFile tmpOut = parent.getContext().getTmpOut();
		if (tmpOut == null)
			return null;
		try
		{
			byte[] data = new byte[item.getSize()];
			// Moving the file pointer here is harmless because flushBlock seeks to the end before
			// every write.
			tmpOut.seek(item.getOffset());
			tmpOut.readFully(data);
			return data;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("QTWriterContextTrackAtomBase.getBlock["+parent.getContext().getOutPath()+"]: "+e.toString());
		}
		return null;
	}

	/**
	 * The rows added while writing (the rows of an appended file not counted).
	 */
	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
