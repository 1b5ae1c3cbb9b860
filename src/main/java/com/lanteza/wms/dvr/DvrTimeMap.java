/*
 * A DvrChannelManifest whose entries carry TimeMapRecords that link DVR time, packet timecode and
 * UTC timecode, used to convert a time between these scales. Each conversion finds the governing
 * record, meaning the last one at or before the time, and adds the offset from it, so x maps to
 * record.other + (x - record.this). The list methods copy the matching entries while holding this
 * object's monitor, but the conversion lookups do not synchronize. A conversion returns -1 when
 * the lookup yields no record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

public class DvrTimeMap extends DvrChannelManifest
  implements IDvrTimeMap
{
  private static final Class<DvrTimeMap> loggerClass = DvrTimeMap.class;

  public DvrTimeMap()
  {
    super(998, false, 1, 0);
  }

  /**
   * Entries come out in the order of the recorded index map, and only time-map entries are kept.
   * If an exception occurs, it is logged and the records gathered so far are returned.
   */
  public List<TimeMapRecord> getTimeMap()
  {
    ArrayList timeMap = new ArrayList();
    synchronized (this)
    {
      try
      {
        Collection<? extends DvrManifestEntry> collection = getRecordedIndexMap().values();

        for (DvrManifestEntry frame : collection)
        {
          if ((frame instanceof DvrManifestTimeMapEntry))
          {
            TimeMapRecord record = ((DvrManifestTimeMapEntry)frame).getTimeMapping();

            timeMap.add(record);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(38 - -56, ""), new Object[] { FileChunk.toString(127 - 7, ""), this.contextStr, Integer.valueOf(this.type), ex.getMessage() }), ex);
        ex.printStackTrace();
      }
    }
    return timeMap;
  }

  public List<DvrManifestTimeMapEntry> getTimeMapEntries()
  {
    ArrayList timeMap = new ArrayList();
    synchronized (this)
    {
      try
      {
        Collection<? extends DvrManifestEntry> collection = getRecordedIndexMap().values();

        for (DvrManifestEntry frame : collection)
        {
          if ((frame instanceof DvrManifestTimeMapEntry))
          {
            timeMap.add((DvrManifestTimeMapEntry)frame);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 43 + 39), new Object[] { Base64.equals("", 29 * 49), this.contextStr, ex.getMessage() }), ex);
        ex.printStackTrace();
      }
    }
    return timeMap;
  }

  /**
   * Only entries from startingByTime onward are considered, with the start flagged inclusive.
   */
  public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startingByTime)
  {
    ArrayList timeMap = new ArrayList();
    synchronized (this)
    {
      try
      {
        SortedMap<?, ? extends DvrManifestEntry> frames = getRecordedTimeMapTail(startingByTime, true);

        for (DvrManifestEntry frame : frames.values())
        {
          if ((frame instanceof DvrManifestTimeMapEntry)) {
            timeMap.add((DvrManifestTimeMapEntry)frame);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", -2 - 38), new Object[] { Base64.equals("", 44 - 40), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startingByTime), ex.getMessage() }), ex);
        ex.printStackTrace();
      }
    }
    return timeMap;
  }

  /**
   * The start is flagged inclusive and the end exclusive, so an entry exactly at toTime is left
   * out.
   */
  public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startingByTime, long toTime)
  {
    ArrayList timeMap = new ArrayList();
    synchronized (this)
    {
      try
      {
        SortedMap<?, ? extends DvrManifestEntry> frames = getRecordedTimeSubMap(startingByTime, true, toTime, false);

        for (DvrManifestEntry frame : frames.values())
        {
          if ((frame instanceof DvrManifestTimeMapEntry)) {
            timeMap.add((DvrManifestTimeMapEntry)frame);
          }
        }
      }
      catch (Exception ex)
      {
        WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals("", 901 / 154), new Object[] { FileChunk.toString(47 * 13, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startingByTime), Long.valueOf(toTime), ex.getMessage() }), ex);
        ex.printStackTrace();
      }
    }
    return timeMap;
  }

  /**
   * Example: with a record of utc 1,000,000 and dvr 5,000, a utc of 1,000,250 gives a delta of 250
   * and a DVR time of 5,250. Both scales are assumed to share one unit, since the delta is added
   * unchanged.
   */
  public long utcToDvr(long utcTimecode)
  {
    long dvrTime = -1L;
    TimeMapRecord tmr = getTimeMappingByUtc(utcTimecode);
    if (tmr != null)
    {
      long delta = utcTimecode - tmr.utcTimecode;
      dvrTime = tmr.dvrTime + delta;
    }
    return dvrTime;
  }

  public long toDvr(long time, IDvrConstants.DvrTimeScale scale)
  {
    if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
      return utcToDvr(time);
    if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
      return ptToDvr(time);
    }
    // DVR_TIME, and any other scale, returns the time unchanged.
    return time;
  }

  public long ptToDvr(long packetTime)
  {
    long dvrTime = -1L;
    TimeMapRecord tmr = getTimeMappingByPacketTime(packetTime);
    if (tmr != null)
    {
      long delta = packetTime - tmr.packetTimecode;
      dvrTime = tmr.dvrTime + delta;
    }
    return dvrTime;
  }

  /**
   * The reverse of utcToDvr. With the same record, a DVR time of 5,100 maps to utc 1,000,100.
   */
  public long dvrToUtc(long dvrTime)
  {
    long utcTimecode = -1L;
    TimeMapRecord tmr = getTimeMappingByDvrTime(dvrTime);
    if (tmr != null)
    {
      long delta = dvrTime - tmr.dvrTime;
      utcTimecode = tmr.utcTimecode + delta;
    }
    return utcTimecode;
  }

  /**
   * For the packet and UTC scales, any time at or after the first record's value counts, however
   * far it lies past the last record.
   */
  public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale)
  {
    return getTimeMapping(time, scale) != null;
  }

  public long dvrToPt(long dvrTime)
  {
    long packetTimecode = -1L;
    TimeMapRecord tmr = getTimeMappingByDvrTime(dvrTime);
    if (tmr != null)
    {
      long delta = dvrTime - tmr.dvrTime;
      packetTimecode = tmr.packetTimecode + delta;
    }
    return packetTimecode;
  }

  /**
   * The entry found is cast to a time-map entry, so this relies on recorded entries of that type.
   */
  protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
  {
    DvrManifestEntry entry = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);

    return ((DvrManifestTimeMapEntry)entry).getTimeMapping();
  }

  protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale scale)
  {
    if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
      return getTimeMappingByDvrTime(time);
    if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
      return getTimeMappingByPacketTime(time);
    if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
      return getTimeMappingByUtc(time);
    // An unrecognised scale gives null, so containsTime returns false for it.
    return null;
  }

  /**
   * A linear scan that stops at the first record beyond packetTime, which relies on entries being
   * ordered by ascending packet timecode. Example: with records at 0, 1000 and 2000, a packetTime
   * of 1500 returns the record at 1000, while -5 returns null.
   */
  protected TimeMapRecord getTimeMappingByPacketTime(long packetTime)
  {
    TimeMapRecord lastTimeMap = null;

    for (DvrManifestEntry entry : getRecordedEntries())
    {
      if ((entry instanceof DvrManifestTimeMapEntry))
      {
        DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)entry;
        TimeMapRecord record = timeMapEntry.getTimeMapping();
        if (record.getPacketTimecode() > packetTime) {
          break;
        }
        lastTimeMap = record;
      }
    }

    return lastTimeMap;
  }

  /**
   * Works the same way as the packet-time scan, but compares UTC timecodes and relies on them
   * ascending in entry order.
   */
  protected TimeMapRecord getTimeMappingByUtc(long utcTime)
  {
    TimeMapRecord lastTimeMap = null;

    for (DvrManifestEntry entry : getRecordedEntries())
    {
      if ((entry instanceof DvrManifestTimeMapEntry))
      {
        DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)entry;
        TimeMapRecord record = timeMapEntry.getTimeMapping();
        if (record.getUtcTimecode() > utcTime) {
          break;
        }
        lastTimeMap = record;
      }
    }

    return lastTimeMap;
  }
}
