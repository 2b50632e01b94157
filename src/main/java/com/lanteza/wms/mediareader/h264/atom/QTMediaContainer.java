/*
 * Keeps the parsed movie atom and, for a fragmented file, gathers sample data per track id from
 * its movie fragments. While fragments are read, callers fetch or create a track's entry with
 * getFragmentTrakData. flush then hands each entry to the sample table of the track with the same
 * id in the movie atom. The fragmented flag and the movie atom must both be set before flush does
 * anything.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole file: its movie atom and, for a fragmented file, the samples of its movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * A LinkedHashMap keeps tracks in the order they were first requested, and flush visits them
	 * in that order.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and stores an empty entry on the first request for a track id, so it never returns
	 * null and later calls get the same object.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trackId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(Integer.valueOf(trackId), data);
		}
		return data;
	}

	/**
	 * Puts the samples of the movie fragments into the sample tables of their tracks.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			// Tracks missing from the movie atom, or lacking a media or media information atom,
			// are skipped and their fragment data is not flushed.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				trakData.flush(stbl);
		}
	}
}
