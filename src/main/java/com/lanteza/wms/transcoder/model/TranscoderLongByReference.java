package com.lanteza.wms.transcoder.model;

/**
 * A long the native transcoder hands back through an argument.
 */
public class TranscoderLongByReference
{
	/**
	 * Filled in by the native call it is passed to, and 0 until then.
	 */
	public long value = 0;
}
