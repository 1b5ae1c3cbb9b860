package com.lanteza.wms.mediareader.h264.atom;

/**
 * What the track fragment header (tfhd) of one track in a movie fragment sets, and where that
 * track's samples of the fragment begin.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	/**
	 * 1-based as in tfhd; 1 is used when the box gives none.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;

	// the track's sample index of the fragment's first sample and the samples its runs added
	public long startSampleOffset = 0;
	/**
	 * startSampleOffset plus this is the track's first sample past this fragment.
	 */
	public int trunSampleOffset = 0;

	// the runs gave no file offset: their data lies at the start of the following mdat
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
