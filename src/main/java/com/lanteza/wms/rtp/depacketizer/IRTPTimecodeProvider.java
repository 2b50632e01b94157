/*
 * Supplies a track's adjusted timecode; an IRTCPEventNotify is handed one through
 * setTimecodeProvider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack track);
}
