package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof) box: its file offset and the track fragment headers of its tracks.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * A LinkedHashMap keeps the tracks in the order their traf boxes came, which is the order
	 * setMdatFileOffset lays them out in the mdat.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	/**
	 * The file offset of the moof payload (just past its header).
	 */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates the entry on first use, so asking for a track also registers it.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Gives the tracks whose runs named no file offset their chunk offset in the mdat that holds
	 * the fragment's data: the tracks' samples follow each other in track fragment order.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer qtMovie)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			QTFragmentTrakData trakData = qtMovie.getFragmentTrakData(data.trakId);
			// The size is added even when the runs gave their own offset, so later tracks still
			// start past this one's bytes. For example, with the mdat data at 1000 and track 1
			// holding 500 bytes, track 2 gets 1500.
			long size = trakData.getSampleSizeSum(data.startSampleOffset, data.trunSampleOffset);
			if (data.doFileoffset)
			{
				trakData.addChunkFileOffset(offset);
				// Cleared so that a second call does not add the same chunk offset again.
				data.doFileoffset = false;
			}
			offset += size;
		}
	}
}
