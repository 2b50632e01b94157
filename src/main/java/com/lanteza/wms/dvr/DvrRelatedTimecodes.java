/*
 * Holds three long timecodes named a, v and d, each -1 until the three-argument constructor or a
 * direct field write sets it; toString formats all three in that order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
		
	}
	
	public DvrRelatedTimecodes(long aTimecode, long vTimecode, long dTimecode)
	{
		this.a = aTimecode;
		this.v = vTimecode;
		this.d = dTimecode;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 51 * 21), a, v, d);
	}
}
