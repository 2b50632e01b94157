/*
 * An atom type with no fields of its own; the constructor hands the parsed atom to QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom qtAtom)
	{
		super(qtAtom);
	}
}
