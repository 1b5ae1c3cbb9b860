/*
 * Builds a multi-bitrate DVR playlist alignment from the stream stores of a
 * DvrMbrPlaylistAlignment. For each bitrate, the recorded time-map entries are turned into chunk
 * spans. Gaps are then found inside each store and at its ends against the earliest start and
 * latest end across all stores. Gap time that every store shares is cut out, and spans and gaps
 * are walked to write playlist alignment entries, filling each gap with chunks borrowed from
 * another bitrate. createAlignment starts from each manifest's first entry; updateAlignment
 * continues existing entries after their last aligned chunk. Span arrays are paired with bitrates
 * by the iteration order of the alignment's bitrate set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver
{
	/**
	 * Logging switches; they start false, are then taken from the alignment's properties in the
	 * constructor, and can be replaced later by setLogging.
	 */
	private boolean logSpans = false;
	private boolean		logTimeMaps	= false;
	private boolean		logGaps		= false;

	/**
	 * When true, log writes to standard output instead of the class logger.
	 */
	private boolean		logToSystem	= false;

	/**
	 * Class whose logger receives log messages and the warning from findAlternateEntry.
	 */
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;

	/**
	 * Source of bitrates, stores, time scale, alignment type and minimum gap size, and the owner
	 * of the entries this resolver builds.
	 */
	private DvrMbrPlaylistAlignment playlistAlignment = null;

	/**
	 * Copy of the alignment's minimum gap size taken at construction, used by isGapLongEnough and
	 * the gap-filling loops; the deduce and map methods read the alignment's value again into
	 * locals of the same name.
	 */
	private int minimumGapSize = 0;

	/**
	 * Each property lookup passes the field's current value (false) as the default, so a missing
	 * property leaves that log switch off.
	 */
	public DvrMbrAlignmentResolver(DvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();

		WMSProperties props = playlistAlignment.getProperties();
		this.logSpans = props.getPropertyBoolean(FileChunk.toString(1190 / 217, ""), logSpans);
		this.logTimeMaps = props.getPropertyBoolean(FileChunk.toString(27 - -32, ""), logTimeMaps);
		this.logGaps = props.getPropertyBoolean(FileChunk.toString(96 + 41, ""), logGaps);
		this.logToSystem = props.getPropertyBoolean(FileChunk.toString(-11 - -62, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides the four switches read from properties; takes effect for every call made
	 * afterwards.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logTimeMaps, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logTimeMaps = logTimeMaps;
		this.logGaps = logGaps;
	}

	/**
	 * The steps must run in this order: both gap deductions need the spans, duplicate removal
	 * needs all deduced gaps, and the playlist map consumes the gaps that remain.
	 */
	public void createAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	/**
	 * Same pipeline as createAlignment, but spans begin after each bitrate's last aligned chunk
	 * and the existing alignment entries are extended, so every bitrate is expected to already
	 * have an entry from a prior createAlignment.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}

	/**
	 * Returns one slot per bitrate in set order; a bitrate whose store is null is skipped without
	 * advancing i, so later results shift down and the trailing slots stay null. Example: bitrates
	 * A, B, C with B's store null gives [spansA, spansC, null].
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			storeSpans[i] = buildSpansFromManifest(store, playlistAlignment.getAlignmentType());

			if (logSpans)
				logSpans(FileChunk.toString(794 / 254, "") + store.getContextStr(), storeSpans[i]);

			i++;
		}

		// Second logging pass; skips null stores the same way so j lines up with the slots filled
		// above.
		if (logSpans)
		{
			int j = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(FileChunk.toString(41 - 36, "") + store.getContextStr(), storeSpans[j]);
				j++;
			}
		}
		return storeSpans;
	}

	/**
	 * Like getStoreSpans, but each store's spans are built from the chunk after its alignment
	 * entry's last aligned store index rather than from the manifest's first entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitRates.size()];
		int j = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			storeSpans[j] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());

			if (logSpans)
				logSpans(FileChunk.toString(-47 - 48, "") + store.getContextStr(), storeSpans[j]);

			j++;
		}

		if (logSpans)
		{
			int i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(FileChunk.toString(227 / 75, "") + store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
		return storeSpans;
	}

	/**
	 * Logs one line per span with its position, then the span list's gap set under the message and
	 * the list's identifier.
	 */
	private final void logSpans(String msg, DvrChunkSpans spans)
	{
		int size = spans.size();

		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			log(String.format(FileChunk.toString(1304 / 235, ""), msg, spans.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;

		logGaps(msg + " " + spans.identifier, gaps);
	}

	private final void logGaps(String msg, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			log(String.format(Base64.equals("", 60 - -56), msg, gap));
	}

	/**
	 * Runs while holding the store's monitor so it is exclusive with other code locking the same
	 * store. Each recorded time-map entry from the one starting at or before the first manifest
	 * entry through the last one becomes a span: its chunks run from that entry's chunk index up
	 * to the next entry's index minus one, and its duration is the gap between their DVR times.
	 * Example: first entry index 10 at time 0, map entries at chunk 10 (time 0) and chunk 20 (time
	 * 5000), last entry index 29 stopping at 9000 gives spans 10..19 lasting 5000 and 20..29
	 * lasting 4000.
	 */
	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			// With no first or last entry for this alignment type, the result has no spans;
			// deduceExteriorGaps then gives it one gap covering the whole range of the other
			// stores.
			if (firstEntry == null || lastEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

			List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());

			int count = timeMapEntries.size();
			long durations[] = new long[count];
			// One extra slot holds one past the last chunk index, so every span i can take
			// indexes[i + 1] - 1 as its end, including the last.
			long indexes[] = new long[count + 1];
			long lastTimecode = firstEntry.getStartTimecode();
			indexes[0] = firstEntry.getIndex();
			// Entry 0 is skipped here because its start index and start time come from firstEntry,
			// which may lie after the time-map entry found before it.
			for (int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();
				long timecode = timeMapRecord.dvrTime;
				int index = timeMapEntry.getChunkIndex();
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, index);

				if (logTimeMaps)
					log(String.format(FileChunk.toString(19 * 13, ""), timeMapRecord, entry));

				// When the time-map entry's chunk has no manifest entry of this alignment type,
				// lastTimecode is not advanced, so the next matched entry's duration is measured
				// from the last matched one.
				if (entry != null)
				{
					indexes[i] = index;
					durations[i - 1] = timecode - lastTimecode;
					lastTimecode = timecode;
				}
			}

			// The last span ends at the stop time of the last recorded entry rather than at a
			// further time-map entry.
			durations[count - 1] = lastEntry.getStopTimecode() - lastTimecode;

			indexes[count] = lastEntry.getIndex() + 1;

			for (int i = 0; i < count; i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) timeMapEntries.get(i)).getTimeMapping());
				span.duration = durations[i];
				span.startIndex = indexes[i];
				span.endIndex = indexes[i + 1] - 1;

				// The first time-map entry may start before firstEntry, so each of its three
				// timecodes is raised to firstEntry's start values.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Same span construction as buildSpansFromManifest, but it starts at the manifest entry just
	 * after the alignment entry's last aligned store index, so only chunks recorded since the last
	 * alignment produce spans.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if (firstEntry == null || lastEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

			List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), lastTimeMapEntry.getIndex());

			int count = timeMapEntries.size();
			long durations[] = new long[count];
			long indexes[] = new long[count + 1];
			long lastTimecode = firstEntry.getStartTimecode();
			indexes[0] = firstEntry.getIndex();
			for (int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();
				long timecode = timeMapRecord.dvrTime;
				int index = timeMapEntry.getChunkIndex();
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, index);

				if (logTimeMaps)
					log(String.format(FileChunk.toString(958 / 216, ""), timeMapRecord, entry));

				if (entry != null)
				{
					indexes[i] = index;
					durations[i - 1] = timecode - lastTimecode;
					lastTimecode = timecode;
				}
			}

			durations[count - 1] = lastEntry.getStopTimecode() - lastTimecode;

			indexes[count] = lastEntry.getIndex() + 1;

			for (int i = 0; i < count; i++)
			{
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry) timeMapEntries.get(i)).getTimeMapping());
				span.duration = durations[i];
				span.startIndex = indexes[i];
				span.endIndex = indexes[i + 1] - 1;

				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Looks for the chunk covering targetTimecode in another bitrate's store and returns it with
	 * that store, or null when no other bitrate has one.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType, long targetTimecode, DvrTimeScale timeScale, Long bitRate)
	{
		if (logTimeMaps)
			log(FileChunk.toString(456 / 81, "") + targetTimecode + Base64.equals("", 18 + 19) + timeScale + FileChunk.toString(32 + 111, "") + bitRate);

		// lower bit rates are tried first, nearest one first, then the higher ones
		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(bitRate);

		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			// The lower-rate set is copied to an array so it can be walked from its last element
			// backwards.
			Long bitRates[] = lowerBitRates.toArray(new Long[0]);
			for (int i = bitRates.length - 1; i >= 0; --i)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRates[i]);
				DvrManifestEntry entry = findEntryAtTime(alignmentType, targetTimecode, timeScale, store);
				if (entry != null)
				{
					if (logTimeMaps)
						log(String.format(Base64.equals("", 21 * 63), bitRate, store.getStreamName(), entry));

					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}

		// Higher rates are tried only when no lower rate matched, in the set's own iteration
		// order.
		Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(bitRate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			for (Long br : higherBitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(br);
				DvrManifestEntry entry = findEntryAtTime(alignmentType, targetTimecode, timeScale, store);
				if (entry != null)
				{
					if (logTimeMaps)
						log(String.format(Base64.equals("", -45 - 47), bitRate, store.getStreamName(), entry));

					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}

		// Reached when neither lower nor higher rates cover the time; the warning is tied to
		// logTimeMaps rather than emitted every time.
		if (logTimeMaps)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(13 * 3, "")));

		return null;
	}

	/**
	 * Returns null when the store's time map does not cover the target. Otherwise the time is
	 * converted from the given scale to this store's DVR time and snapped to the closest chunk
	 * start of the alignment type, and the entry keyed by that start is returned.
	 */
	private final DvrManifestEntry findEntryAtTime(int alignmentType, long targetTimecode, DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (!timeMap.containsTime(targetTimecode, timeScale))
			return null;

		long alternateTime = timeMap.toDvr(targetTimecode, timeScale);
		alternateTime = manifest.getClosestStartTime(alignmentType, alternateTime);

		return manifest.getRecordedEntryByTimeKey(alignmentType, alternateTime);
	}

	/**
	 * For each store, compares where each span should end (previous start plus previous duration)
	 * with where the next span actually starts. A difference larger than the minimum gap size adds
	 * a gap from the expected end to the actual start. Packet scale compares packet timecodes;
	 * every other scale compares UTC timecodes. Example: previous UTC start 1000, duration 4000,
	 * next start 8000, minimum 500 gives a gap from 5000 to 8000.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans storeSpans[])
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();

		long timestamp = 0L;
		long packetTimestamp = 0L;
		long utcTimestamp = 0L;
		long nextTimestamp = 0L;
		long nextPacketTimestamp = 0L;
		long nextUtcTimestamp = 0L;
		long duration = 0L;

		int storeIndex = 0;

		for (DvrChunkSpans spans : storeSpans)
		{
			if (spans == null)
				continue;

			int count = spans.size();

			if (count == 0)
				continue;

			DvrChunkSpan firstSpan = spans.get(0);

			// Seeding both current and next values with the first span lets each loop pass shift
			// the previous span's values into the current ones before reading the new span.
			timestamp = nextTimestamp = firstSpan.dvrTime;
			packetTimestamp = nextPacketTimestamp = firstSpan.packetTimecode;
			utcTimestamp = nextUtcTimestamp = firstSpan.utcTimecode;

			duration = firstSpan.duration;

			for (int spanIndex = 1; spanIndex < count; spanIndex++)
			{
				DvrChunkSpan span = spans.get(spanIndex);

				if (logTimeMaps)
					log(String.format(Base64.equals("", -1 - 62), storeIndex, spanIndex, span, timeScale));

				timestamp = nextTimestamp;
				packetTimestamp = nextPacketTimestamp;
				utcTimestamp = nextUtcTimestamp;

				nextTimestamp = span.dvrTime;
				nextPacketTimestamp = span.packetTimecode;
				nextUtcTimestamp = span.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long targetPacketTimecode = packetTimestamp + duration;
					if (Math.abs(targetPacketTimecode - nextPacketTimestamp) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, targetPacketTimecode, nextPacketTimestamp);
						spans.addGap(gap);
						if (logTimeMaps)
							log(String.format(FileChunk.toString(49 * 3, ""), gap));
					}
				}
				else
				{
					long targetTimecode = utcTimestamp + duration;

					if (Math.abs(targetTimecode - nextUtcTimestamp) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, targetTimecode, nextUtcTimestamp);
						spans.addGap(gap);
						if (logTimeMaps)
							log(String.format(FileChunk.toString(61 * 39, ""), gap));
					}
				}

				// Updated only after the comparison, so the next pass measures from this span's
				// duration.
				duration = span.duration;
			}
			// Counts only stores that have spans and is used only in log output.
			storeIndex++;
		}

	}

	/**
	 * A first pass finds the earliest start and latest end over all non-empty stores. A second
	 * pass gives each store a leading gap from that earliest start to its own first span and a
	 * trailing gap from its own end to that latest end, each when it exceeds the minimum gap size.
	 * Example: A covers UTC 0..10000 and B 2000..10000 with minimum 500, so B gets a gap 0..2000
	 * and A gets none.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans storeSpans[])
	{
		DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();

		long minStartTime = -1L;
		long maxEndTime = -1L;

		for (DvrChunkSpans spans : storeSpans)
		{
			long startTime = 0L;
			long endTime = 0L;

			if (spans == null)
				continue;
			if (spans.size() == 0)
				continue;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			// The first pass uses packet, UTC or DVR times by scale; the second pass below
			// compares packet times for packet scale and UTC times for every other scale.
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				startTime = firstSpan.packetTimecode;
				endTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				startTime = firstSpan.utcTimecode;
				endTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				startTime = firstSpan.dvrTime;
				endTime = lastSpan.dvrTime + lastSpan.duration;
			}

			// -1 marks a value not yet set; the first non-empty store sets it, later ones widen
			// the range.
			if (minStartTime == -1)
				minStartTime = startTime;
			else
				minStartTime = Math.min(minStartTime, startTime);

			if (maxEndTime == -1)
				maxEndTime = endTime;
			else
				maxEndTime = Math.max(maxEndTime, endTime);
		}

		for (DvrChunkSpans spans : storeSpans)
		{
			if (spans == null)
				continue;
			if (spans.size() == 0)
			{
				// A store with no spans gets the whole range as one gap; if every store is empty
				// both bounds stay -1, the difference is 0 and no gap is added.
				if (Math.abs(minStartTime - maxEndTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, minStartTime, maxEndTime);
					spans.addGap(gap);
				}
			}
			else
			{
				TimeMapRecord firstSpan = spans.get(0);
				long packetTime = firstSpan.packetTimecode;
				long utcTime = firstSpan.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					if (Math.abs(minStartTime - packetTime) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, minStartTime, packetTime);
						spans.addGap(gap);
					}
				}
				else if (Math.abs(minStartTime - utcTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, minStartTime, utcTime);
					spans.addGap(gap);
				}

				DvrChunkSpan lastSpan = spans.getLastSpan();

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long targetPacketTimecode = lastSpan.packetTimecode + lastSpan.duration;
					if (Math.abs(targetPacketTimecode - maxEndTime) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, targetPacketTimecode, maxEndTime);
						spans.addGap(gap);
					}
				}
				else
				{
					long targetTimecode = lastSpan.utcTimecode + lastSpan.duration;
					if (Math.abs(targetTimecode - maxEndTime) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, targetTimecode, maxEndTime);
						spans.addGap(gap);
					}
				}
			}
		}
	}

	/**
	 * A single store has no other bitrate to borrow from, so its gaps are cleared. With several
	 * stores, the gap sets are intersected to find time missing in every store, and those parts
	 * are subtracted from each store's own gaps, since no other bitrate could fill them. Pieces
	 * too short to matter are dropped. Example: A gap 0..2000 and B gap 1000..3000 share
	 * 1000..2000, so A keeps 0..1000 and B keeps 2000..3000 when the minimum is 500.
	 */
	public void removeDuplicateGaps(DvrChunkSpans storeSpans[])
	{
		if (storeSpans == null || storeSpans.length == 0)
			return;

		if (logTimeMaps)
		{
			String heading = String.format(Base64.equals("", 57 - 4), Base64.equals("", 1026 / 211));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(heading, spans);
		}
		
		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();;
		
		if (storeSpans.length == 1)
		{
			DvrChunkSpans storeSpan = storeSpans[0];
			if(storeSpan != null)
				storeSpan.getGaps().clear();
		}
		else
		{
			// gaps present in every store are cut out of each store's own gaps
			commonGaps = storeSpans[0].getGaps();

			for (int i = 1; i < storeSpans.length; i++)
			{
				DvrChunkSpans storeSpan = storeSpans[i];

				// Because at least one intersection runs here, commonGaps ends up as a new set
				// rather than store 0's own, so store 0's gaps can be edited below while
				// commonGaps is iterated.
				TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
				gaps.addAll(commonGaps);

				commonGaps = intersectGaps(gaps, storeSpan.getGaps());
			}

			if (this.logSpans)
				logGaps(FileChunk.toString(37 * 23, ""), commonGaps);

			for (DvrSpanGap commonGap : commonGaps)
			{
				for (DvrChunkSpans spans : storeSpans)
				{
					if (this.logTimeMaps)
						log(String.format(FileChunk.toString(9 * 43, ""), spans.identifier));

					TreeSet<DvrSpanGap> gaps = spans.getGaps();
					// Iterating over a copy lets gaps be removed from and added to the real set
					// inside the loop without disturbing the iteration.
					TreeSet<DvrSpanGap> remainingGaps = new TreeSet<DvrSpanGap>();
					remainingGaps.addAll(gaps);
					for (DvrSpanGap gap : remainingGaps)
					{
						if (this.logTimeMaps)
							log(String.format(FileChunk.toString(110 + 50, ""), commonGap, gap));

						if (overlaps(commonGap, gap))
						{
							if (this.logTimeMaps)
								log(String.format(FileChunk.toString(729 / 182, ""), Base64.equals("", 332 / 104)));

							// The whole overlapping gap is replaced by whatever parts of it lie
							// outside the common gap.
							gaps.remove(gap);

							List<DvrSpanGap> newGaps = subtractGap(gap, commonGap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								if (this.logTimeMaps)
									log(String.format(FileChunk.toString(48 + 64, ""), newGaps));
									
								gaps.addAll(newGaps);
							}
						}
						else
						{
							if (this.logTimeMaps)
								log(String.format(FileChunk.toString(43 - 33, ""), Base64.equals("", 694 / 159)));
						}
					}
				}
			}
		}

		if (this.logSpans)
		{
			String heading = String.format(Base64.equals("", 856 / 189), FileChunk.toString(39 - 3, ""));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(heading, spans);
		}
	}

	/**
	 * For every gap in the first set, intersects it with each overlapping gap of the second set
	 * and collects the non-null results in a new sorted set; neither input is changed.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> outputGaps = new TreeSet<DvrSpanGap>();;

		for (DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> overlaps = findOverlappingGaps(gap1, gaps2);
			for (DvrSpanGap gap2 : overlaps)
			{
				DvrSpanGap gap = intersectGap(gap2, gap1);
				if (gap == null)
					continue;
				outputGaps.add(gap);
			}
		}

		if (this.logTimeMaps)
		{
			log(String.format(Base64.equals("", 51 * 45), gaps1));
			log(String.format(Base64.equals("", 271 / 61), gaps2));
			log(String.format(Base64.equals("", 47 - 18), outputGaps));
		}

		return outputGaps;
	}

	/**
	 * Returns null if either argument is null or they do not overlap; otherwise the range from the
	 * later start to the earlier end, carrying timeRange's scale. Example: 0..2000 and 1000..3000
	 * give 1000..2000.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap timeRange, DvrSpanGap gap)
	{
		if (this.logGaps)
			log(String.format(FileChunk.toString(924 / 162, ""), timeRange, gap));

		DvrSpanGap intersectedGap = null;
		if (timeRange == null || gap == null)
			return intersectedGap;

		if (!overlaps(timeRange, gap))
			intersectedGap = null;
		else
			intersectedGap = new DvrSpanGap(timeRange.timeScale, Math.max(timeRange.startTime, gap.startTime), Math.min(timeRange.endTime, gap.endTime));

		if (this.logGaps)
			log(String.format(FileChunk.toString(7 * 61, ""), timeRange, gap, intersectedGap));

		return intersectedGap;
	}

	/**
	 * Returns the parts of gap1 not covered by gap2. The cases are tested in order and the first
	 * match wins: no overlap keeps gap1 whole, identical bounds leave nothing, gap2 covering
	 * gap1's start leaves the tail from gap2's end, gap2 covering gap1's end leaves the head up to
	 * gap2's start, and gap2 inside gap1 leaves both sides. Each produced piece is kept only if
	 * isGapLongEnough accepts it.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (this.logTimeMaps)
			log(String.format(Base64.equals("", -66 - -30), gap1, gap2));

		List<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();

		if (gap2 == null)
			return gaps;

		if (!overlaps(gap1, gap2))
		{
			if (this.logTimeMaps)
				log(String.format(FileChunk.toString(49 * 39, ""), gap1));

			gaps.add(gap1);
		}
		else
		{
			if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
			{
				if (this.logTimeMaps)
					log(String.format(Base64.equals("", 30 + 7), Base64.equals("", 848 / 138)));
			}
			else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
			{
				DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
				if (this.logTimeMaps)
					log(String.format(FileChunk.toString(41 * 63, ""), gap));
				if (isGapLongEnough(gap1.timeScale, gap))
					gaps.add(gap);
				else if (this.logTimeMaps)
					log(String.format(Base64.equals("", 853 / 254), gap));
			}
			else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
			{
				DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
				if (this.logTimeMaps)
					log(String.format(Base64.equals("", 16 + 43), gap));
				if (isGapLongEnough(gap1.timeScale, gap))
					gaps.add(gap);
				else if (this.logTimeMaps)
					log(String.format(FileChunk.toString(59 * 15, ""), gap));
			}
			else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
			{
				if (this.logTimeMaps)
					log(String.format(Base64.equals("", -20 - -50), FileChunk.toString(-49 + 75, "")));
			}
			else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
			{
				DvrSpanGap gapA = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
				DvrSpanGap gapB = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
				if (this.logTimeMaps)
					log(String.format(Base64.equals("", 902 / 253), gapA, gapB));
				if (isGapLongEnough(gap1.timeScale, gapA))
					gaps.add(gapA);
				else if (this.logTimeMaps)
					log(String.format(Base64.equals("", 118 + 6), gapA));
				if (isGapLongEnough(gap1.timeScale, gapB))
					gaps.add(gapB);
				else if (this.logTimeMaps)
					log(String.format(Base64.equals("", -29 - 52), gapB));
			}

		}

		return gaps;
	}

	/**
	 * A gap qualifies only when its length is strictly greater than the minimum gap size cached at
	 * construction, and only for packet or UTC scale; any other scale always returns false.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}

	/**
	 * Linear scan returning every gap in the set that overlaps the given one, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlaps = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap gap2 : gaps)
		{
			if (overlaps(gap, gap2))
				overlaps.add(gap2);
		}

		if (this.logGaps)
			log(String.format(FileChunk.toString(37 - 7, ""), gap, gaps, overlaps));

		return overlaps;
	}

	/**
	 * Ranges are treated as half-open, so ranges that only touch are not overlapping. Example:
	 * 0..1000 and 1000..2000 give false.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlap = true;
		if (gap1.endTime <= gap2.startTime)
			overlap = false;
		else if (gap2.endTime <= gap1.startTime)
			overlap = false;

		if (this.logGaps)
			log(String.format(Base64.equals("", 261 / 53), gap1, overlap ? Base64.equals("", 617 / 115) : Base64.equals("", 44 + 78), gap2));

		return overlap;
	}

	/**
	 * For each bitrate in set order, paired with storeSpans[ix], a new alignment entry is filled
	 * by walking the spans and gaps of its span list in the order getSpansAndGaps returns them. A
	 * span adds the store's own chunks at the running playlist index and DVR time, with the offset
	 * between that time and the first chunk's start. The index then advances by the chunk count
	 * and the time by the span's duration. Example: at index 0 and time 0, a span of chunks 10..19
	 * lasting 5000 moves them to 10 and 5000.
	 */
	public void createPlaylistMap(DvrChunkSpans storeSpans[])
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();

		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		int alignmentType = playlistAlignment.getAlignmentType();

		if (this.logSpans)
			log(String.format(Base64.equals("", 3 * 61), timeScale, alignmentType));

		int ix = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[ix];

			if (this.logSpans)
				log(String.format(Base64.equals("", 658 / 174), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry playlistAlignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			int playlistStoreIndex = 0;
			long playlistDVRTimestamp = 0L;

			for (Object item : spans.getSpansAndGaps(timeScale))
			{
				if (this.logSpans)
					log(String.format(FileChunk.toString(69 - 18, ""), playlistStoreIndex, playlistDVRTimestamp));

				if (item instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) item;
					// The entry at the span's first chunk supplies the start timecode for the
					// playlist-to-store time offset.
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (firstEntry == null)
						log(String.format(FileChunk.toString(-51 - -10, ""), span));
					if (this.logSpans)
						log(String.format(FileChunk.toString(69 - 19, ""), playlistDVRTimestamp, firstEntry, playlistStoreIndex, span.startIndex, (playlistDVRTimestamp - firstEntry.getStartTimecode())));
					playlistAlignmentEntry.addSpan(playlistStoreIndex, span.startIndex, playlistDVRTimestamp, playlistDVRTimestamp - firstEntry.getStartTimecode());
					playlistDVRTimestamp += span.duration;
					playlistStoreIndex = (int) (playlistStoreIndex + (span.endIndex - span.startIndex + 1));
				}
				else if (item instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) item;

					if (this.logSpans)
						log(String.format(FileChunk.toString(40 + 24, ""), gap));

					// A gap is filled one borrowed chunk at a time from targetGapTimecode, each
					// chunk advancing the target, the playlist time and the playlist index by one
					// chunk. Filling stops when less than the minimum gap size remains or no other
					// bitrate covers the target. Example: gap 2000..8000, minimum 500, 2000-long
					// chunks fill at 2000, 4000 and 6000, then 8000 + 500 exceeds 8000 and the
					// loop ends after three chunks.
					long targetGapTimecode = gap.startTime;

					// fill the gap with chunks borrowed from other bit rates
					while (true)
					{
						if (targetGapTimecode + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								log(String.format(FileChunk.toString(71 - 32, ""), targetGapTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(alignmentType, targetGapTimecode, gap.timeScale, bitRate);

						if (this.logSpans)
							log(String.format(Base64.equals("", -59 - -50), targetGapTimecode, alternateEntry));

						if (alternateEntry == null)
							break;
						DvrManifestEntry alternateManifestEntry = alternateEntry.entry;

						if (this.logSpans)
							log(String.format(Base64.equals("", 15 - -58), (playlistDVRTimestamp), playlistStoreIndex, -alternateManifestEntry.getIndex(), alternateManifestEntry.getDuration()));

						// The borrowed chunk is recorded with its manifest index negated, along
						// with the store entry it came from and its playlist time offset.
						playlistAlignmentEntry.addGaps(playlistStoreIndex, alternateEntry, -alternateManifestEntry.getIndex(), playlistDVRTimestamp, (playlistDVRTimestamp - alternateManifestEntry.getStartTimecode()));

						targetGapTimecode += alternateManifestEntry.getDuration();
						playlistDVRTimestamp += alternateManifestEntry.getDuration();
						playlistStoreIndex++;
						if (targetGapTimecode + minimumGapSize <= gap.endTime)
							continue;

						break;
					}
				}
			}

			if (this.logSpans)
				log(String.format(FileChunk.toString(71 + 42, ""), playlistAlignmentEntry));

			// Stores the next free playlist index and DVR time so updatePlaylistMap can continue
			// this entry from there.
			playlistAlignmentEntry.markLastAlignment(playlistStoreIndex, playlistDVRTimestamp);

			playlistAlignment.add(playlistAlignmentEntry);

			ix++;
		}

	}

	/**
	 * Same walk as createPlaylistMap, but it extends each bitrate's existing alignment entry,
	 * starting from the next playlist index and DVR time recorded by its last markLastAlignment,
	 * so playlist positions continue without restarting at zero.
	 */
	public void updatePlaylistMap(DvrChunkSpans storeSpans[])
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();

		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		int alignmentType = playlistAlignment.getAlignmentType();

		if (this.logSpans)
			log(String.format(FileChunk.toString(45 + 37, ""), timeScale, alignmentType));

		int ix = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[ix];

			if (this.logSpans)
				log(String.format(Base64.equals("", 1485 / 248), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);

			int playlistStoreIndex = playlistAlignmentEntry.getNextPlaylistIndex();
			long playlistDVRTimestamp = playlistAlignmentEntry.getNextPlaylistDvrTime();

			for (Object item : spans.getSpansAndGaps(timeScale))
			{
				if (this.logSpans)
					log(String.format(Base64.equals("", 51 * 15), playlistStoreIndex, playlistDVRTimestamp));

				if (item instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) item;
					if (this.logSpans)
						log(String.format(FileChunk.toString(9 - 63, ""), span));
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (firstEntry == null)
						log(String.format(FileChunk.toString(1326 / 231, ""), span));
					if (this.logSpans)
						log(String.format(Base64.equals("", 880 / 129), playlistDVRTimestamp, firstEntry, playlistStoreIndex, span.startIndex, span.endIndex, (playlistDVRTimestamp - firstEntry.getStartTimecode())));

					playlistAlignmentEntry.addSpan(playlistStoreIndex, span.startIndex, playlistDVRTimestamp, playlistDVRTimestamp - firstEntry.getStartTimecode());
					playlistDVRTimestamp += span.duration;
					// Advances by the number of chunks in the span, endIndex - startIndex + 1.
					playlistStoreIndex = (int) (playlistStoreIndex + (span.endIndex + 1 - span.startIndex));
				}
				else if (item instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) item;
					if (this.logSpans)
						log(String.format(FileChunk.toString(10 - -28, ""), gap));

					long targetGapTimecode = gap.startTime;

					// fill the gap with chunks borrowed from other bit rates
					while (true)
					{
						if (targetGapTimecode + this.minimumGapSize > gap.endTime)
						{
							if (this.logSpans)
								log(String.format(FileChunk.toString(12 + 22, ""), targetGapTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(alignmentType, targetGapTimecode, gap.timeScale, bitRate);

						if (this.logSpans)
							log(String.format(FileChunk.toString(41 * 43, ""), targetGapTimecode, alternateEntry));

						if (alternateEntry == null)
							break;
						DvrManifestEntry alternateManifestEntry = alternateEntry.entry;

						if (this.logSpans)
							log(String.format(FileChunk.toString(39 * 19, ""), playlistDVRTimestamp, playlistStoreIndex, -alternateManifestEntry.getIndex(), alternateManifestEntry.getDuration()));

						// Borrowed chunks use the same negated-index encoding as in
						// createPlaylistMap so created and updated entries stay consistent.
						playlistAlignmentEntry.addGaps(playlistStoreIndex, alternateEntry, -alternateManifestEntry.getIndex(), playlistDVRTimestamp, (playlistDVRTimestamp - alternateManifestEntry.getStartTimecode()));

						targetGapTimecode += alternateManifestEntry.getDuration();
						playlistDVRTimestamp += alternateManifestEntry.getDuration();
						playlistStoreIndex++;
						if (targetGapTimecode + minimumGapSize <= gap.endTime)
							continue;

						break;
					}
				}
			}

			if (this.logSpans)
				log(String.format(FileChunk.toString(240 / 63, ""), playlistAlignmentEntry));

			// Records the new end so the next update resumes after the chunks added here.
			playlistAlignmentEntry.markLastAlignment(playlistStoreIndex, playlistDVRTimestamp);

			playlistAlignment.add(playlistAlignmentEntry);

			ix++;
		}

	}

	/**
	 * Sends a message to standard output when logToSystem is set, otherwise to this class's logger
	 * at info level.
	 */
	private final void log(String msg)
	{
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
	}

}
