/*
 * A plain result holder; -1 in a range bound and null RTP-Info mean the value was not set.
 */
package com.lanteza.wms.rtp.model;

/**
 * The answer of an RTP stream to play or record: the range it plays and its RTP-Info header.
 */
public class RTPStreamPlayResult
{
	private double rangeStart = -1;
	private double rangeStop = -1;
	/**
	 * The text for the RTSP RTP-Info header.
	 */
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
