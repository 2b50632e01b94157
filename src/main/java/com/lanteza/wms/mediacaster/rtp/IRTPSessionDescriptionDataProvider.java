/*
 * Supplies session description data for a caster's source URL and takes a disconnect handler; it
 * is initialised with the caster, polled through doIdle, and told as RTP sessions start and stop.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sourceUrl, int logLevel, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}
