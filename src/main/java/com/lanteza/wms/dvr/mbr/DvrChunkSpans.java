/*
 * Collects a store's spans in insertion order and its gaps in a TreeSet ordered by the gaps' own
 * comparison. getSpansAndGaps merges the two into a single time-ordered list of mixed objects.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The chunk spans and the gaps of one store.
 */
public class DvrChunkSpans
{
	public String identifier;
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	/**
	 * @return the spans and gaps in time order (by their start in the given time scale)
	 */
	public List<Object> getSpansAndGaps(DvrTimeScale timeScale)
	{
		List<Object> items = new ArrayList<Object>();
		// The merge only comes out in time order if spans were added in time order and the gap
		// set's order follows startTime.
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int gapIndex = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanStart = span.getTime(timeScale);
			// Before each span, every remaining gap that starts strictly earlier is emitted. With
			// spans at 10 and 30 and gaps at 5 and 20, the result is gap 5, span 10, gap 20, span
			// 30. A gap starting exactly at a span's time comes after that span.
			while (gapIndex < gapList.size() && gapList.get(gapIndex).startTime < spanStart)
				items.add(gapList.get(gapIndex++));
			items.add(span);
		}
		// Gaps that start after the last span are appended at the end.
		while (gapIndex < gapList.size())
			items.add(gapList.get(gapIndex++));
		return items;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans{" + identifier + " spans:" + spans + " gaps:" + gaps + "}";
	}
}
