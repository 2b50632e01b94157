/*
 * Start and length of a byte range. Both fields are -1 until assigned.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	public long rangeStart = -1;
	public long rangeLen = -1;

	public long getRangeStart()
	{
		return rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}
}
