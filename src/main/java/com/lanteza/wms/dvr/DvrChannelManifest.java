/*
 * Keeps the DVR manifest entries for one channel in two maps, one keyed by entry index and one
 * keyed by start timecode, and answers recorded and live queries over them. Entries come in
 * through addToManifest, which writes both maps and moves dvrTime to the added entry's stop
 * timecode; removeEntry is the one place that deletes from both maps together. Recorded queries
 * see every stored entry. Live queries start at liveStartIndex or minStartTime, which purge
 * advances, and hide the newest shortenCount entries when supportsPlaylistShorter is set. Most
 * query helpers copy matching entries into new maps or lists under the instance lock, and
 * serialize and deserialize use one fixed field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * All mutable state is guarded by the instance monitor, and helpers lock again while a caller
 * already holds it, which relies on Java monitors being reentrant.
 */
public class DvrChannelManifest implements IDvrChannelManifest {
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;

	/**
	 * How many entries purge keeps below the new live start: purge only removes indices up to
	 * liveStartIndex - playlistWindow - 1.
	 */
	private int playlistWindow = 10;
	/**
	 * How many of the newest entries live queries leave out, and how far getLastLiveEntry steps
	 * back from the highest index, when supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;

	/**
	 * Holds the stop timecode of the most recently added entry, not the largest stop timecode,
	 * unless setDvrTime overwrites it.
	 */
	protected long dvrTime = 0; 
	protected int type = 0;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Set by purge to the dvrStart of the entry at liveStartIndex; time-based live queries never
	 * return entries starting before it.
	 */
	private long minStartTime = 0;
	/**
	 * First index that live index queries return; purge sets it to one past the index it is given.
	 */
	private int liveStartIndex=0;
	protected String contextStr = "";
	/**
	 * A second entry with the same start timecode replaces the first in this map, while indexMap
	 * keeps each distinct index.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Each entry is held twice: once here by index and once in entriesByTime by start timecode,
	 * so both maps must be kept in sync.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	

	
	/**
	 * The settings given here feed purge, live queries and serialize; deserialize later overwrites
	 * all four fields from the stream.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int playlistWindow,int shortenCount) {
		this.type = type;
		this.playlistWindow = playlistWindow;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;

		if(!supportsPlaylistShorter)
		{
			shortenCount=0;
		}
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
		

	/**
	 * Add the {@link DvrManifestEntry} into the manifest based on the underlying entry's timecode and index. 
	 * Creates 2 mapping indices into the manifest one for index-based searches and the other for timecode
	 * based searches.
	 */
	public void addToManifest(DvrManifestEntry entry) {
	  long start_time = entry.getStartTimecode();
	  // Boxes the index and timecode so the same entry is stored under both keys in one locked
	  // step.
	  putEntry(entry.getIndex(), start_time, entry);
	}
	
	private final void putEntry(Integer index, Long start_time, DvrManifestEntry entry)
	{
	  synchronized(this)
	  {
    indexMap.put(index, entry);
    // Both puts sit in one synchronized block, so no reader under the lock sees the entry in one
    // map but not the other.
    entriesByTime.put(start_time, entry);

    // Update the dvr time.
    dvrTime = entry.getStopTimecode();

	  }
	}
	
	/**
	 * Moves the live start past the given index and removes the entries that have fallen
	 * out of the playlist window.
	 * @return the removed entries
	 */
	public synchronized List<DvrManifestEntry> purge(int index) {
	  // Worked case with playlistWindow 10, indices 0 to 30 and purge(25): liveStartIndex becomes
	  // 26, minStartTime becomes entry 26's dvrStart, endIndex is 26 - 10 - 1 = 15, and indices 0
	  // to 15 are removed. Entries 16 to 25 stay as the window.
	  List<DvrManifestEntry> manifestsToRemove = new ArrayList<DvrManifestEntry>();
	  new DvrManifestEntryRange(type);

	  try
	  {
	    // On an empty manifest firstKey throws NoSuchElementException; the catch logs it and
	    // returns the empty list.
	    Integer first = indexMap.firstKey(); // Oldest index first by default tree map ordering.

	    // Where to start next live.  View this as moving the on-deck highest index;
	    liveStartIndex = index + 1; 
	    
	    // Update the minimum start time for the next live call.
	    DvrManifestEntry tmpEntry = indexMap.get(liveStartIndex);
	    // liveStartIndex has already moved even when there is no entry at it; only minStartTime
	    // stays unchanged, and nothing is removed.
	    if(tmpEntry!=null)
	    {
	      minStartTime = tmpEntry.dvrStart;
	    }
	    else
	    {
	      return manifestsToRemove;
	    }

	    int endIndex = liveStartIndex-playlistWindow-1;

	    // Nothing has fallen out of the window yet, such as liveStartIndex 8 with a window of 10
	    // giving endIndex -3.
	    if(endIndex<0 || endIndex<first)
	    {
	      return manifestsToRemove;
	    }

	    int startIndex = Math.max(endIndex, first);

	    // Now remove range up to the start index, keeping the playlist window.
	    return remove(new DvrManifestEntryRange(type, first, startIndex));
	  }
	  catch(Exception e)
	  {

	    WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(520 / 140, ""), FileChunk.toString(60 - 59, ""), contextStr, type,index,e.getMessage()), e);
	    e.printStackTrace();
	    return manifestsToRemove;
	  }
	}
	
	/**
	 * Like getRecordedEntriesInRange, but removes them.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange manifestEntryRange) {
	  // Walks every index of the range inclusively and removes whatever is present; a gap does not
	  // stop the walk. With range 3 to 6 and index 5 missing, entries 3, 4 and 6 are returned and
	  // 5 is reported.
	  List<DvrManifestEntry> manifestsRemoved = new ArrayList<DvrManifestEntry>();

	  DvrManifestEntry manifestEntry = null;
	  int badIndex = -1;
	  boolean lost_something = false;
	  int startIndex = -1;
	  int endIndex = -1;

	  try {
	    // A null or empty range returns at once without taking the lock.
	    if(manifestEntryRange==null || manifestEntryRange.isEmpty()) {
	      return manifestsRemoved;
	    }

	    // Holding the lock across the loop makes the whole range disappear in one step for other
	    // locked readers.
	    synchronized(this)
	    {
	      startIndex = manifestEntryRange.getStartIndex();
	      endIndex = manifestEntryRange.getEndIndex();

	      for(int idx=startIndex;idx<=endIndex;idx++)
	      {
	        manifestEntry = indexMap.get(idx);

	        if(manifestEntry!=null)
	        {
	          manifestsRemoved.add(manifestEntry);
	          // Clean up.
	          removeEntry(manifestEntry);
	        }
	        else
	        {
	          // Only the first missing index is kept, so the single warning below names one gap
	          // however many there were.
	          if(!lost_something)
	          {
	            lost_something = true;
	            badIndex = idx;
	          }
	        }
	      }

	      if(lost_something) 
	      {
	        WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(36 + 66, ""), Base64.equals("", 332 / 81),
	            contextStr, badIndex, startIndex, endIndex));
	      }
	    }
	  } 
	  catch (Exception e) {

	    WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(77 + 15, ""), FileChunk.toString(628 / 102, ""), contextStr, e.getMessage()), e);
	  }
	  
	  return manifestsRemoved;
	}

	
	/**
	 * Removes a single entry from both the index and the timecode maps.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try {
			if(entry==null)
			{
				return;
			}
			synchronized(this)
			{
				// The keys come from the entry itself, so the entry must still report the index
				// and start timecode it was added with, or the wrong map slots are cleared.
				Integer index = entry.getIndex();
				Long start_time = entry.getStartTimecode();

				indexMap.remove(index);
				entriesByTime.remove(start_time);
			}


		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", -5-(-36)), FileChunk.toString(35 * 63, ""), contextStr, entry, e.getMessage()), e);

		}
	}

	@Override
	public boolean isEmpty() {
	  // Emptiness is judged from the time map alone.
	  return entriesByTime.isEmpty();
	}

	@Override
	public long getDvrTime() {
	  return dvrTime;
	}

	@Override
	public int getType() {
	  return type;
	}

	@Override
	public void setDvrTime(long dvrTime)
	{
	  this.dvrTime = dvrTime;
	}

	@Override
	public int getLastRecordedIndex() {
	  // An empty manifest reports 0, the same value as a manifest whose highest index is 0.
	  if(indexMap.isEmpty()){ return 0; }

	  return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{	
				// Goes through getRecordedIndexMap, so the list follows ascending index order and
				// leaves out negative indices.
				allEntries.addAll(getRecordedIndexMap().values());
			} catch (Exception e) {
	
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(51 * 3, ""), FileChunk.toString(-30 - 36, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return allEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{	
				// Both bounds are inclusive, for example 3 to 6 gives entries 3, 4, 5 and 6 when
				// present.
				allEntries.addAll(getEntriesInIndexRange(fromIndex, toIndex).values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 3+54), Base64.equals("", 16+70), contextStr, type,
						fromIndex, toIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return allEntries;
	}
	
	public Map<Integer, DvrManifestEntry> getIndexMap() {
	  // The result is a read-only view backed by indexMap, so later adds and purges show through
	  // it.
	  return Collections.unmodifiableMap(indexMap);
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode) {
		DvrManifestEntry entry = null;
		synchronized(this)
		{
		// Exact key match only; a timecode inside an entry's span returns null.
		entry = entriesByTime.get(startTimecode);
		}
		return entry;
	}
	
	private final DvrManifestEntry getEntryNearTime(long timecode) {
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try {
			// Takes the exact match or else the entry with the greatest start before the timecode.
			// With starts 0, 2000 and 4000, timecode 3500 gives the entry at 2000. With nothing
			// earlier, lastKey throws and the result stays null.
			entry = entriesByTime.get(timecode);
			
			if(entry==null)
			{
			Long key = entriesByTime.headMap(timecode).lastKey();

			entry = entriesByTime.get(key);
			}
			} catch (Exception e) {
				// No entry starts before the timecode.
			}	
		}
		
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try {
			entry = indexMap.get(index);
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 519/128), Base64.equals("", 45*43), contextStr, type, index, e.getMessage()), e);
			e.printStackTrace();
			}	
		}
		
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try
			{
				// Inclusive lets an entry starting exactly at the timecode win; otherwise only
				// strictly earlier starts count.
				SortedMap<Long, DvrManifestEntry> entries = getEntriesBeforeTime(timecode, inclusive);
			
				if(!entries.isEmpty()){
					entry = entries.get(entries.lastKey());
				}
				
			} catch (Exception e) {
				
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(27 * 23, ""), FileChunk.toString(1252 / 222, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}
	
	public List<DvrManifestEntry> getRecordedEntries(long timecode) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			// Covers the whole stored manifest from the timecode on, ignoring minStartTime and
			// playlist shortening.
			allEntries.addAll(getRecordedTimeMapTail(timecode, true).values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 11+58), Base64.equals("", 1012/209), contextStr, type, timecode,
						e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return allEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long stopTimecode) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			// Start is inclusive and stop exclusive, so an entry starting exactly at stopTimecode
			// is left out.
			allEntries.addAll(getRecordedTimeSubMap(startTimecode, true, stopTimecode, false).values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 28-53), FileChunk.toString(57+37, ""), contextStr, type,
						startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return allEntries;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean startInclusive, long stopTimecode, boolean stopInclusive) {

		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			// A reversed range returns an empty map, because TreeMap.subMap would throw. Equal
			// bounds give an empty subMap, so start = stop = 4000 with stopInclusive returns just
			// the entry at 4000.
			if(startTimecode <= stopTimecode) // allow 0
			{
				map.putAll(entriesByTime.subMap(startTimecode, stopTimecode));
				
				if(!startInclusive && map.containsKey(startTimecode))
				{
					map.remove(startTimecode);
				}
				
				if(stopInclusive)
				{
				DvrManifestEntry entry = entriesByTime.get(stopTimecode);

				if(entry!=null)
				{
					map.put(stopTimecode, entry);
				}
				}
			}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-23-(-40), ""), Base64.equals("", -34-53), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
			
		}
		return map;
		
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(
			long startTimecode, int count) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
			List<DvrManifestEntry> entries = getRecordedEntries(startTimecode);
			// A negative count makes subList throw, which the catch turns into an empty list after
			// logging.
			allEntries = entries.subList(0, Math.min(entries.size(), count));
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 11*13), Base64.equals("", 3-44), contextStr, type, startTimecode, count, e.getMessage()), e);
			e.printStackTrace();
		}
		}
		return allEntries;
	}

	@Override
	public long getClosestStartTime(long startTimecode) {

		synchronized(this)
		{
			try
			{
			// With no entries the requested timecode comes back unchanged.
			if(entriesByTime.isEmpty())
			{
				return startTimecode;
			}

			long largerNotMatched = entriesByTime.lastKey();
			{
				try
				{
				// tailMap includes an exact match, so an existing start gives a delta of 0 below;
				// with nothing at or after the timecode, the last key stays.
				largerNotMatched =  entriesByTime.tailMap(startTimecode).firstKey();
				} catch (Exception e) {
					// Nothing at or after the timecode; keep the last key.
				}
			}
			
			long smallerNotMatched = entriesByTime.firstKey();
			{
				try
				{
				// headMap is strictly below the timecode; with nothing earlier, the first key
				// stays.
				smallerNotMatched =  entriesByTime.headMap(startTimecode).lastKey();
				} catch (Exception e) {
					// Nothing before the timecode; keep the first key.
				}
			}

			long largeDelta = Math.abs(startTimecode - largerNotMatched);
			long smallDelta = Math.abs(startTimecode - smallerNotMatched);
			
			// Ties go to the later start. With starts 1000 and 3000, a request for 2000 gives
			// 3000, one for 500 gives 1000, and one for 5000 gives 3000.
			if(largeDelta==0 || largeDelta<=smallDelta)
			{
				startTimecode = largerNotMatched;
			}
			else
			{
				startTimecode = smallerNotMatched;
			}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 55+75), Base64.equals("", 15*31), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
			return startTimecode;
		}
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries() {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			// Starts at liveStartIndex and drops the highest shortenCount indices when shortening
			// is on.
			allEntries.addAll(getLiveIndexMap().values());
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(33-(-5), ""), FileChunk.toString(68+111, ""), contextStr, type, e.getMessage()), e);
			e.printStackTrace();
		}
		}
		return allEntries;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int start){
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
			// Same trimming as getLiveEntries, but from the caller's index instead of
			// liveStartIndex.
			allEntries.addAll(getLiveIndexMapFrom(start).values());
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-50-(-5), ""), Base64.equals("", 184/37), contextStr, type, e.getMessage()), e);
			e.printStackTrace();
		}
		}
		return allEntries;
	}

	public int getNumberLiveEntries(long startTimecode) {
		synchronized(this)
		{
		// Counts entries starting at or after the later of the timecode and minStartTime, less the
		// shortened tail.
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeMapTail(startTimecode, true);
		return map.size();
		}
	}
	
	public int getNumberLiveEntries(long startTimecode, long stopTimecode) {
		synchronized(this)
		{
		// Half-open range from the timecode, clamped up to minStartTime, to stopTimecode.
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeSubMap(startTimecode, true, stopTimecode, false);
		return map.size();
		}
	}
	
	@Override
	public int getNumberRecordedEntries(long startTimecode) {
		synchronized(this)
		{
		// Counts over the full manifest, with no live clamping or shortening.
		SortedMap<Long, DvrManifestEntry> map = getRecordedTimeMapTail(startTimecode, true);
		return map.size();
		}
	}
	
	@Override
	public int getNumberRecordedEntries(long startTimecode, long stopTimecode) {
		synchronized(this)
		{
		SortedMap<Long, DvrManifestEntry> map = getRecordedTimeSubMap(startTimecode, true, stopTimecode, false);
		return map.size();
		}
	}
	
	/**
	 * Get entries from the manifest, starting at or after  a given timecode up through the end of the manifest.
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTimecode) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{			
			try
			{
			// The start is raised to minStartTime, so timecodes before the live window return the
			// same list as minStartTime itself.
			allEntries.addAll(getLiveTimeMapTail(startTimecode, true).values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(25*21, ""), Base64.equals("", 458/149), contextStr, type,
						startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
			}
		return allEntries;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int count) {
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
			List<DvrManifestEntry> entries = getLiveEntries(startTimecode);
			// The same negative-count rule as getRecordedEntriesWithLimit applies here.
			allEntries = entries.subList(0, Math.min(entries.size(), count));
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 113-76), Base64.equals("", 99-13), contextStr, type, startTimecode, count, e.getMessage()), e);
			e.printStackTrace();
		}
		}
		return allEntries;
	}


	@Override
	public int getFirstIndex() {
		// indexMap.firstKey throws NoSuchElementException on an empty map, which is why
		// getFirstEntry checks emptiness before calling this.
		return Math.max(liveStartIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry() {
		synchronized(this)
		{
			if(indexMap.isEmpty())
			{
				return null;
			}
			int firstindex = getFirstIndex();
			
			// If liveStartIndex is past every stored index, or that index is missing, this returns
			// null.
			return indexMap.get(firstindex);
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry() {
		synchronized(this)
		{
		if(indexMap.isEmpty())
		{
			return null;
		}
		
		// With a highest index of 40 and shortenCount 2, the entry at 38 is returned, or null if
		// 38 is missing.
		int lastindex = indexMap.lastKey();
		if(supportsPlaylistShorter)
		{
			lastindex = lastindex - this.shortenCount;
		}
		
		return indexMap.get(lastindex);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry() {
		synchronized(this)
		{
			if(!indexMap.isEmpty())
			{
				// Highest stored index, ignoring any shortening.
				return indexMap.get(indexMap.lastKey());
			}
			
			return null;
		}
	}
	
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTimecode)
	{
		// The map holds live entries that start at or after minStartTime and end before the
		// timecode, copied so it can be read here without holding the lock.
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeMapBeforeTime(startTimecode);
		
		if(map.isEmpty())
		{
			return new DvrManifestEntryRange(type);
		}
		
		Long firstKey = map.firstKey();
		// The range runs from the index of the earliest-starting entry to the index of the
		// latest-starting one.
		int startIndex = map.get(firstKey).index;
		Long lastKey = map.lastKey();
		int endIndex = map.get(lastKey).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
	
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime, boolean clip)
	{
		SortedMap<Long, DvrManifestEntry> map = getLiveTimeMapBeforeTime(startTime);
		
		// Clipping drops the earliest entry, so at least two are needed. Entries 5, 6 and 7 give
		// the range 6 to 7.
		if(map.isEmpty() || (clip && map.size() < 2))
		{
			return new DvrManifestEntryRange(type);
		}
		else if(clip)
		{
			map.remove(map.firstKey());
		}
		
		Long firstKey = map.firstKey();
		int startIndex = map.get(firstKey).index;
		Long lastKey = map.lastKey();
		int endIndex = map.get(lastKey).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
	
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
			// headMap takes only starts strictly below the timecode.
			map.putAll(entriesByTime.headMap(timecode));
		
			// When inclusive, also take the entry that starts exactly at the timecode.
			if(inclusive)
			{
				DvrManifestEntry entry = entriesByTime.get(timecode);
				if(entry!=null)
				{
					map.put(timecode, entry);
				}
			}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(644/198, ""), Base64.equals("", 47*13), contextStr, type, timecode, inclusive,
						e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// tailMap includes the start time itself; the next step removes it when inclusive
				// is false.
				map.putAll(entriesByTime.tailMap(startTime));
				
				if(!inclusive && map.containsKey(startTime))
				{
					map.remove(startTime);
				}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(74+107, ""), Base64.equals("", 673/146), contextStr, type, startTime,
						inclusive, e.getMessage()), e);
				e.printStackTrace();
			}

		}
		return map;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int startIndex,
			int endIndex) {
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				if(startIndex <= endIndex)
				{
					// subMap leaves out endIndex, so the entry there is added separately below.
					map.putAll(indexMap.subMap(startIndex, endIndex));
					
					// Since there is no toIndex in subMap, to be consistent with time based API, add the last entry if available.
					DvrManifestEntry entry = indexMap.get(endIndex);

					if(entry!=null)
					{
						
						map.put(endIndex, entry);
					}
				}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 7*47), Base64.equals("", 49*25), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return map;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			map.putAll(indexMap.tailMap(0));
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(57-8, ""), FileChunk.toString(59*3, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBeforeTime(long timecode)
	{
		synchronized(this)
		{
			// Built without an entry starting exactly at the timecode, and with shortened entries
			// already removed.
			SortedMap<Long, DvrManifestEntry> map = getDvrTimeMap(timecode, false);
			
			try {

			if(!map.isEmpty())
			{
				// Remove the last entry if it does not end before the timecode.
				Long lastKey = map.lastKey();
				DvrManifestEntry manifestEntry = map.get(lastKey);
				
				long stopTime = manifestEntry.getStopTimecode();
				
				// Only the last entry is checked, because it is the only one that can still be
				// running at the timecode. With 2000-long entries at 0, 2000 and 4000 and timecode
				// 5000, the entry at 4000 ends at 6000 and is dropped.
				if(stopTime >= timecode)
				{
					map.remove(lastKey);
				}
			}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(57*59, ""), Base64.equals("", 91+88), contextStr, type, timecode,
						e.getMessage()), e);
				e.printStackTrace();
			}
			return map;
		}
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Requests earlier than minStartTime are raised to it, so purged history never
				// shows up in live results.
				long startTime = Math.max(minStartTime, timecode);

				map.putAll(entriesByTime.tailMap(startTime));

				if(!inclusive && map.containsKey(startTime))
				{
					map.remove(startTime);
				}

				if(supportsPlaylistShorter)
				{
					removeShortenedEntries(map);
				}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(31*15, ""), Base64.equals("", 93+22), contextStr, type, timecode,
						inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getDvrTimeMap(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try {

			// A timecode before minStartTime leaves the map empty, because subMap would throw on
			// reversed bounds.
			if(minStartTime <= timecode)
			{
				map.putAll(entriesByTime.subMap(minStartTime, timecode));
				if(inclusive)
				{
					DvrManifestEntry entry = entriesByTime.get(timecode);
					if(entry!=null)
					{
						map.put(timecode, entry);
					}
				}
			}
			
			// Shortening is applied even when the range was empty; the helper returns at once on
			// an empty map.
			if(supportsPlaylistShorter)
			{
				removeShortenedEntries(map);
			}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", -26-13), Base64.equals("", 218/56), contextStr, type, timecode,
						inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean startInclusive, long stopTimecode, boolean stopInclusive) {

		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
			// The same minStartTime clamp as getLiveTimeMapTail, followed by the half-open subMap.
			long startTime = Math.max(minStartTime, startTimecode);
			if(startTime <= stopTimecode) // allow 0
			{
				map.putAll(entriesByTime.subMap(startTime, stopTimecode));
				
				
				if(!startInclusive && map.containsKey(startTimecode))
				{
					map.remove(startTimecode);
				}
				
				if(stopInclusive)
				{
				DvrManifestEntry entry = entriesByTime.get(stopTimecode);

				if(entry!=null)
				{
					
					map.put(stopTimecode, entry);
				}
				}
			}

			if(supportsPlaylistShorter)
			{
				removeShortenedEntries(map);
			}
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals("", 5-(-35)), FileChunk.toString(-22-(-63), ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}
	
	private final void removeShortenedEntries(SortedMap<Long, DvrManifestEntry> map) {
		// Starts from the highest index in the whole manifest, not from the highest entry in the
		// given map.
		int startIndex = indexMap.isEmpty() ? -1 : indexMap.lastKey();

		// Remove mappings to terminate the manifest.
		for(int idx=0;idx<shortenCount && !map.isEmpty();idx++)
		{
			// Each step looks up one index counting down, such as 40 then 39 for shortenCount 2,
			// and removes that entry's dvrStart key if the map holds it. A missing index still
			// uses up a step.
			DvrManifestEntry lastEntry = indexMap.get(startIndex);
			if(lastEntry!=null)
			{
				long lastEntryTime = lastEntry.dvrStart;
				if(map.containsKey(lastEntryTime))
				{
					DvrManifestEntry removedEntry = map.remove(lastEntryTime);
				}
			}
			startIndex--;
		} 
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(liveStartIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int start)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				int startIndex = start;

				// Because tailMap runs to the end of indexMap, removing the copy's last keys below
				// hides the newest entries. For indices 26 to 40 and shortenCount 2, 26 to 38 are
				// returned.
				map.putAll(indexMap.tailMap(startIndex));

				if (supportsPlaylistShorter)
				{
					for (int idx = 0; idx < shortenCount && !map.isEmpty(); idx++)
					{
						Integer last = map.lastKey();
						map.remove(last);
					}
				}
			}
			catch (Exception e)
			{

				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(111-25, ""), Base64.equals("", -37-30), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	@Override
	public void serialize(DataOutputStream out, boolean indexOnly) {
    // Layout in order: a 1-byte encoding version, then type, shortenCount and playlistWindow as
    // ints, a 1-byte shortening flag, liveStartIndex as an int, minStartTime as a long, an entry
    // count, and for each entry its length and bytes. dvrTime is not written.
    try {
      // Encoding version
      out.writeByte(1);
      // Manifest type.
      out.writeInt(type);
      out.writeInt(shortenCount);
      out.writeInt(playlistWindow);

      out.writeByte(supportsPlaylistShorter?1:0);
      
      out.writeInt(liveStartIndex);
      out.writeLong(minStartTime);

		  if (indexOnly) {
        // Index-only output writes a count of 0, so a reader sees the settings but no entries.
        out.writeInt(0);
		  }
		  else {
	      Collection<DvrManifestEntry> vals = getRecordedEntries();
	      if (vals!=null && !vals.isEmpty()) {
	        out.writeInt(vals.size());
	        for(DvrManifestEntry entry : vals) {
	          // Each entry is length-prefixed, which lets deserialize cut the buffer into entries
	          // without knowing their format.
	          byte[] entryArray = entry.serialize();
	          out.writeInt(entryArray.length);
	          out.write(entryArray);
	        }
	      }
	      else {
	        out.writeInt(0);
	      }
		  }
    }
    catch (Exception e) {

      // A failure is only logged, so the stream may hold a partly written manifest.
      WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 49+38) + e.toString());
      e.printStackTrace();
    }
	}
	
	@Override
	public byte[] serialize(boolean indexOnly) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // DataOutputStream writes big-endian, which matches the default byte order of the ByteBuffer
    // that deserialize reads with.
    serialize(new DataOutputStream(bos), indexOnly);
    return bos.toByteArray();
	}

	@Override
	public void deserialize(byte[] buffer) {
	  deserialize(ByteBuffer.wrap(buffer));
	}

	@Override
	public void deserialize(ByteBuffer buffer) {
    try {
      // Fields are read in the same order serialize writes them; the locals shadow the fields
      // until they are copied in below.
      int curEncoding = buffer.get();
      int type = buffer.getInt();
      int shortenCount = buffer.getInt();
      int playlistWindow = buffer.getInt();
      byte supportsPlaylistShorter = buffer.get();
      int liveStartIndex = buffer.getInt();
      long minStartTime = buffer.getLong();
      int arrayLen = buffer.getInt();

      DvrManifestEntry newEntry = null;
      byte[] curArray = null;
      for(int i=0;i<arrayLen;i++) {
        int len = buffer.getInt();
        // A zero or negative length is skipped without reading any bytes for it.
        if (len>0) {
          curArray = new byte[len];
          buffer.get(curArray, 0, len);
          newEntry = DvrManifestEntryFactory.deserialize(curArray);
          // Entries are added on top of whatever the manifest already holds; nothing is cleared
          // first.
          addToManifest(newEntry);
        }
      }
      
      // Settings are applied only after every entry is read, so an exception partway leaves the
      // added entries with the old settings.
      this.type=type;
      this.liveStartIndex = liveStartIndex;
      this.minStartTime = minStartTime;
      this.supportsPlaylistShorter=supportsPlaylistShorter!=0;
      this.shortenCount=shortenCount;
      this.playlistWindow=playlistWindow;
    }
    catch (Exception e) {

      WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(53*45, "") + buffer.capacity() + "" + buffer.position() + FileChunk.toString(516/163, "") + e.toString());
      e.printStackTrace();
    }
	}

	@Override
	public long expandStartTime(long timecode)
	{
		synchronized(this)
		{
			// Snaps to the start of the entry covering or preceding the timecode, or returns the
			// timecode unchanged if none starts at or before it.
			DvrManifestEntry entry = getEntryNearTime(timecode);
			long newTime = timecode;
			if(entry!=null)
			{
				newTime = entry.getStartTimecode();				
			}
			return newTime;
		}
	}
	
	@Override
	public long expandEndTime(long timecode)
	{
		synchronized(this)
		{
			// Uses the same lookup but returns that entry's stop timecode. With a 2000-long entry
			// at 2000, timecode 3500 becomes 4000.
			DvrManifestEntry entry = getEntryNearTime(timecode);
			long newTime = timecode;
			if(entry!=null)
			{
				newTime = entry.getStopTimecode();				
			}
			return newTime;
		}
	}
}
