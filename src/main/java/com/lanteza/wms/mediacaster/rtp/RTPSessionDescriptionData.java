/*
 * Carries SDP text plus two port flags, which default to null and false.
 */
package com.lanteza.wms.mediacaster.rtp;

/**
 * What a session description provider found for a media caster stream: the SDP text and how the RTP ports were set up.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	/**
	 * Validity rests only on the SDP text being non-null; neither port flag affects it, and a new
	 * object is invalid until the text is set.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
