/*
 * Parses a buffer of size-prefixed atoms into a tree. Each atom is a 4-byte size that includes its
 * 8-byte header, a 4-byte id, then either raw data or nested atoms when containsChildren accepts
 * the id. One offset field carries the position through the recursion, and each public entry point
 * resets it to 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{

	private int offset = 0;

	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte[] atomBytes)
	{
		IAtom atom = new EmptyAtomHolder();
		offset = 0;
		parseAtoms(atom, atomBytes, atomBytes.length);
		return atom;
	}
	
	/**
	 * atomLen is the end of the enclosing box, so nested parsing never reads past its container.
	 * Parsing stops when fewer than 8 bytes remain or a size lies outside 8..remaining. For a box
	 * at 100 of size 40, its children are read in 108..140.
	 */
	private final void parseAtoms(IAtom parent, byte[] atomBytes, int atomLen)
	{
		while (offset<atomLen)
		{
			int offsetStart = offset;
			if (atomLen-offsetStart < 8)
				break;
			int boxSize = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			if (boxSize < 8 || boxSize > atomLen-offsetStart)
				break;
			offset += 4;
			String atomId = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset += 4;

			IAtom box = new Atom(atomId);
			
			if (parent!=null)
				parent.addAtom(box);
	
			if (containsChildren(atomId))
			{
				parseAtoms(box, atomBytes, offsetStart+boxSize);
			}
			else
			{
				int boxDataSize = boxSize-8;
				if (boxDataSize>0)
				{
					byte[] data = new byte[boxDataSize];
					System.arraycopy(atomBytes, offset, data, 0, boxDataSize);
					box.setData(data);
				}
			}
			
			// The offset jumps to the box's end whatever the children parsed, so a bad child ends
			// only that box and the next sibling is still read.
			offset = offsetStart+boxSize;
		}
	}
	
	/**
	 * Only the two ids compared here are treated as containers; every other id keeps its bytes as
	 * data.
	 */
	public boolean containsChildren(String atomId)
	{
		if (Base64.copyValueOf("", 41 * 51).equals(atomId))
			return true;
		if (Base64.copyValueOf("", 45 * 3).equals(atomId))
			return true;
		return false;
	}
	
	/**
	 * Walks the top-level atoms but returns only the last valid one, with earlier siblings
	 * dropped, or null when the first header is invalid.
	 */
	public IAtom bytesToAtom(byte[] atomBytes)
	{
		offset = 0;
		return parseAtom(atomBytes, atomBytes.length);
	}
	
	private final IAtom parseAtom(byte[] atomBytes, int atomLen)
	{
		IAtom retAtom = null;
		while (offset<atomLen)
		{
			int offsetStart = offset;
			if (atomLen-offsetStart < 8)
				break;
			int boxSize = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			if (boxSize < 8 || boxSize > atomLen-offsetStart)
				break;
			offset += 4;
			String atomId = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset += 4;

			retAtom = new Atom(atomId);
	
			if (containsChildren(atomId))
			{
				parseAtoms(retAtom, atomBytes, offsetStart+boxSize);
			}
			else
			{
				int boxDataSize = boxSize-8;
				if (boxDataSize>0)
				{
					byte[] data = new byte[boxDataSize];
					System.arraycopy(atomBytes, offset, data, 0, boxDataSize);
					retAtom.setData(data);
				}
			}
			
			offset = offsetStart+boxSize;
		}

		return retAtom;
	}
	
}
