package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the fragment writer keeps while it writes nested boxes: where each open box's content starts.
 */
public class SmoothStreamingFragmentWriterContext
{
	/**
	 * A stack: pop returns the most recent push, so the writer must close nested boxes innermost
	 * first.
	 */
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(Integer.valueOf(startLoc));
	}

	public int popStartLoc()
	{
		if (startLocs.isEmpty())
			throw new IllegalStateException("no open box");
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
