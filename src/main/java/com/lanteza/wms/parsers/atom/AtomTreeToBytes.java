/*
 * Serialises an atom tree into one array sized in advance from the root's getAtomLength. It writes
 * depth first, with write returning the offset just past each atom so the next sibling starts
 * there.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.util.List;

/**
 * Writes an atom tree back to bytes: each atom as size, id, data, then its children. An atom
 * without a header (EmptyAtomHolder) writes only its children.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// getAtomLength must equal the number of bytes write produces, or an arraycopy runs past
		// the end of the array.
		byte[] bytes = new byte[atom.getAtomLength()];
		write(atom, bytes, 0);
		return bytes;
	}

	private int write(IAtom atom, byte[] bytes, int offset)
	{
		if (atom instanceof Atom)
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, offset, 4);
			offset += 4;
			byte[] id = idBytes(atom.getId());
			System.arraycopy(id, 0, bytes, offset, 4);
			offset += 4;
		}
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, bytes, offset, data.length);
			offset += data.length;
		}
		List<IAtom> children = atom.getAtoms();
		for (int i = 0; i < children.size(); i++)
			offset = write(children.get(i), bytes, offset);
		return offset;
	}

	// the id as 4 bytes, one byte a character as AtomBytesToTree reads it
	private static byte[] idBytes(String id)
	{
		byte[] bytes = new byte[4];
		// Missing characters stay zero and only the low 8 bits of each char are kept; a null id
		// gives four zero bytes.
		for (int i = 0; i < 4 && id != null && i < id.length(); i++)
			bytes[i] = (byte) id.charAt(i);
		return bytes;
	}
}
