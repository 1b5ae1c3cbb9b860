/*
 * Time map channel that keeps TimeMapRecord lists and entries and converts times between the DVR,
 * packet and UTC scales. toDvr takes the scale as an argument, which is what DvrTimeScaleUtils
 * uses to rewrite request bounds.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Converts between the DVR, packet and UTC time lines of a stream store.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startingByTime);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startingByTime, long toTime);
	public long utcToDvr(long utcTimecode);
	public long ptToDvr(long packetTime);
	public long dvrToUtc(long dvrTime);
	public long dvrToPt(long dvrTime);
	public long toDvr(long time, IDvrConstants.DvrTimeScale scale);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale);
}
