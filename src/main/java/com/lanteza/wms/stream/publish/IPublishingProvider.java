package com.lanteza.wms.stream.publish;

/**
 * A source a Stream publishes from: a file (through a media reader) or a live stream. play hands
 * what is due by now to the publisher and tells whether the source goes on.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int direction);
	public void close();
	public long getDuration();
	public void setDuration(long durationMS);
	public void setRealTimeStartTime(long streamStartTime);
}
