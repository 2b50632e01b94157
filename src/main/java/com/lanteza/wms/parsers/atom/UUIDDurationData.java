/*
 * Holds a start time and a duration. toString prints the start time first, although the
 * constructor takes the duration first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 273 / 48), startTime, duration);
	}
}
