/*
 * Holds the track header values set by the parser; in this class only the track ID, width and
 * height can be read back.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtkhd extends QTAtom
{
	private int flags = 0;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long trackId = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	/**
	 * Stored exactly as the parser sets them, with no conversion applied here.
	 */
	private long trackWidth = 0;
	private long trackHeight = 0;

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
}
