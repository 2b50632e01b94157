/*
 * One no-argument callback; objects of this type are passed to getSessionDescriptionData.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
