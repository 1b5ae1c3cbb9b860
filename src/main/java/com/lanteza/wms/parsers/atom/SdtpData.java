package com.lanteza.wms.parsers.atom;

/**
 * A sample dependency type (sdtp) box: one flags byte per sample.
 */
public class SdtpData
{
	/**
	 * The bytes after version and flags; their count is the payload length less 4.
	 */
	public byte[] data = null;
}
