/*
 * Live record stream that sets recordDataPackets true before init reads it.
 */
package com.lanteza.wms.stream.live;

public class MediaStreamLiveRecordWithData extends MediaStreamLiveRecord
{
	public MediaStreamLiveRecordWithData()
	{
		recordDataPackets = true;
	}
}
