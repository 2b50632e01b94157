/*
 * A plain holder with public fields and no behaviour; sequence is the place in order it waits for.
 */
package com.lanteza.wms.request;

/** An RTMPT request that came ahead of its turn, held until the requests before it have arrived. */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
