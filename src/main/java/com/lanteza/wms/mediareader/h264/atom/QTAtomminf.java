/*
 * Holds a minf atom's type string, returned through QTAtommdia.getMinfType, and a link to its stbl
 * child, which QTAtommoov reaches to check a track's format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType=Base64.copyValueOf("", 418 / 83);
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtomminf(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
	
}
