/*
 * Keeps the top-level state of a QuickTime/MP4 media file: its moov atom, a fragmented flag, and
 * sample data for each fragmented track, keyed by track ID. While fragments are read, callers fill
 * that data through getFragmentTrakData. A later call to flush turns each track's collected table
 * bytes into fast buffers and installs them on that track's sample table atom. The moov atom must
 * be set before flush or the protection accessors are called, because they call it directly.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.HashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom {

	private QTAtommoov					moovAtom = null;
	private boolean						fragmented = false;
	/**
	 * Entries are created on first request and kept, so every lookup for one ID returns the same
	 * object.
	 */
	private Map<Integer, QTFragmentTrakData>	fragmentTrakDataMap = new HashMap<Integer, QTFragmentTrakData>();
			
	public QTMediaContainer(String name, long pos, long size, long rawSize) {
		super(name, pos, size, rawSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov atom)
	{
		moovAtom = atom;
	}
	
	public boolean isFragmented()
	{
		return fragmented;
	}
	
	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}
	
	/**
	 * Never returns null: an unseen ID gets a new QTFragmentTrakData, which is stored for later
	 * calls.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakID)
	{
		Integer trakIDObj = new Integer(trakID);
		QTFragmentTrakData fragmentTrakData = fragmentTrakDataMap.get(trakIDObj);
		if(fragmentTrakData == null)
		{
			fragmentTrakData = new QTFragmentTrakData(trakID);
			fragmentTrakDataMap.put(trakIDObj, fragmentTrakData);
		}
		return fragmentTrakData;
	}
	
	public boolean isPlayReadyProtected()
	{
		return moovAtom.getPlayReadyInfo() != null;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return moovAtom.getPlayReadyInfo();
	}
	
	public void flush()
	{
		if(fragmentTrakDataMap.size() > 0)
		{
			// Only the first video track receives a sync sample table; other tracks keep whatever
			// sync table they already had.
			QTAtomtrak videoTrak = moovAtom.getVideoTrack(0);
			for(Integer trakIDObj : fragmentTrakDataMap.keySet())
			{
				int trakID = trakIDObj.intValue();
				QTFragmentTrakData fragmentTrakData = fragmentTrakDataMap.get(trakIDObj);				
				fragmentTrakData.flush();
				// Track IDs are taken as 1-based, so ID 1 maps to trak index 0. A missing trak or
				// child atom skips the track, but only after its data was flushed.
				QTAtomtrak trak = moovAtom.getTrak(trakID - 1);
				if(trak == null) continue;
				QTAtommdia mediaAtom = trak.getMdiaAtom();
				if(mediaAtom == null) continue;
				QTAtomminf minfAtom = mediaAtom.getMinfAtom();
				if(minfAtom == null) continue;
				QTAtomstbl stblAtom = minfAtom.getStblAtom();
				if(stblAtom == null) continue;
				IFastIntBuffer intBuffer = null;
				byte[] sttsBytes = fragmentTrakData.getSTTSBytes();
				if(sttsBytes != null)
				{
					// Time-to-sample entries span 8 bytes, with a data size of 8 / 2 = 4.
					int entrySize = 8;
					intBuffer = new FastIntDirect();
					intBuffer.setEntrySize(entrySize);
					intBuffer.setDataSize(entrySize / 2);
					intBuffer.setData(sttsBytes);
					stblAtom.setTimeToSample(intBuffer);
				}
				IFastLongBuffer longBuffer = null;
				byte[] stssBytes = fragmentTrakData.getSTSSBytes();
				if(trak.equals(videoTrak) && stssBytes != null)
				{
					int entrySize = 4;
					longBuffer = new FastLongDirect();
					longBuffer.setEntrySize(entrySize);
					longBuffer.setDataSize(entrySize);
					longBuffer.setData(stssBytes);
					stblAtom.setSyncSamples(longBuffer);
				}
				byte[] stscBytes = fragmentTrakData.getSTSCBytes();
				if(stscBytes != null)
				{
					// Sample-to-chunk entries span 12 bytes, giving 12 / 3 = 4 per field.
					int entrySize = 12;
					intBuffer = new FastIntDirect();
					intBuffer.setEntrySize(entrySize);
					intBuffer.setDataSize(entrySize / 3);
					intBuffer.setData(stscBytes);
					stblAtom.setSampleToChunk(intBuffer);
				}
				byte[] stszBytes = fragmentTrakData.getSTSZBytes();
				if(stszBytes != null)
				{
					int entrySize = 4;
					intBuffer = new FastIntDirect();
					intBuffer.setEntrySize(entrySize);
					intBuffer.setDataSize(entrySize);
					intBuffer.setData(stszBytes);
					stblAtom.setSampleSizes(intBuffer);
				}
				byte[] stcoBytes = fragmentTrakData.getSTCOBytes();
				if(stcoBytes != null)
				{
					int entrySize = 8;
					longBuffer = new FastLongDirect();
					longBuffer.setEntrySize(entrySize);
					longBuffer.setDataSize(entrySize);
					longBuffer.setData(stcoBytes);
					stblAtom.setChunkOffsets(longBuffer);
				}
				// Composition offsets are installed only when the track data reports them and
				// bytes exist.
				if(fragmentTrakData.isCTTS())
				{
					byte[] cttsBytes = fragmentTrakData.getCTTSBytes();
					if(cttsBytes != null)
					{
						intBuffer = new FastIntDirect();
						intBuffer.setData(cttsBytes);
						intBuffer.setEntrySize(8);
						intBuffer.setDataSize(4);
						stblAtom.setCttsValues(intBuffer);
					}
				}
			}
		}
	}
}
