/*
 * Describes a tree of atoms that the parsers read and AtomTreeToBytes writes: each atom has an id,
 * optional data and ordered children, and children are found or removed by id, or by id together
 * with a byte value.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * An MP4 atom (box) held as a tree: its four character id, its data or its child atoms.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * The length of the atom as it is written: its header, data and children.
	 */
	public int getAtomLength();

	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] value);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] value);
}
