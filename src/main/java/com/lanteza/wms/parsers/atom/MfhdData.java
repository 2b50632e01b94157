/*
 * Holds a single sequence number and formats it through toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 23 * 39), sequence);
	}
}
