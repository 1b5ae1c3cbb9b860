package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of every entry the server logs, with its logging fields.
 */
public interface ILogNotify
{
	/**
	 * Called once for each logged entry, with the level and the fields it was logged with.
	 */
	public void onLog(Level level, String message, IMediaStream stream, String category, String comment, int status, String value);
}
