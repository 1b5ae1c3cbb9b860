/*
 * Index entry contract: a checksum, a last-access time that touch updates, and a copy made by
 * clone.
 */
package com.lanteza.wms.stream;

public interface IMediaIndexItem
{
	public String getChecksum();
	public long getLastAccessed();
	public void touch();
	public IMediaIndexItem clone();
}
