package com.lanteza.wms.parsers.atom;

/**
 * One sample of a track run (trun) box.
 */
public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	public int flags = 0;
	/**
	 * Unsigned for version 0 boxes, signed for version 1. Fields without their flag stay 0.
	 */
	public long ctts = 0;
}
