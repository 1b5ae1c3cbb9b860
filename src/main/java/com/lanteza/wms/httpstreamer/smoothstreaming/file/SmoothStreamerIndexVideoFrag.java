package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A video fragment of a file: it starts at a key frame.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		// sample must be a key frame, or the fragment cannot be decoded on its own.
		super(timecode, sample);
	}
}
