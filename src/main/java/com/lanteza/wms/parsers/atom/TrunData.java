package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * A track run (trun) box: its flags, data offset and samples.
 */
public class TrunData
{
	/**
	 * The 24 bit trun flags. dataOffset and firstSampleFlags stay 0 when absent or truncated.
	 */
	public int flags = 0;
	public int dataOffset = 0;
	public int firstSampleFlags = 0;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
}
