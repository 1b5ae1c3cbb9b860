/*
 * Callbacks for a store's recording life cycle, plus timeReset, which carries the timecode,
 * sequence and TimeMapRecord of a time line change.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore streamStore);
	public void recordingPaused(IDvrStreamStore streamStore);
	public void recordingResumed(IDvrStreamStore streamStore);
	public void recordingReset(IDvrStreamStore streamStore);
	public void recordingStopped(IDvrStreamStore streamStore);
	public void timeReset(IDvrStreamStore streamStore, long timecode, long sequence, TimeMapRecord record);
}
