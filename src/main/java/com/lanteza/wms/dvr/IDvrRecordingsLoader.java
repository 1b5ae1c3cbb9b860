/*
 * Contract for loading the archived recordings of the stream manager passed to init.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrManager);
	public void loadArchivedRecordings();
}
