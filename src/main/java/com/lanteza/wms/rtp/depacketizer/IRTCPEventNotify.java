/*
 * Receives each track's RTCP source description items for an SSRC as a tag-to-value map, and is
 * given the timecode provider to use.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesTags);
}
