/*
 * The timelines a time may be given in; DvrTimeScaleUtils maps the other two onto DVR_TIME.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
