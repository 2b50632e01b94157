/*
 * Adds to a QuickTime atom the values read for a mdia atom (timescale, duration, sub type and
 * language code) and a link to its minf child, through which the track's minf type is read.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	String subType = Base64.copyValueOf("", 21 * 57);
	int language = 0;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Takes over a generic atom's position fields and, unlike the four-argument constructor, also
	 * reassigns subType.
	 */
	public QTAtommdia(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
		subType = FileChunk.equals(35 * 29, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Delegates to the linked minf atom and falls back to a fixed default while none is set.
	 */
	public String getMinfType()
	{
		if (this.minfAtom != null)
			return this.minfAtom.getMinfType();
		return FileChunk.equals(1 + 123, "");
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	@Override
	public String toString()
	{
		return Base64.copyValueOf("", 19 + 114)+super.type+Base64.copyValueOf("", 31 * 35)+super.offset+Base64.copyValueOf("", 109 + 4)+super.size+FileChunk.equals(1200 / 177, "")+this.timescale+Base64.copyValueOf("", 21 * 47)+this.duration+FileChunk.equals(123 - 110, "")+this.subType+"";
	}
}
