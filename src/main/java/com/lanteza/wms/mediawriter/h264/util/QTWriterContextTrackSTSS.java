/*
 * Collects sync sample numbers, one 4-byte row each. A full block of 4096 rows is passed to
 * flushBlock and refilled from row 0.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack parent)
	{
		super(parent, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addSyncSample(long sample)
	{
		BufferUtils.longToByteArray(sample, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.toString(106+75, ""), currRow*bytesPerRow);
			currRow=0;
		}
	}

}
