package com.lanteza.wms.transcoder.model;

/**
 * A log line of the native transcoder: its level (0 debug, 1 info, 2 warn, 3 error), the native
 * object it came from (a key of the session's log context map) and its text.
 */
public class TranscoderLogStatement
{
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;

	/**
	 * Statements start at info level. doNativeLogging also logs any level outside 0 to 3 as info.
	 */
	public int level = LEVEL_INFO;
	public String context = null;
	public String message = null;
}
