/*
 * A plain value holder filled by a packetizer's getDescribeInfo and read back when the SDP is
 * written; all fields stay null or zero until set.
 */
package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells of its track for an SDP description: the media lines, RTP payload type, clock rate and channels.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * The RTP payload type number the SDP lines refer to.
	 */
	private int sdpTypeId = 0;
	/**
	 * The RTP clock rate in ticks per second.
	 */
	private int timescale = 0;
	/**
	 * The channel count; zero until set.
	 */
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
