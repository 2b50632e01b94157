/*
 * Holds the state that one MP4 recording's writer and its QTWriterContextTrack objects share.
 * Tracks are created on first request, one per track type. The context remembers which track wrote
 * last, so that addPacket can tell where a chunk of media data ends. Sample tables are written out
 * to the temporary file tmpOut. The movie duration is the longest track in the movie timescale,
 * and never shorter than a loaded recording. flush must run after the last sample.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The state of one MP4 recording: output paths, the tracks, the movie timescale and duration,
 * the open atoms and what was loaded from a file that is appended to.
 */
public class QTWriterContext
{
	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	public static final long EPOCH_OFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * The track that wrote the latest sample into the media data. When a different track writes
	 * next, a new chunk always opens. flush resets it to null.
	 */
	private QTWriterContextTrack lastTrack = null;
	/**
	 * Start positions of open atoms, used as a stack. popStartLoc returns the latest push, so
	 * nested atoms close innermost first. Popping an empty stack throws NoSuchElementException.
	 */
	private LinkedList<Long> startLocs = new LinkedList<Long>();
	/**
	 * getWorkBuffer returns this same array every time, so data placed in it doesn't survive
	 * another caller's use.
	 */
	private byte[] workBuffer = new byte[16];
	private long timescale = 1000;
	private long appendDuration = 0;
	private boolean append = false;
	private int highestAtomVersion = 0;
	private long mdatLocation = -1;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private String majorBrand = "mp42";
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = {"mp42", "isom"};

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the type, or creates and adds one when there is none. The getters
	 * below therefore never return null, and repeated calls give the same track.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		addTrack(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA);
	}

	QTWriterContextTrack getLastTrack()
	{
		return lastTrack;
	}

	void setLastTrack(QTWriterContextTrack lastTrack)
	{
		this.lastTrack = lastTrack;
	}

	/**
	 * Ends the recording's tracks, before the media data atom is closed and the movie atom written.
	 */
	public void flush(RandomAccessFile newFile)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
		lastTrack = null;
	}

	public void pushStartLoc(long loc)
	{
		startLocs.addLast(Long.valueOf(loc));
	}

	public long popStartLoc()
	{
		return startLocs.removeLast().longValue();
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * The movie duration in the movie timescale: that of the longest track.
	 */
	public long getDuration()
	{
		long duration = appendDuration;
		for (QTWriterContextTrack track : tracks)
		{
			// Tracks without samples, new or appended, are skipped. With a movie timescale of
			// 1000, a video track of 270000 ticks at 90000 gives 3000 and an audio track of 88200
			// at 44100 gives 2000. The result is then 3000 unless appendDuration is larger.
			if (track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// appendDuration is in the movie timescale, so 1200 at a timescale of 600 gives 2000 ms. A
		// zero timescale gives 0 instead of dividing by zero.
		return timescale > 0 ? appendDuration * 1000 / timescale : 0;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * Now in seconds since 1904-01-01.
	 */
	public long getTime()
	{
		return System.currentTimeMillis() / 1000 + EPOCH_OFFSET;
	}

	public int getNextTrackId()
	{
		return tracks.size() + 1;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * A file whose movie atom lies before its media data can't be appended to in place.
	 */
	public boolean isMoovAboveMDat()
	{
		// Both offsets start at -1, so the result is false until both have been set.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
