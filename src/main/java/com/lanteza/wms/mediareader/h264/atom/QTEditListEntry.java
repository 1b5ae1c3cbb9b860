package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of an edit list (elst) box.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	/**
	 * 1.0, normal speed, when an entry sets no rate.
	 */
	public double mediaRate = 1.0;
}
