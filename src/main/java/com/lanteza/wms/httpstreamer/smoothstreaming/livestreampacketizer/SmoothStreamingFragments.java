package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished live fragments of one track (8 audio, 9 video) by start time (100 ns units). Old fragments are
 * trimmed so that the buffer target duration (and at least the minimum count) stays.
 */
public class SmoothStreamingFragments
{
	/**
	 * 1 ms is 10,000 units of 100 ns.
	 */
	public static final long TIMESCALE_PER_MS = 10000L;

	private int type = 9;
	/**
	 * Callers may lock on this, via getLock, to make several calls as one step.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 60000;
	private int smoothManifestTargetDuration = 10000;
	private int smoothBufferMinFragmentCount = 10;
	private int smoothManifestMinFragmentCount = 3;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A fragment with the same start time replaces the one already there.
			fragments.put(Long.valueOf(startTimecode), fragment);
		}
	}

	/**
	 * Removes the oldest fragments that ended more than the buffer (or manifest) target duration before lastTimecode,
	 * keeping at least the buffer's (and manifest's) minimum fragment count.
	 */
	public void trim(long lastTimecode)
	{
		// The target durations are in milliseconds, and the int is widened to long before the
		// multiply, so it cannot overflow. With the defaults, limit is lastTimecode minus
		// 600,000,000 (60 s).
		long limit = lastTimecode - Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration) * TIMESCALE_PER_MS;
		// With the defaults, at least 10 fragments always stay.
		int minCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);
		int removed = 0;
		synchronized (lock)
		{
			while (fragments.size() > minCount)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				// Trimming stops at the first fragment still inside the window. Only a run of the
				// oldest fragments is removed.
				if (first.getStopTimecode() >= limit)
					break;
				fragments.pollFirstEntry();
				removed++;
			}
		}
		// Logged outside the lock so the lock is not held while logging.
		if (removed > 0)
			WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug(contextStr + " type " + type + ": trimmed " + removed);
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	/**
	 * The time the fragments span (100 ns units).
	 */
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// The span from the first start to the last stop. It includes any gaps between
			// fragments.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			// -1 when there are no fragments.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			// Taken from the newest fragment, so it follows the latest media info.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	/**
	 * @param minFragmentCount the fragments the manifest must list at least
	 * @return {start of the first fragment, stop of the last, time the last minFragmentCount fragments span}, null if there are none
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;

			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			// The third value is stop minus the start of the minFragmentCount-th newest fragment.
			// With 3 fragments of 2 s and a count of 2, that is 40,000,000. A count of 0 or 1
			// gives the last fragment's span. A count above size gives the whole span.
			long minStart = stop;
			int count = 0;
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				minStart = fragment.getStartTimecode();
				if (++count >= minFragmentCount)
					break;
			}
			return new long[]{start, stop, stop - minStart};
		}
	}

	/**
	 * The {start, stop} of the fragments that start within [startTimecode, stopTimecode); the last minFragmentCount
	 * fragments if fewer fall within.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// A fragment starting exactly at stopTimecode is left out.
				if (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() < stopTimecode)
					timeInfo.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}

			// The fallback applies only when more fragments exist than were found. The result is
			// then the newest minFragmentCount, or all of them if there are fewer.
			if (timeInfo.size() < minFragmentCount && timeInfo.size() < fragments.size())
			{
				timeInfo.clear();
				List<SmoothStreamingFragment> last = new ArrayList<SmoothStreamingFragment>(fragments.values());
				for (int i = Math.max(0, last.size() - minFragmentCount); i < last.size(); i++)
					timeInfo.add(new long[]{last.get(i).getStartTimecode(), last.get(i).getStopTimecode()});
			}
		}
		return timeInfo;
	}

	public RTPPacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly)
	{
		return getFragmentBytes(startTimecode, headerOnly, 0);
	}

	/**
	 * The data of the fragment that starts at startTimecode: its header boxes only, or the whole fragment.
	 * @param maxAlignmentDelta if no fragment starts there, the nearest one that starts at most this many milliseconds away
	 * @return null if there is no such fragment
	 */
	public RTPPacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly, int maxAlignmentDelta)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(Long.valueOf(startTimecode));
			if (fragment == null && maxAlignmentDelta > 0)
			{
				// Milliseconds are converted to 100 ns units as a long, so the value cannot
				// overflow.
				long maxDelta = maxAlignmentDelta * TIMESCALE_PER_MS;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(startTimecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(Long.valueOf(startTimecode));
				long floorDelta = floor == null ? Long.MAX_VALUE : startTimecode - floor.getKey().longValue();
				long ceilingDelta = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - startTimecode;
				// On a tie, the earlier fragment wins. For example, with fragments at 0 and
				// 20,000,000, a request at 10,000,000 with 1000 ms allowed gets the one at 0.
				if (floorDelta <= ceilingDelta && floorDelta <= maxDelta)
					fragment = floor.getValue();
				else if (ceilingDelta < floorDelta && ceilingDelta <= maxDelta)
					fragment = ceiling.getValue();
			}
		}

		if (fragment == null)
			return null;
		if (!headerOnly)
			return fragment.getFragmentList();

		RTPPacketFragmentList header = new RTPPacketFragmentList();
		// Header-only is just the first packet fragment. An empty fragment gives an empty list,
		// not null.
		if (!fragment.getFragmentList().getFragments().isEmpty())
			header.addPacketFragment(fragment.getFragmentList().getFragments().get(0));
		return header;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
