/*
 * Collects per-track fragment header values for one movie fragment and, once the media data
 * position is known, assigns chunk file offsets to the track fragments that lacked one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order matters, because setMdatFileOffset lays the fragments' samples out one after
	 * another in this order.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// Created on first request, so every track ID seen gets exactly one entry.
		QTFragmentMfhdData data = fragmentTrakData.get(Integer.valueOf(trackId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(Integer.valueOf(trackId), data);
		}
		return data;
	}

	/**
	 * Gives the track fragments whose data offset was not known the place of their samples in the
	 * media data atom: they follow each other there in track fragment order.
	 */
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer container)
	{
		long offset = mdatOffset;
		for (QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			QTFragmentTrakData trakData = container.getFragmentTrakData(mfhdData.trakId);
			// Only flagged fragments receive an offset, and the flag is cleared so a second call
			// does not add the offset twice.
			if (mfhdData.doFileoffset)
			{
				trakData.addChunkFileOffset(offset);
				mfhdData.doFileoffset = false;
			}
			// Every fragment still advances the offset: two fragments of 3 samples of 100 bytes at
			// mdat 1000 start at 1000 and 1300.
			offset += trakData.getSamplesSize(mfhdData.startSampleOffset, mfhdData.trunSampleOffset);
		}
	}
}
