package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * An audio fragment of a file: it starts at an audio sample.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		// sample is the first audio sample of this fragment.
		super(timecode, sample);
	}
}
