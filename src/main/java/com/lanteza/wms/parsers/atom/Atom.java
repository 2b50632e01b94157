/*
 * Gives an atom an eight-byte header, so its written length is HEADER_SIZE plus its data and
 * children lengths.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An atom with a header: 4 byte size and 4 byte id, then its data and its children.
 */
public class Atom extends AtomBase
{
	public static final int HEADER_SIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return HEADER_SIZE + getDataLen() + getChildrenAtomLength();
	}
}
