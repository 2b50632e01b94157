/*
 * Base for a tree of atoms: each node holds an id, an optional data payload and an ordered list of
 * children. Lookups and removals scan the children in order and act on the first one whose id
 * matches, optionally also requiring its data to start with given bytes. getChildrenAtomLength
 * adds up the children's getAtomLength values, which subclasses supply.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	private byte[] data = null;
	private List<IAtom> children = new ArrayList<IAtom>();
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return atomId;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * Returns 0 when no data has been set.
	 */
	public int getDataLen()
	{
		if (data==null)
			return 0;
		return data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * For example, children of length 16 and 24 give 40.
	 */
	public int getChildrenAtomLength()
	{
		int atomChildLen = 0;
		for(int i=0; i<children.size(); i++)
			atomChildLen += children.get(i).getAtomLength();
		return atomChildLen;
	}

	/**
	 * Returns the backing list itself, so changes made through it change this atom's children.
	 */
	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);		
	}
	
	public IAtom getAtom(String id)
	{
		for(int i=0; i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * A null value matches nothing, and an empty value behaves like getAtom(id). The length check
	 * runs before startsWith: value {1,2} matches data {1,2,3} but not {1}.
	 */
	public IAtom getAtom(String id, byte[] value)
	{
		if (value==null)
			return null;
		
		int valueLen = value.length;
		if (valueLen==0)
			return getAtom(id);
		
		for(int i=0; i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
				if (valueLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), value))
					return atom;
		}
		
		return null;
	}
	
	/**
	 * Removes at most one child, the first with a matching id.
	 */
	public void removeAtom(String id)
	{
		int foundAtomIdx = -1;
		
		for(int i=0; i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				foundAtomIdx = i;
				break;
			}
		}
		
		if (foundAtomIdx!=-1)
			children.remove(foundAtomIdx);
	}
	
	/**
	 * Uses the same matching rules as getAtom(id, value) and removes only the first match.
	 */
	public void removeAtom(String id, byte[] value)
	{
		if (value==null)
			return; 
		
		int valueLen = value.length;
		
		if (valueLen==0)
		{
			removeAtom(id);
			return;
		}
		
		int foundAtomIdx = -1;
		
		for(int i=0; i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				if (valueLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), value))
				{
					foundAtomIdx = i;
					break;
				}
			}
		}
		
		if (foundAtomIdx!=-1)
			children.remove(foundAtomIdx);
	}

	public String toString()
	{
		return String.format(FileChunk.equals(53 * 5, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	/**
	 * Dumps at most the first 16 bytes and strips newlines, so toString stays on one line.
	 */
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data==null)
			return "";
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
	
}
