/*
 * Declares setters for a client and a stream IOPerformanceCounter tracker.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
