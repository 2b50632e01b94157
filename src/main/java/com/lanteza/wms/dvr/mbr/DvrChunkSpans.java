/*
 * Collects one store's spans in the order they are added and its gaps in sorted-set order, kept
 * apart until getSpansAndGaps merges them into one time-ordered list. The span list and the gap
 * set are handed out as they are, so callers that change them change this object.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The runs of contiguous chunks (spans) of one stream store, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Ordered by DvrSpanGap's own comparison; the merge in getSpansAndGaps expects that order to
	 * follow startTime.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Insertion order; the merge expects spans to be added in ascending start time.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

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

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		// Null, not an exception, when no span has been added.
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * The spans and the gaps merged in order of their start on the given time scale; a span comes before a gap that starts with it.
	 */
	public ArrayList<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		ArrayList<Object> list = new ArrayList<Object>();
		// Copied into a list so the merge can walk the gaps by index.
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int gi = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanStart = spanStart(span, timeScale);
			// A gap's startTime is compared as it is with the span start on the chosen scale, and
			// only a strictly earlier gap goes first: spans at 0 and 100 with gaps at 50 and 100
			// give span 0, gap 50, span 100, gap 100.
			while (gi < gapList.size() && gapList.get(gi).startTime < spanStart)
				list.add(gapList.get(gi++));
			list.add(span);
		}
		// Gaps starting after the last span are appended at the end.
		while (gi < gapList.size())
			list.add(gapList.get(gi++));
		return list;
	}

	private static long spanStart(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any scale other than UTC and DVR time, null included, falls back to the packet timecode.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return span.dvrTime;
		return span.packetTimecode;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans[" + identifier + ", spans=" + spans.size() + ", gaps=" + gaps.size() + "]";
	}
}
