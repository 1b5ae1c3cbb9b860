/*
 * Adds a duration and an index range to a time-map record. create copies the record's dvrTime,
 * packet and UTC timecodes and name; duration and the indexes stay 0 for the caller to set. A null
 * record leaves every field at its default.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A run of consecutive chunks (entry indexes startIndex..endIndex) recorded under one time mapping.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long duration = 0;
	public long startIndex = 0;
	public long endIndex = 0;

	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		if (record != null)
		{
			span.dvrTime = record.dvrTime;
			span.packetTimecode = record.packetTimecode;
			span.utcTimecode = record.utcTimecode;
			span.name = record.name;
		}
		return span;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpan{" + super.toString() + " duration:" + duration + " indexes:" + startIndex + "-" + endIndex + "}";
	}
}
