package com.lanteza.wms.mediawriter.h264.util;

/**
 * The composition time offsets (ctts) of a track being written: rows of sample count and offset.
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;

	private long offset = 0;
	private long sampleCount = 0;
	private boolean allZero = true;

	public QTWriterContextTrackCTTS(QTWriterContextTrack parent)
	{
		super(parent, ROWSPERBLOCK, BYTESPERROW);
	}

	private void writeRow()
	{
		int pos = currRow * bytesPerRow;
		for (int i = 0; i < 4; i++)
		{
			// Each row is big-endian: 4 bytes sample count, then 4 bytes offset; only the low 32
			// bits of each long are kept. Count 3 with offset 1001 gives 00 00 00 03 00 00 03 E9.
			block[pos + i] = (byte)(sampleCount >> (8 * (3 - i)));
			block[pos + 4 + i] = (byte)(offset >> (8 * (3 - i)));
		}
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, getClass().getSimpleName(), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	/**
	 * Adds the composition offset of the next sample.
	 */
	public void addOffset(long sampleOffset)
	{
		allZero &= sampleOffset == 0;
		// Run-length: samples with the same offset extend the pending row. Offsets 0, 0, 2 write
		// row (2, 0) and leave (1, 2) pending.
		if (sampleCount > 0 && sampleOffset == offset)
		{
			sampleCount++;
			return;
		}
		if (sampleCount > 0)
			writeRow();
		offset = sampleOffset;
		sampleCount = 1;
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	/**
	 * Writes the pending row.
	 */
	@Override
	public void flush()
	{
		if (sampleCount > 0)
			writeRow();
		// Without the pending row written first, the last run would be lost.
		sampleCount = 0;
	}
}
