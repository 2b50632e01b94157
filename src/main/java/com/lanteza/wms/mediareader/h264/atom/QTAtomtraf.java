/*
 * A QTAtom subtype that adds no members and is built only from another QTAtom passed to its
 * parent's constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom qtAtom)
	{
		super(qtAtom);
	}
}
