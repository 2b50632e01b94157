/*
 * startTime stays -1 until set, duration stays 0 and the payload stays null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/** A data track fragment waiting for its header: start, duration (100ns units) and text payload. */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
