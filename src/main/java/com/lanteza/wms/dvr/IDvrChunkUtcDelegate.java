/*
 * Bound to a store by init; picks one UTC time from the overall, audio and video timecodes, AMF
 * times and packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long utcTimecode, long audioUtcTimecode, long audioAmfUtcTime, AMFPacket audioPacket, long videoUtcTimecode, long videoAmfUtcTime, AMFPacket videoPacket);
}
