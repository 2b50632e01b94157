/*
 * Sub-item for H.264 content that adds the first and last video sample numbers to the base timing
 * fields. Its toString prints both numbers, along with the parent index and the start and stop
 * timecodes, through a fixed format string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample() {
		return startVideoSample;
	}
	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}
	public long getLastVideoSample() {
		return lastVideoSample;
	}
	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 399 / 103),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample,lastVideoSample);
	}

}
