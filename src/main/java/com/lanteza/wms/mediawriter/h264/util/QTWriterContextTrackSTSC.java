/*
 * Records sample-to-chunk rows of three 4-byte values: the first chunk, the samples per chunk and
 * a description index. A full block of 4096 rows (49152 bytes) is passed to flushBlock and
 * refilled from row 0. The append fields are plain state kept for other code.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";
	
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack parent)
	{
		super(parent, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Each argument is written as 4 bytes at row offsets 0, 4 and 8, so values above 4 bytes do
	 * not fit.
	 */
	public void addChunk(long firstChunk, long samplePerChunk, long description)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(samplePerChunk, block, currRow*bytesPerRow+4, 4);
		BufferUtils.longToByteArray(description, block, currRow*bytesPerRow+8, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.toString(15*17, ""), currRow*bytesPerRow);
			currRow=0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
	
}
