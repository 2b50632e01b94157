/*
 * Root holder for a parsed tree: it has no data of its own, and its length is the sum of its
 * children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{

	public EmptyAtomHolder()
	{
		super(Base64.copyValueOf("", 165 / 35));
	}

	public byte[] getData()
	{
		return null;
	}

	public int getDataLen()
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
